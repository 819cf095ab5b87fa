package com.brinorio.android.widgets;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.brinorio.Evaluable;
import com.brinorio.ScriptError;
import com.brinorio.UUID;
import com.brinorio.android.AttachmentQueue;
import com.brinorio.android.R;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.rhino.FunctionCall;
import com.brinorio.rhino.ui.SignatureItem;
import com.brinorio.schema.Primitive;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * A pad to sign on. Saving writes the signature as an SVG file of a new attachment, queues it for
 * upload, stores its id in the binding and runs on-capture.
 */
public class SignatureImpl extends Widget<SignatureItem> {
	private SignatureView pad;

	public SignatureImpl(WidgetEnvironment environment, SignatureItem item) {
		super(environment, item);
	}

	@Override
	public void constructView(ViewGroup parent) {
		View root = inflateFormComponent(parent, R.layout.form_signature);
		pad = (SignatureView) root.findViewById(R.id.widget_signature);
		root.findViewById(R.id.signature_clear).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pad.clear();
			}
		});
		root.findViewById(R.id.signature_save).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				save();
			}
		});
		setView(root);
	}

	public void save() {
		if (pad.isEmpty()) {
			Toast.makeText(activity, R.string.signature_empty, Toast.LENGTH_SHORT).show();
			return;
		}
		UUID id = UUID.create();
		AttachmentQueue queue = new AttachmentQueue(activity);
		File file = queue.getFile(id);
		try {
			FileUtils.writeStringToFile(file, pad.toSvg(), "UTF-8");
			queue.queue(id, file, WidgetUtil.getMediaType(getScope(), getBinding(),
					Primitive.SIGNATURE.getMediaType()));
			getScope().evaluate(getBinding(), id);
			pad.clear();
			if (item.getOnCapture() != null) {
				environment.queueAction(new FunctionCall(item.getOnCapture()));
			}
			environment.nextTick();
		} catch (IOException e) {
			environment.showError(R.string.error_action, e);
		} catch (ScriptError e) {
			environment.showError(R.string.error_action, e);
		}
	}

	@Override
	public int getRequiredValidationMessage() {
		return R.string.validation_signature_required;
	}

	@Override
	public void refresh(Evaluable localScope) {
		super.refresh(localScope);
		WidgetUtil.showText(view.findViewById(R.id.widget_label), item.getLabel(localScope));
		boolean signed = localScope.evaluate(getBinding()) != null;
		WidgetUtil.showText(view.findViewById(R.id.widget_value),
				signed ? activity.getString(R.string.signature_saved) : null);
		boolean writable = isWritable();
		view.findViewById(R.id.signature_clear).setEnabled(writable);
		view.findViewById(R.id.signature_save).setEnabled(writable);
	}
}
