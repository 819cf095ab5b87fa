/*
 * Gathers helpers that the widgets share for text views, formatting, attachment media types and
 * photo decoding; they keep no state and touch only their arguments.
 */
package com.brinorio.android.widgets;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.TextView;

import com.brinorio.Evaluable;
import com.brinorio.Evaluator;
import com.brinorio.FormatString;
import com.brinorio.schema.AttachmentType;
import com.brinorio.schema.Variable;

import java.io.File;

/**
 * Small helpers the widgets share.
 */
final class WidgetUtil {

	private WidgetUtil() {
	}

	/**
	 * Shows text in a TextView, or hides the view when there is none (null or empty).
	 */
	static void showText(View textView, String text) {
		TextView label = (TextView) textView;
		// The text is set even when the view is then hidden, so an empty value leaves no earlier
		// text behind.
		label.setText(text);
		label.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
	}

	/**
	 * The text formatted in the scope; an empty string when there is no text.
	 */
	static String format(FormatString text, Evaluable scope) {
		// Never returns null, so callers such as table cells always get a string.
		return text == null ? "" : text.format(scope);
	}

	/**
	 * The bound value as its type shows it; an empty string for null.
	 */
	static String formatBinding(Evaluable scope, String binding) {
		// The binding is wrapped in braces so that FormatString treats it as one placeholder; for
		// example, the binding amount becomes the format {amount}.
		return new FormatString("{" + binding + "}").format(scope);
	}

	/**
	 * The media type of an attachment binding, or fallback when its type names none.
	 */
	static String getMediaType(Evaluable scope, String binding, String fallback) {
		Variable variable = Evaluator.getVariable(scope.getType(), binding);
		// A missing variable, a type that is not an attachment type, and an attachment type
		// without a media type all end at fallback.
		String mediaType = variable != null && variable.getType() instanceof AttachmentType
				? ((AttachmentType) variable.getType()).getMediaType() : null;
		return mediaType == null ? fallback : mediaType;
	}

	/**
	 * A photo file read at a quarter of its size, which is enough to show it in a view.
	 */
	static Bitmap loadPhoto(File file) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// inSampleSize 4 keeps every fourth pixel in each direction, so a 4000 by 3000 photo
		// decodes to 1000 by 750 and needs a sixteenth of the memory. decodeFile returns null for
		// a file it cannot decode.
		options.inSampleSize = 4;
		return BitmapFactory.decodeFile(file.getPath(), options);
	}
}
