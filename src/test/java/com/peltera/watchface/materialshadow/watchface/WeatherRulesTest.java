/*
 * Checks two weather helpers without drawing a face: the Fahrenheit-to-Celsius conversion and the
 * icon bitmap chosen for a condition code.
 */
package com.peltera.watchface.materialshadow.watchface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.peltera.watchface.materialshadow.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeatherRulesTest {

	@Test
	public void fahrenheitIsRoundedToTheNearestCelsiusDegree() {
		// 59°F is exactly 15°C; 100°F is 37.78°C, which rounds up to 38; -40 is the same on both
		// scales.
		assertEquals(15, ConverterUtil.convertFahrenheitToCelsius(59));
		assertEquals(38, ConverterUtil.convertFahrenheitToCelsius(100));
		assertEquals(-40, ConverterUtil.convertFahrenheitToCelsius(-40));
	}

	@Test
	public void weatherIconFollowsTheConditionGroup() {
		Context context = RuntimeEnvironment.getApplication();
		// The codes cover each condition group, plus -1 and 900, which fall outside them and must
		// give the unknown icon.
		int[][] cases = {{202, R.drawable.weather_storm}, {311, R.drawable.weather_rain},
				{501, R.drawable.weather_rain}, {601, R.drawable.weather_snow}, {741, R.drawable.weather_fog},
				{800, R.drawable.weather_clear}, {803, R.drawable.weather_clouds},
				{-1, R.drawable.weather_unknown}, {900, R.drawable.weather_unknown}};
		for (int[] c : cases) {
			// sameAs compares pixels, so the returned bitmap must match a fresh decode of the
			// expected drawable.
			assertTrue("condition " + c[0], WeatherIcons.getWeatherIcon(c[0], context)
					.sameAs(BitmapFactory.decodeResource(context.getResources(), c[1])));
		}
	}
}
