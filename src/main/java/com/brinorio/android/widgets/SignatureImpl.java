/*
 * Turns a signature pad into an attachment value by reusing the picture widget's attach call.
 * constructView builds its own layout and wires the clear and save buttons to the SignatureView.
 * save refuses an empty pad, then attaches under a new id with the signature media type. write
 * fills the attachment's file with the pad's SVG, not with captured data. showCapture only reports
 * whether a signature is bound and enables both buttons for writable bindings.
 */
package com.brinorio.android.widgets;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.brinorio.Evaluable;
import com.brinorio.UUID;
import com.brinorio.android.R;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.rhino.ui.SignatureItem;
import com.brinorio.schema.Primitive;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * A pad to sign on. Saving writes the signature as an SVG file of a new attachment, which is
 * attached as a photo is.
 */
public class SignatureImpl extends PictureImpl {
	private SignatureView pad;

	public SignatureImpl(WidgetEnvironment environment, SignatureItem item) {
		super(environment, item);
	}

	@Override
	public void constructView(ViewGroup parent) {
		// PictureImpl's constructView is not called, so pad must be set here before either button
		// can be clicked.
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
		// The pad is cleared only when attach reports success, so after a failed save the strokes
		// stay and the user can try again. write never reads the Intent, which is why null is fine
		// here.
		if (attach(UUID.create(), null, Primitive.SIGNATURE.getMediaType())) {
			pad.clear();
		}
	}

	@Override
	protected void write(File file, Intent data) throws IOException {
		// Written as UTF-8 to match the encoding that the SVG's XML declaration states.
		FileUtils.writeStringToFile(file, pad.toSvg(), "UTF-8");
	}

	@Override
	public int getRequiredValidationMessage() {
		return R.string.validation_signature_required;
	}

	@Override
	protected void showCapture(Evaluable localScope, boolean writable) {
		// Only whether the bound value is null is checked; the pad is never redrawn from a saved
		// signature, so the text can say saved while the pad is blank.
		boolean signed = localScope.evaluate(getBinding()) != null;
		WidgetUtil.showText(view.findViewById(R.id.widget_value),
				signed ? activity.getString(R.string.signature_saved) : null);
		view.findViewById(R.id.signature_clear).setEnabled(writable);
		view.findViewById(R.id.signature_save).setEnabled(writable);
	}
}
