/*
 * Maps a single-choice binding onto a dropdown whose positions line up with a parallel list of
 * option keys. constructView fills the keys and labels together, so spinner position i stands for
 * values.get(i), and position 0 is the empty entry for null. refresh turns the bound value into a
 * position, and update turns the selected position back into a key. constructView must run before
 * refresh or update, because both use the spinner it creates.
 */
package com.brinorio.android.widgets;

import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.brinorio.Evaluable;
import com.brinorio.ScriptError;
import com.brinorio.android.R;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.rhino.ui.SingleChoiceDropdownItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A dropdown of the options of a single-choice binding. Its first entry is empty: no value.
 */
public class SelectBoxImpl extends InputWidget<SingleChoiceDropdownItem> {
	/**
	 * Parallel to the adapter's labels: index 0 holds null for the empty entry, then the option
	 * keys follow in the map's iteration order.
	 */
	private final List<Object> values = new ArrayList<Object>();
	private Spinner spinner;

	public SelectBoxImpl(WidgetEnvironment environment, SingleChoiceDropdownItem item) {
		super(environment, item);
	}

	@Override
	public void constructView(ViewGroup parent) {
		super.constructView(parent);
		// Cleared first so that a rebuilt view keeps no keys from an earlier build ahead of the
		// new ones, which would shift every position.
		values.clear();
		values.add(null);
		List<String> labels = new ArrayList<String>();
		labels.add("");
		for (Map.Entry<Object, String> option : item.getOptions().entrySet()) {
			values.add(option.getKey());
			labels.add(option.getValue());
		}
		spinner = constructSpinner(parent, new ArrayAdapter<String>(activity,
				android.R.layout.simple_spinner_item, labels));
	}

	@Override
	public void refresh(Evaluable localScope) {
		super.refresh(localScope);
		WidgetUtil.showText(view.findViewById(R.id.widget_label), item.getLabel(localScope));
		// The flag is raised only around the selection change and is reset in finally, even when
		// evaluating the binding throws.
		refreshing = true;
		try {
			// indexOf uses equals, so the bound value must equal an option key. A value not among
			// the options gives -1 and selects the empty entry; for example, options {a, b} with
			// bound value c select position 0.
			int position = values.indexOf(localScope.evaluate(getBinding()));
			spinner.setSelection(position == -1 ? 0 : position);
			spinner.setEnabled(isWritable());
		} finally {
			refreshing = false;
		}
	}

	@Override
	public boolean update(Evaluable localData) throws ScriptError {
		int position = spinner.getSelectedItemPosition();
		// A negative position means no selection and reads as null, the same as the empty entry at
		// position 0.
		Object value = position < 0 ? null : values.get(position);
		return writeIfChanged(localData, value, null);
	}
}
