/*
 * Stand-in for SlideDateTimePicker (jjobes), a source-only library that no registry serves: told
 * the date and time picked, or that the picker was cancelled.
 */
package com.github.jjobes.slidedatetimepicker;

import java.util.Date;

public abstract class SlideDateTimeListener {
	public abstract void onDateTimeSet(Date date);

	public void onDateTimeCancel() {}
}
