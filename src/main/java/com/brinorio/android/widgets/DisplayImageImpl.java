package com.brinorio.android.widgets;

import android.graphics.BitmapFactory;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brinorio.Evaluable;
import com.brinorio.android.R;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.rhino.ui.DisplayImageItem;

import java.io.IOException;
import java.io.InputStream;

/**
 * An image file of the application package. The image is read again only when its src changes.
 */
public class DisplayImageImpl extends Widget<DisplayImageItem> {
	private String loadedSrc;

	public DisplayImageImpl(WidgetEnvironment environment, DisplayImageItem item) {
		super(environment, item);
	}

	@Override
	public void constructView(ViewGroup parent) {
		loadedSrc = null;
		setView(inflateFormComponent(parent, R.layout.form_display_image));
	}

	@Override
	public void refresh(Evaluable localScope) {
		super.refresh(localScope);
		String src = WidgetUtil.format(item.getSrc(), localScope);
		if (!src.equals(loadedSrc)) {
			loadedSrc = src;
			ImageView image = (ImageView) view;
			image.setImageBitmap(null);
			if (src.length() > 0) {
				try {
					InputStream in = environment.getViewInstance().getView().getApplication().openFile(src);
					try {
						image.setImageBitmap(BitmapFactory.decodeStream(in));
					} finally {
						in.close();
					}
				} catch (IOException e) {
					devLog.error("Unable to load image " + src, e);
				}
			}
		}
	}
}
