/*
 * Maps a weather condition code to one of the drawable icons and decodes it at its resource size.
 */
package com.peltera.watchface.materialshadow.watchface;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.peltera.watchface.materialshadow.R;

/**
 * Picks the weather icon by OpenWeatherMap condition group: 2xx storm, 3xx and 5xx rain, 6xx snow,
 * 7xx fog, 800 clear, 801 to 804 clouds. Anything else, -1 (no data yet) included, gets the
 * unknown icon.
 */
public class WeatherIcons {

	public static Bitmap getWeatherIcon(int condition, Context context) {
		int resId;
		// Codes below 200, from 400 to 499, and 805 and above fall through to the unknown icon.
		if (condition >= 200 && condition < 300) {
			resId = R.drawable.weather_storm;
		} else if ((condition >= 300 && condition < 400) || (condition >= 500 && condition < 600)) {
			resId = R.drawable.weather_rain;
		} else if (condition >= 600 && condition < 700) {
			resId = R.drawable.weather_snow;
		} else if (condition >= 700 && condition < 800) {
			resId = R.drawable.weather_fog;
		} else if (condition == 800) {
			resId = R.drawable.weather_clear;
		} else if (condition > 800 && condition <= 804) {
			resId = R.drawable.weather_clouds;
		} else {
			resId = R.drawable.weather_unknown;
		}
		// Each call decodes a new bitmap; nothing is cached here.
		return BitmapFactory.decodeResource(context.getResources(), resId);
	}
}
