/*
 * Shows a label and a read-only value text, both recomputed from the local scope on every refresh,
 * with the value text taken from getValue.
 */
package com.brinorio.android.widgets;

import android.view.ViewGroup;

import com.brinorio.Evaluable;
import com.brinorio.android.R;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.rhino.ui.InfoItem;

/**
 * A label and a read-only value.
 */
public class InfoImpl extends Widget<InfoItem> {

	public InfoImpl(WidgetEnvironment environment, InfoItem item) {
		super(environment, item);
	}

	@Override
	public void constructView(ViewGroup parent) {
		setView(inflateFormComponent(parent, R.layout.form_info));
	}

	@Override
	public void refresh(Evaluable localScope) {
		super.refresh(localScope);
		WidgetUtil.showText(view.findViewById(R.id.widget_label), item.getLabel(localScope));
		// The value logic lives in the static getValue, which needs only the item and a scope and
		// no view.
		WidgetUtil.showText(view.findViewById(R.id.widget_value), getValue(item, localScope));
	}

	/**
	 * The value text, or the bound value when the text is empty.
	 */
	static String getValue(InfoItem info, Evaluable scope) {
		// Formatted value text takes precedence. Only when it is empty and the item has a binding
		// is the formatted bound value used, so an info with no value text but a binding shows
		// what the binding holds.
		String text = WidgetUtil.format(info.getValue(), scope);
		if (text.length() == 0 && info.getBinding() != null) {
			text = WidgetUtil.formatBinding(scope, info.getBinding());
		}
		return text;
	}
}
