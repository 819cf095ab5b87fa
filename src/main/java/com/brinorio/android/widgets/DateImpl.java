/*
 * Shows a date binding as a button that opens a date picker. getCalendar chooses the time zone
 * from the bound variable's type: local time for a datetime variable and GMT otherwise. Both the
 * picker's starting day and the value written back use that zone, so the stored instant is
 * midnight of the chosen day in that zone.
 */
package com.brinorio.android.widgets;

import android.app.DatePickerDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;

import com.brinorio.Evaluable;
import com.brinorio.Evaluator;
import com.brinorio.ScriptError;
import com.brinorio.android.R;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.rhino.ui.DateItem;
import com.brinorio.schema.DateTimeType;
import com.brinorio.schema.Variable;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * A button showing the bound date that opens a date picker. A date binding holds midnight GMT of
 * the day, a datetime binding local midnight.
 */
public class DateImpl extends Widget<DateItem> {

	public DateImpl(WidgetEnvironment environment, DateItem item) {
		super(environment, item);
	}

	@Override
	public void constructView(ViewGroup parent) {
		View root = inflateFormComponent(parent, R.layout.form_date);
		root.findViewById(R.id.widget_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pick();
			}
		});
		setView(root);
	}

	/**
	 * The variable is looked up on each call, so the choice of zone always follows the binding's
	 * current schema type.
	 */
	private Calendar getCalendar() {
		Variable variable = Evaluator.getVariable(getScope().getType(), getBinding());
		// An unknown variable is treated as a plain date and uses GMT.
		boolean local = variable != null && variable.getType() instanceof DateTimeType;
		return local ? Calendar.getInstance() : Calendar.getInstance(TimeZone.getTimeZone("GMT"));
	}

	public void pick() {
		Calendar current = getCalendar();
		Date date = item.getDate(getScope());
		if (date != null) {
			// An existing value is read in the binding's zone, so a date stored as midnight GMT
			// opens on that same day.
			current.setTime(date);
		} else {
			// Today as the user sees it, in the binding's time zone.
			Calendar today = Calendar.getInstance();
			// clear removes the time fields, so the start is midnight of today's date in the
			// binding's zone.
			current.clear();
			current.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
		}
		new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker picker, int year, int month, int day) {
				// A new calendar in the same zone as the starting value, so the written instant
				// matches the kind of date the binding holds.
				Calendar picked = getCalendar();
				picked.clear();
				// The picker's month is zero-based like Calendar's and is passed on unchanged;
				// with the fields cleared first, this gives midnight of the chosen day.
				picked.set(year, month, day);
				try {
					item.setDate(getScope(), picked.getTime());
					// The widget is checked again only once the view is showing validation errors,
					// so a first pick raises no messages early.
					if (environment.showValidationErrors()) {
						validate();
					}
					// The refresh makes the button show the newly picked date.
					environment.nextTick();
				} catch (ScriptError e) {
					environment.showError(R.string.error_action, e);
				}
			}
		}, current.get(Calendar.YEAR), current.get(Calendar.MONTH), current.get(Calendar.DAY_OF_MONTH)).show();
	}

	@Override
	public void refresh(Evaluable localScope) {
		super.refresh(localScope);
		WidgetUtil.showText(view.findViewById(R.id.widget_label), item.getLabel(localScope));
		Button button = (Button) view.findViewById(R.id.widget_button);
		String text = WidgetUtil.formatBinding(localScope, getBinding());
		// An empty binding shows the "select date" prompt instead of a blank button.
		button.setText(text.length() == 0 ? activity.getString(R.string.select_date) : text);
		button.setEnabled(isWritable());
	}
}
