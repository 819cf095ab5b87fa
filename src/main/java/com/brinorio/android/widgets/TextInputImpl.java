/*
 * Binds a text field on a form to an item's text value in both directions. The constructor watches
 * the item's binding, so any change to the bound expression runs doRefresh, which copies the
 * scope's value into the EditText unless it is equivalent, resets hint and error, and enables the
 * field only while the binding is writable. setView registers the field for validation, sets
 * keyboard behaviour from the item's type class and variation, and calls updateAndValidate after
 * every edit. update writes the field's text back through the item and reports whether it differed
 * from the stored text.
 */
package com.brinorio.android.widgets;

import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.brinorio.Evaluable;
import com.brinorio.ExpressionWatcher;
import com.brinorio.ScriptError;
import com.brinorio.android.R;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.android.ui.Validatable;
import com.brinorio.rhino.ui.TextInputItem;

/**
 * Android implementation of text-input
 * 
 */
public class TextInputImpl extends InputWidget<TextInputItem> {
	public TextInputImpl(WidgetEnvironment environment, final TextInputItem item) {
		super(environment, item);
		environment.watch(item.getBinding(), new ExpressionWatcher() {

			@Override
			public void expressionChanged(Object newVal, Object oldVal) {
				doRefresh();
			}			
		});
	}

	@Override
	public void constructView(ViewGroup parent) {
		super.constructView(parent);

		setView(inflateFormComponent(parent, R.layout.form_text_input));
	}

	@Override
	public void setView(View view) {
		// The cast throws ClassCastException unless the layout's form_text_field view implements
		// Validatable.
		addValidatable((Validatable) view.findViewById(R.id.form_text_field));
		super.setView(view);			
		setInputType();
		getEditText().addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {}
			@Override
			public void afterTextChanged(Editable s) {
				// Runs after typed edits and after programmatic ones such as setTextKeepState in
				// doRefresh, so a refresh that changes the text also goes through
				// updateAndValidate.
				updateAndValidate();
			}
		});
	}

	public EditText getEditText() {		
		return (EditText)getField();
	}

	/**
	 * Picks keyboard behaviour from the item's type class, which must be non-null. The value -1
	 * marks branches that install a DigitsKeyListener instead, and only other codes reach
	 * setInputType. For example, class "text" with variation "email" gives TYPE_CLASS_TEXT |
	 * TYPE_TEXT_VARIATION_EMAIL_ADDRESS.
	 */
	private void setInputType() {
		EditText view = getEditText();

		String typeClass = item.getTypeClass();
		String typeVariation = item.getTypeVariation();
		int typeCode = -1;

		if (typeClass.equals("number")) {
			if(typeVariation != null && typeVariation.equals("za_id")) {
				typeCode = -1;
				// DigitsKeyListener(sign, decimal) with both false accepts only the digits 0 to 9.
				// The "phone" class below uses the same listener.
				view.setKeyListener(new DigitsKeyListener(false, false));
			} else {
				typeCode = -1;
				// A sign is allowed but no decimal point, so "-42" can be typed and "4.2" cannot.
				view.setKeyListener(new DigitsKeyListener(true, false));
			}
		} else if (typeClass.equals("decimal")) {
			typeCode = -1;
			// Allows both a sign and a decimal point, for example "-3.75".
			view.setKeyListener(new DigitsKeyListener(true, true));
		} else if (typeClass.equals("text")) {
			// A null variation and any unlisted variation both get sentence capitalisation.
			if (typeVariation == null)
				typeCode = (InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
			else if (typeVariation.equals("name"))
				typeCode = (InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_FLAG_CAP_WORDS);
			else if (typeVariation.equals("address"))
				typeCode = (InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS
						| InputType.TYPE_TEXT_FLAG_CAP_WORDS);
			else if (typeVariation.equals("email"))
				typeCode = (InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			else if (typeVariation.equals("url"))
				typeCode = (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
			else if (typeVariation.equals("paragraph"))
				typeCode = (InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE
						| InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			else
				// default
				typeCode = (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		} else if (typeClass.equals("phone")) {
			typeCode = -1;
			view.setKeyListener(new DigitsKeyListener(false, false));
		} else if (typeClass.equals("password")) {
			typeCode = InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_PASSWORD;
		} else {
			// Any unrecognised type class is treated as plain sentence-capitalised text.
			typeCode = (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		}

		if (typeCode != -1) {
			view.setInputType(typeCode);
		}
	}

	@Override
	public void refresh(Evaluable localData) {
		super.refresh(localData);
	}
	
	private void doRefresh() {		
		EditText view = getEditText();
		String newValue = item.getTextValue(environment.getScope());
		String oldValue = view.getText().toString();
		// setTextKeepState keeps the cursor and selection where the text allows.
		if (!item.isEquivalentValue(oldValue, newValue)) { // Don't reset the cursor position, if equivalent.
			view.setTextKeepState(newValue);
		}
		view.setHint(item.getLabel(environment.getScope()));
		// Clears any error shown on the field earlier, whatever the new value is.
		view.setError(null);
		view.setEnabled(isWritable());
	}

	/**
	 * Writes back only when the binding is writable, and otherwise returns false. Change is judged
	 * by exact string equality, not isEquivalentValue: if the stored text is "12" and the field
	 * holds "12.0", the result is true.
	 */
	@Override
	public boolean update(Evaluable localData) throws NumberFormatException,
			ScriptError {
		super.update(localData);
		boolean changed = false;
		if (isWritable()) {
			EditText view = getEditText();
			String oldValue = item.getTextValue(localData);
			String newValue = view.getText().toString();
			item.setTextValue(localData, newValue);
			changed = !newValue.equals(oldValue);			
		}
		return changed;
	}

	@Override
	public boolean hasValue(Evaluable localData) {
		// An empty string counts as no value here, whereas the base class only checks for null. A
		// required text field holding "" therefore fails validation.
		String value = item.getTextValue(localData);
		return value.length() > 0;
	}
}
