/*
 * Small static helpers for decoding scaled bitmaps and for sending commands to the refresh
 * service.
 */
package com.peltera.watchface.materialshadow.utils;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.peltera.watchface.materialshadow.RefreshService;

public class Utils {

	/**
	 * Decodes the resource and fits it inside a wantedSize square, keeping its aspect ratio.
	 */
	public static Bitmap getBitmapFromResource(Resources resources, int resId, float wantedSize) {
		Bitmap bitmap = BitmapFactory.decodeResource(resources, resId);
		// The smaller ratio keeps both sides within wantedSize: a 200 by 100 image with wantedSize
		// 50 gives ratio 0.25 and a 50 by 25 bitmap; smaller images are scaled up.
		float ratio = Math.min(wantedSize / bitmap.getWidth(), wantedSize / bitmap.getHeight());
		return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * ratio),
				Math.round(bitmap.getHeight() * ratio), true);
	}

	/**
	 * Starts the refresh service with the given action.
	 */
	public static void refreshServiceAction(Context context, String action) {
		// Only the action "Start" makes the service register its receiver; other actions just
		// start it.
		context.startService(new Intent(context, RefreshService.class).setAction(action));
	}
}
