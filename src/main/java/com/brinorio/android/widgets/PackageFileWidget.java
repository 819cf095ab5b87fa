/*
 * Base for widgets that show what a formatted src names. The subclass passes the item's src and a
 * layout id. constructView inflates that layout and forgets what was shown. refresh formats src
 * and calls show only when the text differs from the last one shown. show usually calls load,
 * which opens the file through the application and hands the stream to the subclass's read.
 */
package com.brinorio.android.widgets;

import android.view.ViewGroup;

import com.brinorio.Evaluable;
import com.brinorio.FormatString;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.rhino.ui.ViewItem;

import java.io.IOException;
import java.io.InputStream;

/**
 * A widget that shows what its src names, a file of the application package as a rule, read as a
 * T. It is shown again only when src changes.
 */
abstract class PackageFileWidget<I extends ViewItem, T> extends Widget<I> {
	private final FormatString src;
	private final int layoutId;
	/**
	 * The src text last passed to show. It is null after constructView, so a new view always shows
	 * once.
	 */
	private String loadedSrc;

	PackageFileWidget(WidgetEnvironment environment, I item, FormatString src, int layoutId) {
		super(environment, item);
		this.src = src;
		this.layoutId = layoutId;
	}

	@Override
	public void constructView(ViewGroup parent) {
		loadedSrc = null;
		setView(inflateFormComponent(parent, layoutId));
	}

	@Override
	public void refresh(Evaluable localScope) {
		super.refresh(localScope);
		String src = WidgetUtil.format(this.src, localScope);
		// The formatted text is compared, so a src that holds an expression is shown again only
		// when its result changes; "a.png" on two refreshes runs show once.
		if (!src.equals(loadedSrc)) {
			// Recorded before show, so a src whose load fails is not tried again until the text
			// changes.
			loadedSrc = src;
			show(src);
		}
	}

	/**
	 * Shows src, which has changed.
	 */
	protected abstract void show(String src);

	/**
	 * The package file src as read: null when src is empty or the file cannot be read, which is
	 * logged as "Unable to load " + what + src.
	 */
	protected T load(String src, String what) {
		T result = null;
		// An empty src opens nothing, and null is returned.
		if (src.length() > 0) {
			try {
				InputStream in = environment.getViewInstance().getView().getApplication().openFile(src);
				try {
					result = read(in);
				} finally {
					// The stream is closed even when read throws.
					in.close();
				}
			} catch (IOException e) {
				// An IOException from opening, reading or closing is logged and null is returned;
				// other exceptions propagate to the caller.
				devLog.error("Unable to load " + what + src, e);
			}
		}
		return result;
	}

	/**
	 * Reads the opened package file.
	 */
	protected abstract T read(InputStream in) throws IOException;
}
