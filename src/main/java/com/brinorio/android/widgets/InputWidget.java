/*
 * Base for widgets whose controls edit their binding. A subclass calls super.constructView, which
 * empties the control list, then inflates its view and registers controls with addValidatable. It
 * overrides update to copy control state into the binding and calls updateAndValidate from its
 * control listeners. While its refresh copies the binding into the controls it sets refreshing, so
 * listeners fired by that do nothing. Validation messages and the invalid-number message go to the
 * first registered control; script errors go to the environment.
 */
package com.brinorio.android.widgets;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.brinorio.Evaluable;
import com.brinorio.ScriptError;
import com.brinorio.android.R;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.android.ui.ValidationFailure;
import com.brinorio.android.ui.Validatable;
import com.brinorio.data.ValidationError;
import com.brinorio.rhino.ui.ViewItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A widget whose controls write its binding: update copies the controls' state into the
 * binding, and the first registered control (the field) shows validation messages.
 */
public abstract class InputWidget<I extends ViewItem> extends Widget<I> {
	/**
	 * Controls of the current view in registration order. The first one receives every error
	 * message and is what getField returns.
	 */
	private final List<Validatable> validatables = new ArrayList<Validatable>();

	/**
	 * Set while refresh copies the binding into the controls, so their change listeners do not
	 * write it back half done.
	 */
	protected boolean refreshing;

	protected InputWidget(WidgetEnvironment environment, I item) {
		super(environment, item);
	}

	/**
	 * Subclasses inflate their view after calling this; it forgets the controls of a previous view.
	 */
	@Override
	public void constructView(ViewGroup parent) {
		// Without this, controls of an earlier inflation would stay first in the list and keep
		// receiving messages after the view is rebuilt.
		validatables.clear();
	}

	protected void addValidatable(Validatable validatable) {
		validatables.add(validatable);
	}

	/**
	 * The first registered control; null before one is registered.
	 */
	public View getField() {
		// Every registered Validatable must also be a View, or this cast fails.
		return validatables.isEmpty() ? null : (View) validatables.get(0);
	}

	/**
	 * Writes the controls' state into the binding of localData. Returns whether the value changed.
	 */
	public boolean update(Evaluable localData) throws NumberFormatException, ScriptError {
		// Default for widgets that write nothing. Overrides may throw NumberFormatException for
		// unparsable text, which updateAndValidate and submitData turn into the invalid-number
		// message.
		return false;
	}

	/**
	 * Writes value into the binding of localData when it is writable and does not hold value
	 * already, an unset binding holding unset. Returns whether it wrote.
	 */
	protected boolean writeIfChanged(Evaluable localData, Object value, Object unset) throws ScriptError {
		// A binding that is not writable is never written, so the caller sees no change.
		if (!isWritable()) {
			return false;
		}
		Object oldValue = localData.evaluate(getBinding());
		// A null binding value counts as unset. With unset false, for example, a null binding and
		// a value of false compare equal, and nothing is written.
		if (oldValue == null) {
			oldValue = unset;
		}
		if (value == null ? oldValue == null : value.equals(oldValue)) {
			return false;
		}
		localData.evaluate(getBinding(), value);
		return true;
	}

	/**
	 * Called when the user changed a control: the binding is written, the view refreshed if the
	 * value changed, and the value checked again once validation messages are shown.
	 */
	protected void updateAndValidate() {
		// Controls report changes that refresh makes in code as well; returning here keeps those
		// changes from being written back while refresh is only partly done.
		if (refreshing) {
			return;
		}
		try {
			if (update(getScope())) {
				environment.nextTick();
			}
			// Validation runs even when update found no change, but only once the environment
			// shows validation errors, so messages do not appear before the user is meant to see
			// them.
			if (environment.showValidationErrors()) {
				validate();
			}
		} catch (NumberFormatException e) {
			showError(new ValidationError(ValidationError.ValidationType.INVALID_NUMBER).getMessage());
		} catch (ScriptError e) {
			environment.showError(R.string.error_action, e);
		}
	}

	/**
	 * Inflates the spinner layout as this widget's view, showing the adapter's entries; choosing one
	 * updates the binding.
	 */
	protected Spinner constructSpinner(ViewGroup parent, ArrayAdapter<String> adapter) {
		View root = inflateFormComponent(parent, R.layout.form_spinner);
		Spinner spinner = (Spinner) root.findViewById(R.id.widget_spinner);
		// Open drop-down rows use the platform's standard drop-down layout; the closed spinner
		// uses the layout the adapter was created with.
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		// Selections made in code during refresh also reach this listener; updateAndValidate
		// ignores them through the refreshing flag.
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				updateAndValidate();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		setView(root);
		return spinner;
	}

	@Override
	public void submitData(Evaluable localData) {
		try {
			// Submission writes the controls' state without validating or scheduling a tick, and
			// ignores whether anything changed.
			update(localData);
		} catch (NumberFormatException e) {
			showError(new ValidationError(ValidationError.ValidationType.INVALID_NUMBER).getMessage());
		} catch (ScriptError e) {
			environment.showError(R.string.error_action, e);
		}
	}

	@Override
	public void onValidation(List<ValidationFailure> errors) {
		// Only the first failure is shown; an empty list passes null, which clears the control's
		// message.
		showError(errors.isEmpty() ? null : errors.get(0).getError());
	}

	private void showError(String message) {
		// Before any control is registered, messages are dropped.
		if (!validatables.isEmpty()) {
			validatables.get(0).setError(message);
		}
	}
}
