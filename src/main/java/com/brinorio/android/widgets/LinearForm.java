/*
 * Lays a group's items out in an inflated group view. WidgetGroup builds the children from
 * getChildItems and styles their labels with getLabelStyle, and each refresh also sets the group
 * label from the local scope after the base refresh.
 */
package com.brinorio.android.widgets;

import android.view.ViewGroup;

import com.brinorio.Evaluable;
import com.brinorio.android.R;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.rhino.ui.ItemGroup;
import com.brinorio.rhino.ui.ViewItem;

import java.util.List;

/**
 * A group's items one below the other, under the group's label if it has one.
 */
public class LinearForm extends WidgetGroup<ItemGroup> {

	public LinearForm(WidgetEnvironment environment, ItemGroup item) {
		super(environment, item);
	}

	@Override
	public void constructView(ViewGroup parent) {
		setView(inflateFormComponent(parent, R.layout.form_group));
	}

	@Override
	protected List<? extends ViewItem> getChildItems() {
		return item.getChildren();
	}

	@Override
	protected int getLabelStyle() {
		return item.getLabelStyle();
	}

	@Override
	public void refresh(Evaluable localScope) {
		super.refresh(localScope);
		// The label is evaluated again on every refresh, so a label that depends on data follows
		// it.
		WidgetUtil.showText(view.findViewById(R.id.group_label), item.getLabel(localScope));
	}
}
