/*
 * Builds the one or two date strings the face draws, choosing by format and line count.
 */
package com.peltera.watchface.materialshadow.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Today's date as the face shows it, in the default locale. dateFormat 0 is the weekday, 1 the
 * month and day, 2 both. With two date lines, format 2 gives the weekday and the date as two
 * entries; otherwise the text is one entry. Any other format gives null entries.
 */
public class DateFormatter {

	private final int dateLines;
	private final int dateFormat;
	private final boolean isAbrev;

	public DateFormatter(int dateLines, int dateFormat, boolean isAbrev) {
		this.dateLines = dateLines;
		this.dateFormat = dateFormat;
		this.isAbrev = isAbrev;
	}

	public String[] getDateStringArray() {
		Date today = new Date();
		// The abbreviation switch changes only the weekday; the month-and-day pattern is the same
		// either way.
		String dayOfWeek = new SimpleDateFormat(isAbrev ? "EEE" : "EEEE", Locale.getDefault()).format(today);
		String monthDay = new SimpleDateFormat("MMM, d", Locale.getDefault()).format(today);
		String[] dateStrings = new String[2];

		if (dateFormat == 0) {
			dateStrings[0] = dayOfWeek;
		} else if (dateFormat == 1) {
			dateStrings[0] = monthDay;
		} else if (dateFormat == 2) {
			// Any line count other than 2 is treated as one line, which joins the two parts with a
			// space and leaves the second entry null.
			if (dateLines == 2) {
				dateStrings[0] = dayOfWeek;
				dateStrings[1] = monthDay;
			} else {
				dateStrings[0] = dayOfWeek + " " + monthDay;
			}
		}
		return dateStrings;
	}
}
