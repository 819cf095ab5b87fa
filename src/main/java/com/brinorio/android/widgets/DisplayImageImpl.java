/*
 * Shows a bitmap decoded from the package file named by the item's src. The base class formats src
 * on each refresh and calls show only when that text changes, and show gets the bitmap through
 * load, which hands the opened stream to read.
 */
package com.brinorio.android.widgets;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.brinorio.android.R;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.rhino.ui.DisplayImageItem;

import java.io.InputStream;

/**
 * An image file of the application package. The image is read again only when its src changes.
 */
public class DisplayImageImpl extends PackageFileWidget<DisplayImageItem, Bitmap> {

	public DisplayImageImpl(WidgetEnvironment environment, DisplayImageItem item) {
		super(environment, item, item.getSrc(), R.layout.form_display_image);
	}

	@Override
	protected void show(String src) {
		((ImageView) view).setImageBitmap(load(src, "image "));
	}

	@Override
	protected Bitmap read(InputStream in) {
		// The decoder returns null for data it cannot decode, and load returns null for an empty
		// or unreadable src, so the image view is then set to no bitmap rather than keeping the
		// previous one.
		return BitmapFactory.decodeStream(in);
	}
}
