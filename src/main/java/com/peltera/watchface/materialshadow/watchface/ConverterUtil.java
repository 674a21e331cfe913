/*
 * Converts whole Fahrenheit degrees to whole Celsius degrees.
 */
package com.peltera.watchface.materialshadow.watchface;

public class ConverterUtil {

	/**
	 * Rounded to the nearest degree. For example, 59 gives 15 and 100 gives 38.
	 */
	public static int convertFahrenheitToCelsius(int fahrenheit) {
		// The 9f divisor makes the division float, so nothing truncates before rounding.
		return Math.round((fahrenheit - 32) * 5 / 9f);
	}
}
