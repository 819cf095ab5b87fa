/*
 * Shows one check box per option, and the binding's value is the set of checked option keys.
 * constructView builds the boxes in the order of the options map and records each option's key at
 * the same index. refresh sets the boxes from the bound set. Any box change calls
 * updateAndValidate, and update collects the checked keys into a new set to write back.
 */
package com.brinorio.android.widgets;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.brinorio.Evaluable;
import com.brinorio.ScriptError;
import com.brinorio.android.R;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.rhino.ui.ChecklistItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * A check box for each option of a multiple-choice binding, whose value is the set of checked
 * options. An empty set counts as no value.
 */
public class ChecklistImpl extends InputWidget<ChecklistItem> {
	/**
	 * The option keys, kept at the same index as their check boxes; box i stands for
	 * values.get(i).
	 */
	private final List<Object> values = new ArrayList<Object>();
	private final List<CheckBox> boxes = new ArrayList<CheckBox>();

	public ChecklistImpl(WidgetEnvironment environment, ChecklistItem item) {
		super(environment, item);
	}

	@Override
	public void constructView(ViewGroup parent) {
		super.constructView(parent);
		View root = inflateFormComponent(parent, R.layout.form_checklist);
		LinearLayout options = (LinearLayout) root.findViewById(R.id.widget_options);
		// The lists are emptied first, so building the view again does not leave stale boxes or
		// keys out of step.
		values.clear();
		boxes.clear();
		CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				updateAndValidate();
			}
		};
		// The boxes follow the options map's iteration order, which fixes the index pairing with
		// values.
		for (Map.Entry<Object, String> option : item.getOptions().entrySet()) {
			CheckBox box = (CheckBox) activity.getLayoutInflater().inflate(
					R.layout.form_checklist_option, options, false);
			box.setText(option.getValue());
			box.setOnCheckedChangeListener(listener);
			options.addView(box);
			values.add(option.getKey());
			boxes.add(box);
		}
		setView(root);
	}

	@Override
	public void refresh(Evaluable localScope) {
		super.refresh(localScope);
		WidgetUtil.showText(view.findViewById(R.id.widget_label), item.getLabel(localScope));
		// refreshing stays set while the boxes are set from the binding, because each setChecked
		// that changes a box fires the listener that calls updateAndValidate.
		refreshing = true;
		try {
			Set<?> checked = (Set<?>) localScope.evaluate(getBinding());
			boolean writable = isWritable();
			for (int i = 0; i < boxes.size(); i++) {
				// A null binding leaves every box unchecked. For example, with options a, b and c
				// and the bound set {c}, only the third box ends up checked.
				boxes.get(i).setChecked(checked != null && checked.contains(values.get(i)));
				boxes.get(i).setEnabled(writable);
			}
		} finally {
			refreshing = false;
		}
	}

	@Override
	@SuppressWarnings({"unchecked", "rawtypes"})
	public boolean update(Evaluable localData) throws ScriptError {
		// A TreeSet sorts its members, so the option keys must be comparable with one another or
		// adding them throws.
		Set value = new TreeSet();
		for (int i = 0; i < boxes.size(); i++) {
			if (boxes.get(i).isChecked()) {
				value.add(values.get(i));
			}
		}
		// The new set is written only when it differs from the bound value, with the empty set
		// passed as the last argument.
		return writeIfChanged(localData, value, Collections.emptySet());
	}

	@Override
	public boolean hasValue(Evaluable localData) {
		Set<?> value = (Set<?>) localData.evaluate(getBinding());
		// Both null and an empty set count as no value.
		return value != null && !value.isEmpty();
	}
}
