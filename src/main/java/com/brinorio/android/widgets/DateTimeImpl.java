/*
 * Shows a datetime binding as separate date and time buttons, both in local time. getCurrent gives
 * the starting value: the bound date, or now with seconds and milliseconds cleared. Each picker
 * changes only its own part of that calendar, and set writes the whole instant. So picking the
 * date keeps the time of day, and picking the time keeps the date.
 */
package com.brinorio.android.widgets;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.brinorio.Evaluable;
import com.brinorio.ScriptError;
import com.brinorio.TimeFormat;
import com.brinorio.android.R;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.rhino.ui.DateTimeItem;

import java.util.Calendar;
import java.util.Date;

/**
 * A date button and a time button for a datetime binding, in local time. Picking either part
 * first sets the value from now, so the other part starts there.
 */
public class DateTimeImpl extends Widget<DateTimeItem> {

	public DateTimeImpl(WidgetEnvironment environment, DateTimeItem item) {
		super(environment, item);
	}

	@Override
	public void constructView(ViewGroup parent) {
		View root = inflateFormComponent(parent, R.layout.form_date_time);
		root.findViewById(R.id.widget_date).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pickDate();
			}
		});
		root.findViewById(R.id.widget_time).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pickTime();
			}
		});
		setView(root);
	}

	/**
	 * A new calendar is built on every call from the current binding, so each dialog starts from
	 * the value at the moment it opens.
	 */
	private Calendar getCurrent() {
		Calendar current = Calendar.getInstance();
		Date date = item.getDate(getScope());
		if (date != null) {
			current.setTime(date);
		} else {
			// With no value yet, the start is the current minute, and whole seconds are kept out
			// of the stored time.
			current.set(Calendar.SECOND, 0);
			current.set(Calendar.MILLISECOND, 0);
		}
		return current;
	}

	/**
	 * The shared write path for both pickers: it stores the value, checks again if errors are
	 * already shown, then requests a refresh; a script failure is shown instead.
	 */
	private void set(Calendar value) {
		try {
			item.setDate(getScope(), value.getTime());
			if (environment.showValidationErrors()) {
				validate();
			}
			environment.nextTick();
		} catch (ScriptError e) {
			environment.showError(R.string.error_action, e);
		}
	}

	public void pickDate() {
		// The dialog keeps this calendar, so the chosen date is merged into the value as it was
		// when the dialog opened.
		final Calendar current = getCurrent();
		new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker picker, int year, int month, int day) {
				// Only the year, month and day change; the hour and minute stay those of the
				// current value, or of now when there was none.
				current.set(year, month, day);
				set(current);
			}
		}, current.get(Calendar.YEAR), current.get(Calendar.MONTH), current.get(Calendar.DAY_OF_MONTH)).show();
	}

	public void pickTime() {
		final Calendar current = getCurrent();
		new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {

			@Override
			public void onTimeSet(TimePicker picker, int hour, int minute) {
				// Only the time of day changes; seconds and milliseconds are zeroed so the stored
				// time is a whole minute.
				current.set(Calendar.HOUR_OF_DAY, hour);
				current.set(Calendar.MINUTE, minute);
				current.set(Calendar.SECOND, 0);
				current.set(Calendar.MILLISECOND, 0);
				set(current);
			}
		}, current.get(Calendar.HOUR_OF_DAY), current.get(Calendar.MINUTE), DateFormat.is24HourFormat(activity)).show();
	}

	@Override
	public void refresh(Evaluable localScope) {
		super.refresh(localScope);
		WidgetUtil.showText(view.findViewById(R.id.widget_label), item.getLabel(localScope));
		Date date = item.getDate(localScope);
		Button dateButton = (Button) view.findViewById(R.id.widget_date);
		Button timeButton = (Button) view.findViewById(R.id.widget_time);
		// With no value, both buttons show their prompts rather than a partial date or time.
		if (date == null) {
			dateButton.setText(R.string.select_date);
			timeButton.setText(R.string.select_time);
		} else {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			// The value is shown in the device's local zone, the same zone the pickers use.
			dateButton.setText(TimeFormat.getFullDate(calendar));
			timeButton.setText(TimeFormat.getFullTime(calendar));
		}
		boolean writable = isWritable();
		dateButton.setEnabled(writable);
		timeButton.setEnabled(writable);
	}
}
