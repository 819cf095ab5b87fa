package com.brinorio.android.widgets;

import android.view.ViewGroup;

import com.brinorio.Evaluable;
import com.brinorio.android.R;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.rhino.ui.MenuItem;
import com.brinorio.rhino.ui.ViewItem;

import java.util.List;

/**
 * A labelled group of buttons.
 */
public class MenuImpl extends WidgetGroup<MenuItem> {

	public MenuImpl(WidgetEnvironment environment, MenuItem item) {
		super(environment, item);
	}

	@Override
	public void constructView(ViewGroup parent) {
		setView(inflateFormComponent(parent, R.layout.form_group));
	}

	@Override
	protected List<? extends ViewItem> getChildItems() {
		return item.getButtons();
	}

	@Override
	public void refresh(Evaluable localScope) {
		super.refresh(localScope);
		WidgetUtil.showText(view.findViewById(R.id.group_label), item.getLabel(localScope));
	}
}
