/*
 * Scans a barcode with an external scanner activity and stores the result in the widget's binding.
 * scan builds the scan intent from the item's barcode types, prompt and EAN extensions. It hands
 * the intent to the environment, which routes the result back to onActivityResult. There the code
 * is written into the scope, the on-scan function is queued, and a refresh is requested.
 */
package com.brinorio.android.widgets;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.brinorio.Evaluable;
import com.brinorio.ScriptError;
import com.brinorio.android.R;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.rhino.FunctionCall;
import com.brinorio.rhino.ui.BarcodeItem;

import java.util.Collection;

/**
 * Scans a barcode with the barcode scanner app and stores its text in the binding, then runs the
 * on-scan function with it.
 */
public class BarcodeImpl extends Widget<BarcodeItem> {
	/**
	 * The intent action and result extra keys that the external scanner uses.
	 */
	private static final String ACTION_SCAN = "com.google.zxing.client.android.SCAN";
	private static final String EXTRA_RESULT = "SCAN_RESULT";
	private static final String EXTRA_RESULT_EAN_EXTENSION = "SCAN_RESULT_UPC_EAN_EXTENSION";

	public BarcodeImpl(WidgetEnvironment environment, BarcodeItem item) {
		super(environment, item);
	}

	@Override
	public void constructView(ViewGroup parent) {
		View root = inflateFormComponent(parent, R.layout.form_barcode);
		root.findViewById(R.id.widget_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				scan();
			}
		});
		setView(root);
	}

	public void scan() {
		Intent intent = new Intent(ACTION_SCAN);
		// Without a type collection the extra is left out, so the scanner's own default formats
		// apply.
		Collection<String> types = item.getBarcodeTypeCollection();
		if (types != null) {
			// The types are sent as one comma-separated list, for example "QR_CODE,EAN_13".
			intent.putExtra("SCAN_FORMATS", TextUtils.join(",", types));
		}
		if (item.getPrompt() != null) {
			// The prompt is formatted against the current scope, so it can include the view's
			// values.
			intent.putExtra("PROMPT_MESSAGE", item.getPrompt().format(getScope()));
		}
		if (item.getEanExtensions() != null) {
			intent.putExtra("ALLOWED_EAN_EXTENSIONS", item.getEanExtensions());
		}
		try {
			// The environment claims the result for this widget, so onActivityResult receives it;
			// no extra bundle is passed.
			environment.startActivity(this, intent, null);
		} catch (ActivityNotFoundException e) {
			// With no app able to handle the scan action, the user is told instead of the
			// exception escaping.
			Toast.makeText(activity, R.string.barcode_scanner_missing, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled scans and results without text are ignored, so the binding keeps its old
		// value.
		if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra(EXTRA_RESULT) != null) {
			String code = data.getStringExtra(EXTRA_RESULT);
			String extension = data.getStringExtra(EXTRA_RESULT_EAN_EXTENSION);
			if (extension != null) {
				// The extension is appended directly; for example, code "12345" with extension
				// "67" gives "1234567".
				code = code + extension;
			}
			try {
				// The scanned text is written into the binding before the on-scan function is
				// queued, so that function sees the new value.
				getScope().evaluate(getBinding(), code);
				if (item.getOnScan() != null) {
					// The on-scan function receives the scanned code as its argument.
					environment.queueAction(new FunctionCall(item.getOnScan(), code));
				}
				// The refresh makes the label and value show the new code.
				environment.nextTick();
			} catch (ScriptError e) {
				// A script failure in the write or queueing is shown to the user, and no refresh
				// is requested.
				environment.showError(R.string.error_action, e);
			}
		}
	}

	@Override
	public void refresh(Evaluable localScope) {
		super.refresh(localScope);
		WidgetUtil.showText(view.findViewById(R.id.widget_label), item.getLabel(localScope));
		WidgetUtil.showText(view.findViewById(R.id.widget_value), WidgetUtil.formatBinding(localScope, getBinding()));
		// A binding that is not writable disables the scan button, so no new code can be scanned.
		view.findViewById(R.id.widget_button).setEnabled(isWritable());
	}
}
