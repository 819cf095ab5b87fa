package com.brinorio.android.widgets;

import android.view.ViewGroup;
import android.webkit.WebView;

import com.brinorio.Evaluable;
import com.brinorio.android.R;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.rhino.ui.HtmlItem;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * An HTML page: a web address, or a file of the application package. The page is loaded again only
 * when its src changes.
 */
public class HtmlImpl extends Widget<HtmlItem> {
	private String loadedSrc;

	public HtmlImpl(WidgetEnvironment environment, HtmlItem item) {
		super(environment, item);
	}

	@Override
	public void constructView(ViewGroup parent) {
		loadedSrc = null;
		setView(inflateFormComponent(parent, R.layout.form_html));
	}

	@Override
	public void refresh(Evaluable localScope) {
		super.refresh(localScope);
		String src = WidgetUtil.format(item.getSrc(), localScope);
		if (!src.equals(loadedSrc)) {
			loadedSrc = src;
			WebView webView = (WebView) view;
			if (src.startsWith("http://") || src.startsWith("https://")) {
				webView.loadUrl(src);
			} else {
				String html = "";
				if (src.length() > 0) {
					try {
						InputStream in = environment.getViewInstance().getView().getApplication().openFile(src);
						try {
							html = IOUtils.toString(in, "UTF-8");
						} finally {
							in.close();
						}
					} catch (IOException e) {
						devLog.error("Unable to load " + src, e);
					}
				}
				webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
			}
		}
	}
}
