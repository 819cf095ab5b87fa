/*
 * Shows a list's query results in a spinner and writes the chosen object to the binding. objects
 * and the adapter stay index-aligned, with a null object and an empty string at position 0.
 * refresh runs the query again, rebuilds both only when the results differ, and then selects the
 * bound object. update maps the selected position back to an object and stores it through the
 * item.
 */
package com.brinorio.android.widgets;

import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.brinorio.Evaluable;
import com.brinorio.ScriptError;
import com.brinorio.android.R;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.data.Item;
import com.brinorio.data.Query;
import com.brinorio.rhino.ui.ListItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A dropdown of the objects of a list's collection, selecting the bound object. Its first entry is
 * empty: no object.
 */
public class ListDropdownImpl extends InputWidget<ListItem> {
	/**
	 * Index-aligned with the adapter's entries; position 0 always holds null for "no object".
	 */
	private final List<Item> objects = new ArrayList<Item>();
	private Spinner spinner;
	private ArrayAdapter<String> adapter;

	public ListDropdownImpl(WidgetEnvironment environment, ListItem item) {
		super(environment, item);
	}

	@Override
	public void constructView(ViewGroup parent) {
		super.constructView(parent);
		// Both lists restart with only the empty entry, so a rebuilt view starts aligned.
		objects.clear();
		objects.add(null);
		adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item);
		adapter.add("");
		spinner = constructSpinner(parent, adapter);
	}

	@Override
	public void refresh(Evaluable localScope) {
		super.refresh(localScope);
		WidgetUtil.showText(view.findViewById(R.id.widget_label), item.getLabel(localScope));
		// Adapter changes and setSelection can fire the spinner's listener; the flag keeps
		// updateAndValidate from writing back during this block, and finally clears it even when
		// the query throws.
		refreshing = true;
		try {
			List<Item> current = new ArrayList<Item>();
			current.add(null);
			Query query = item.getCollection(localScope);
			if (query != null) {
				for (Item object : query.execute()) {
					current.add(object);
				}
			}
			// List equality compares elements in order with equals, so the same objects in the
			// same order leave the adapter and spinner untouched.
			if (!current.equals(objects)) {
				objects.clear();
				objects.addAll(current);
				adapter.clear();
				adapter.add("");
				for (int i = 1; i < objects.size(); i++) {
					adapter.add(objects.get(i).getDisplay());
				}
			}
			// A null bound object finds the null at position 0. A bound object missing from the
			// results gives -1, which selects the empty entry.
			int position = item.getBinding() == null ? 0 : objects.indexOf(item.getObject(localScope));
			spinner.setSelection(position == -1 ? 0 : position);
			// The spinner is enabled only for a writable selection list, matching update, which
			// writes nothing otherwise.
			spinner.setEnabled(item.isSelectionList() && isWritable());
		} finally {
			refreshing = false;
		}
	}

	@Override
	public boolean update(Evaluable localData) throws ScriptError {
		if (!item.isSelectionList() || !isWritable()) {
			return false;
		}
		int position = spinner.getSelectedItemPosition();
		// The spinner reports -1 when nothing is selected; that and any position outside objects
		// count as no object.
		Item object = position < 0 || position >= objects.size() ? null : objects.get(position);
		Item oldObject = item.getObject(localData);
		if (object == null ? oldObject == null : object.equals(oldObject)) {
			return false;
		}
		// The equality check above does the work of writeIfChanged here, because the object is
		// stored through the item's setObject rather than by evaluating the binding.
		item.setObject(localData, object);
		return true;
	}
}
