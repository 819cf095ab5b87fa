/*
 * Shows an HTML page in a WebView. When the formatted src changes, a web address is loaded
 * directly, and any other src is read from the package file as UTF-8 text and loaded as page data.
 */
package com.brinorio.android.widgets;

import android.webkit.WebView;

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
public class HtmlImpl extends PackageFileWidget<HtmlItem, String> {

	public HtmlImpl(WidgetEnvironment environment, HtmlItem item) {
		super(environment, item, item.getSrc(), R.layout.form_html);
	}

	@Override
	protected void show(String src) {
		WebView webView = (WebView) view;
		if (src.startsWith("http://") || src.startsWith("https://")) {
			webView.loadUrl(src);
		} else {
			String html = load(src, "");
			// load returns null for an empty src or an unreadable file, so an empty page is loaded
			// then; the null base URL gives the page no base for relative links.
			webView.loadDataWithBaseURL(null, html == null ? "" : html, "text/html", "UTF-8", null);
		}
	}

	@Override
	protected String read(InputStream in) throws IOException {
		return IOUtils.toString(in, "UTF-8");
	}
}
