/*
 * Lays out the column group's child widgets side by side. WidgetGroup builds the children from
 * getChildItems and places each one with addChildView. constructView supplies only the container
 * layout.
 */
package com.brinorio.android.widgets;

import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.brinorio.android.R;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.rhino.ui.ColumnGroup;
import com.brinorio.rhino.ui.ViewItem;

import java.util.List;

/**
 * Columns side by side, sharing the width equally.
 */
public class ColumnGroupImpl extends WidgetGroup<ColumnGroup> {

	public ColumnGroupImpl(WidgetEnvironment environment, ColumnGroup item) {
		super(environment, item);
	}

	@Override
	public void constructView(ViewGroup parent) {
		// The inflated form_columns layout becomes this widget's view.
		setView(inflateFormComponent(parent, R.layout.form_columns));
	}

	@Override
	protected List<? extends ViewItem> getChildItems() {
		return item.getChildren();
	}

	@Override
	protected void addChildView(ViewGroup container, Widget child) {
		// A width of 0 with weight 1 gives every column an equal share of the row; three columns
		// each take a third, whatever their content.
		container.addView(child.getView(), new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
	}
}
