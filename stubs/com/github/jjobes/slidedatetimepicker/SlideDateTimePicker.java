/*
 * Stand-in for SlideDateTimePicker (jjobes), a source-only library that no registry serves. A small
 * working picker on the platform's dialogs: show() opens a DatePickerDialog (in a support
 * DialogFragment) and then a TimePickerDialog, and hands the listener the date and time picked, or
 * onDateTimeCancel if either is cancelled. The indicator colour has nothing to tint here.
 */
package com.github.jjobes.slidedatetimepicker;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.format.DateFormat;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

public class SlideDateTimePicker {
	public static final int HOLO_DARK = 1, HOLO_LIGHT = 2;

	private final FragmentManager fragmentManager;
	private final SlideDateTimeListener listener;
	private final Date initialDate, maxDate;
	private final int theme, indicatorColor;

	private SlideDateTimePicker(Builder builder) {
		fragmentManager = builder.fragmentManager;
		listener = builder.listener;
		initialDate = builder.initialDate;
		maxDate = builder.maxDate;
		theme = builder.theme;
		indicatorColor = builder.indicatorColor;
	}

	public void show() {
		PickerFragment fragment = new PickerFragment();
		fragment.picker = this;
		fragment.show(fragmentManager, "SlideDateTimePicker");
	}

	public static class Builder {
		private final FragmentManager fragmentManager;
		private SlideDateTimeListener listener;
		private Date initialDate, maxDate;
		private int theme = HOLO_LIGHT, indicatorColor;

		public Builder(FragmentManager fragmentManager) {
			this.fragmentManager = fragmentManager;
		}

		public Builder setListener(SlideDateTimeListener listener) {
			this.listener = listener;
			return this;
		}

		public Builder setInitialDate(Date initialDate) {
			this.initialDate = initialDate;
			return this;
		}

		public Builder setMaxDate(Date maxDate) {
			this.maxDate = maxDate;
			return this;
		}

		public Builder setTheme(int theme) {
			this.theme = theme;
			return this;
		}

		public Builder setIndicatorColor(int indicatorColor) {
			this.indicatorColor = indicatorColor;
			return this;
		}

		public SlideDateTimePicker build() {
			return new SlideDateTimePicker(this);
		}
	}

	/** The date dialog; once a date is set it opens the time dialog. */
	public static class PickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {
		private SlideDateTimePicker picker;
		private final Calendar calendar = Calendar.getInstance();

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			if (picker == null) {
				setShowsDialog(false);
				dismiss();
				return super.onCreateDialog(savedInstanceState);
			}
			if (picker.initialDate != null) calendar.setTime(picker.initialDate);
			DatePickerDialog dialog = new DatePickerDialog(getActivity(), themeRes(), this,
					calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
			if (picker.maxDate != null) dialog.getDatePicker().setMaxDate(picker.maxDate.getTime());
			return dialog;
		}

		private int themeRes() {
			return picker.theme == HOLO_DARK ? android.R.style.Theme_Holo_Dialog : android.R.style.Theme_Holo_Light_Dialog;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			super.onCancel(dialog);
			if (picker != null && picker.listener != null) picker.listener.onDateTimeCancel();
		}

		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			calendar.set(year, month, day);
			TimePickerDialog dialog = new TimePickerDialog(getActivity(), themeRes(), this,
					calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(getActivity()));
			dialog.setOnCancelListener(d -> {
				if (picker.listener != null) picker.listener.onDateTimeCancel();
			});
			dialog.show();
		}

		@Override
		public void onTimeSet(TimePicker view, int hour, int minute) {
			calendar.set(Calendar.HOUR_OF_DAY, hour);
			calendar.set(Calendar.MINUTE, minute);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			// Seconds and milliseconds are zeroed, so the date handed to the listener is on a
			// whole minute.
			if (picker.listener != null) picker.listener.onDateTimeSet(calendar.getTime());
		}
	}
}
