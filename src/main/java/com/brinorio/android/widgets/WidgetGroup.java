/*
 * Composes child widgets and passes every lifecycle call on to them in item order.
 * constructChildren builds one widget per child item through Widget.construct and, when the group
 * has a view, adds each child's view through addChildView. refresh, validate, submitData and the
 * pause, stop and resume hooks then walk the same children list. getChild searches depth-first
 * through nested groups. Subclasses supply the items and may choose a label style, which only
 * affects how child views are laid out.
 */
package com.brinorio.android.widgets;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.brinorio.Evaluable;
import com.brinorio.android.R;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.android.ui.ValidationFailure;
import com.brinorio.rhino.ui.ViewItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A widget holding the widgets of other items: built, refreshed, checked and saved with them.
 */
public abstract class WidgetGroup<I extends ViewItem> extends Widget<I> {
	/**
	 * Filled only by constructChildren; every lifecycle method sees an empty list until it has
	 * run.
	 */
	private final List<Widget> children = new ArrayList<Widget>();

	protected WidgetGroup(WidgetEnvironment environment, I item) {
		super(environment, item);
	}

	/**
	 * The items whose widgets this group holds, in order.
	 */
	protected abstract List<? extends ViewItem> getChildItems();

	/**
	 * 0 default, 1 labels above, 2 labels left of the children's controls.
	 */
	protected int getLabelStyle() {
		return 0;
	}

	/**
	 * Builds a widget for each child item; items that no widget is made for are left out.
	 */
	public void constructChildren() {
		// Cleared first so that rebuilding keeps no widgets from an earlier build.
		children.clear();
		// Null while this group has no view: the children are then built without views.
		ViewGroup container = (ViewGroup) getView();
		for (ViewItem childItem : getChildItems()) {
			// Widget.construct can return null; such items get no widget and are skipped by every
			// later pass.
			Widget child = Widget.construct(environment, container, childItem);
			if (child != null) {
				children.add(child);
				if (container != null) {
					// Each widget's view gets its own id, so the window saves and restores its state.
					child.getView().setId(child.getId());
					addChildView(container, child);
				}
			}
		}
	}

	protected void addChildView(ViewGroup container, Widget child) {
		View childView = child.getView();
		// With labels left, a widget laid out as label over control is turned to label beside it.
		if (getLabelStyle() == 2 && !(child instanceof WidgetGroup) && childView instanceof LinearLayout
				&& ((LinearLayout) childView).getChildCount() > 1
				&& ((LinearLayout) childView).getChildAt(0).getId() == R.id.widget_label) {
			((LinearLayout) childView).setOrientation(LinearLayout.HORIZONTAL);
		}
		container.addView(childView);
	}

	/**
	 * The widget of the item with the given cid, searched through nested groups; null if none.
	 */
	public Widget getChild(int cid) {
		// Depth-first in item order: a direct child is checked before the search descends into it,
		// and the first match wins, so a duplicate cid that is deeper or later is never returned.
		for (Widget child : children) {
			if (child.getItem().getCid() == cid) {
				return child;
			}
			if (child instanceof WidgetGroup) {
				Widget found = ((WidgetGroup) child).getChild(cid);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Override
	public void refresh(Evaluable localScope) {
		super.refresh(localScope);
		for (Widget child : children) {
			child.refresh(localScope);
		}
	}

	/**
	 * The failures of all children, in order; none while this group is hidden.
	 */
	@Override
	public List<ValidationFailure> validate() {
		// A hidden group reports no failures, even when its children would fail.
		if (item.isHidden(getScope())) {
			return Collections.emptyList();
		}
		List<ValidationFailure> errors = new ArrayList<ValidationFailure>();
		for (Widget child : children) {
			errors.addAll(child.validate());
		}
		return errors;
	}

	@Override
	public void submitData(Evaluable localData) {
		// Unlike validate, there is no hidden check here; every child receives the data.
		for (Widget child : children) {
			child.submitData(localData);
		}
	}

	@Override
	public void onPause() {
		// Only forwards to the children; the group itself does nothing on pause, stop or resume.
		for (Widget child : children) {
			child.onPause();
		}
	}

	@Override
	public void onStop() {
		for (Widget child : children) {
			child.onStop();
		}
	}

	@Override
	public void onResume() {
		for (Widget child : children) {
			child.onResume();
		}
	}
}
