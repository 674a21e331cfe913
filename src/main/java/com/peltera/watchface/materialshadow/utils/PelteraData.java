/*
 * Reads single integer fields out of a JSON record kept as a string in SharedPreferences.
 */
package com.peltera.watchface.materialshadow.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The record that reaches the phone from the watch (the weather): one JSON object string stored
 * under dataKey in the SharedPreferences file name.
 */
public class PelteraData {

	private final SharedPreferences sharedPrefs;
	private final String dataKey;

	public PelteraData(Context context, String name, String dataKey) {
		this.sharedPrefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
		this.dataKey = dataKey;
	}

	/**
	 * Returns the field, or defaultValue when the record or the field is missing.
	 */
	public int getInt(String field, int defaultValue) {
		// Read anew on each call, so a record written since construction is seen.
		String record = sharedPrefs.getString(dataKey, null);
		if (record == null) {
			return defaultValue;
		}
		try {
			return new JSONObject(record).optInt(field, defaultValue);
		} catch (JSONException e) {
			e.printStackTrace();
			return defaultValue;
		}
	}
}
