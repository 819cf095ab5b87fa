/*
 * Edits a single-choice binding with radio buttons. constructView inflates one button per option,
 * keeping values and buttons index-aligned, and each checked change calls updateAndValidate.
 * refresh checks the button whose value equals the binding, with refreshing set so the listener
 * ignores it. update takes the checked button's value and writes it through writeIfChanged, with
 * null as unset.
 */
package com.brinorio.android.widgets;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.brinorio.Evaluable;
import com.brinorio.ScriptError;
import com.brinorio.android.R;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.rhino.ui.SingleChoiceRadioItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A radio button for each option of a single-choice binding; none checked is no value.
 */
public class RadioBoxImpl extends InputWidget<SingleChoiceRadioItem> {
	/**
	 * Option keys in the options map's iteration order, index-aligned with buttons; button i
	 * stands for values[i].
	 */
	private final List<Object> values = new ArrayList<Object>();
	private final List<RadioButton> buttons = new ArrayList<RadioButton>();
	private RadioGroup group;

	public RadioBoxImpl(WidgetEnvironment environment, SingleChoiceRadioItem item) {
		super(environment, item);
	}

	@Override
	public void constructView(ViewGroup parent) {
		super.constructView(parent);
		View root = inflateFormComponent(parent, R.layout.form_radio_box);
		group = (RadioGroup) root.findViewById(R.id.widget_options);
		values.clear();
		buttons.clear();
		for (Map.Entry<Object, String> option : item.getOptions().entrySet()) {
			// Each button is inflated against the group without attaching, then added, so its text
			// and value are recorded at the same index.
			RadioButton button = (RadioButton) activity.getLayoutInflater().inflate(
					R.layout.form_radio_option, group, false);
			button.setText(option.getValue());
			group.addView(button);
			values.add(option.getKey());
			buttons.add(button);
		}
		// check and clearCheck in refresh also fire this listener; the refreshing flag makes
		// updateAndValidate ignore those calls.
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				updateAndValidate();
			}
		});
		setView(root);
	}

	@Override
	public void refresh(Evaluable localScope) {
		super.refresh(localScope);
		WidgetUtil.showText(view.findViewById(R.id.widget_label), item.getLabel(localScope));
		refreshing = true;
		try {
			// indexOf uses equals, so a bound value that is not among the option keys, or null,
			// checks no button.
			int index = values.indexOf(localScope.evaluate(getBinding()));
			if (index == -1) {
				group.clearCheck();
			} else {
				// The group checks buttons by view id, so the index is turned into the button's
				// id.
				group.check(buttons.get(index).getId());
			}
			boolean writable = isWritable();
			for (RadioButton button : buttons) {
				button.setEnabled(writable);
			}
		} finally {
			refreshing = false;
		}
	}

	@Override
	public boolean update(Evaluable localData) throws ScriptError {
		Object value = null;
		for (int i = 0; i < buttons.size(); i++) {
			// A radio group keeps at most one button checked; with none checked value stays null.
			if (buttons.get(i).isChecked()) {
				value = values.get(i);
			}
		}
		// With null as unset, an unset binding and no checked button compare equal, so clearing an
		// already empty choice writes nothing.
		return writeIfChanged(localData, value, null);
	}
}
