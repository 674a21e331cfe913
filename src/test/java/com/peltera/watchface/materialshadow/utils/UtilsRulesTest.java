/*
 * Checks DateFormatter against the same patterns formatted for today in the default locale, and
 * checks the record reader's fallbacks.
 */
package com.peltera.watchface.materialshadow.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class UtilsRulesTest {

	private static String today(String pattern) {
		// Formatted the same way as DateFormatter, so the expected strings match whatever the
		// default locale is.
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date());
	}

	@Test
	public void dateFormatterFollowsFormatLinesAndAbbreviation() {
		assertArrayEquals(new String[]{today("EEEE"), null}, new DateFormatter(1, 0, false).getDateStringArray());
		assertArrayEquals(new String[]{today("EEE"), null}, new DateFormatter(1, 0, true).getDateStringArray());
		assertArrayEquals(new String[]{today("MMM, d"), null}, new DateFormatter(1, 1, false).getDateStringArray());
		assertArrayEquals(new String[]{today("EEEE") + " " + today("MMM, d"), null},
				new DateFormatter(1, 2, false).getDateStringArray());
		assertArrayEquals(new String[]{today("EEEE"), today("MMM, d")}, new DateFormatter(2, 2, false).getDateStringArray());
		assertArrayEquals(new String[]{null, null}, new DateFormatter(1, 7, false).getDateStringArray());
	}

	@Test
	public void pelteraDataFallsBackWhereTheRecordOrFieldIsMissing() {
		Context context = RuntimeEnvironment.getApplication();
		// A fresh prefs file named data holds no record yet, so any field gives its default.
		PelteraData data = new PelteraData(context, "data", "DATA_KEY_PLACEHOLDER");
		assertEquals(-1, data.getInt("weatherCondition", -1));

		context.getSharedPreferences("data", Context.MODE_PRIVATE).edit()
				.putString("DATA_KEY_PLACEHOLDER", "{\"currentTemp\":59}").commit();
		assertEquals(59, data.getInt("currentTemp", 0));
		assertEquals(-1, data.getInt("weatherCondition", -1));
	}
}
