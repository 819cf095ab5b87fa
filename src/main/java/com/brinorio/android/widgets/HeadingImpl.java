/*
 * Shows the item's label as the text of an inflated heading view, evaluating it again in the local
 * scope on every refresh.
 */
package com.brinorio.android.widgets;

import android.view.ViewGroup;
import android.widget.TextView;

import com.brinorio.Evaluable;
import com.brinorio.android.R;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.rhino.ui.HeadingItem;

/**
 * A heading line; its text is the item's label.
 */
public class HeadingImpl extends Widget<HeadingItem> {

	public HeadingImpl(WidgetEnvironment environment, HeadingItem item) {
		super(environment, item);
	}

	@Override
	public void constructView(ViewGroup parent) {
		setView(inflateFormComponent(parent, R.layout.form_heading));
	}

	@Override
	public void refresh(Evaluable localScope) {
		super.refresh(localScope);
		// The label may evaluate to null, so an empty string is set instead, which also clears any
		// earlier heading text.
		String text = item.getLabel(localScope);
		((TextView) view).setText(text == null ? "" : text);
	}
}
