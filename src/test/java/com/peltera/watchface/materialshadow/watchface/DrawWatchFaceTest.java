/*
 * Checks that the face registers its time zone receiver once, redraws the hour in a new zone, and
 * drops the receiver when hidden. Also holds the colour search that the other face tests share.
 */
package com.peltera.watchface.materialshadow.watchface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class DrawWatchFaceTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final TimeZone deviceZone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		// Tests change the JVM default zone; restoring it keeps later tests on the device zone.
		TimeZone.setDefault(deviceZone);
	}

	/** True when some pixel lies within tolerance of the colour on each channel. */
	public static boolean hasColor(Bitmap bitmap, int color, int tolerance) {
		for (int y = 0; y < bitmap.getHeight(); y++) {
			for (int x = 0; x < bitmap.getWidth(); x++) {
				int p = bitmap.getPixel(x, y);
				// Each channel may differ by up to tolerance, but alpha must be exactly 255, so
				// transparent or partly transparent pixels never count.
				if (Math.abs(Color.red(p) - Color.red(color)) <= tolerance
						&& Math.abs(Color.green(p) - Color.green(color)) <= tolerance
						&& Math.abs(Color.blue(p) - Color.blue(color)) <= tolerance
						&& Color.alpha(p) == 255) {
					return true;
				}
			}
		}
		return false;
	}

	private int zoneReceivers() {
		// Counts the receivers that would get a time zone change, which is how the test sees
		// registration.
		return shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(Intent.ACTION_TIMEZONE_CHANGED)).size();
	}

	/** The hours and colon of the face drawn into the ImageView; seconds and minutes lie outside. */
	private Bitmap hours(ImageView imageView) {
		Bitmap face = ((android.graphics.drawable.BitmapDrawable) imageView.getDrawable()).getBitmap();
		// A 135 by 130 crop from (60, 150) of the 400 px face.
		return Bitmap.createBitmap(face, 60, 150, 135, 130);
	}

	@Test
	public void zoneReceiverIsRegisteredWhileVisibleAndFollowsTheDeviceZone() {
		TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
		ImageView imageView = new ImageView(context);
		DrawWatchFace face = new DrawWatchFace(context, imageView, false, 400);
		face.createWatchWidget();
		// Creating the face with an image view registers one receiver; the explicit call must not
		// add a second.
		assertEquals(1, zoneReceivers());
		face.registerReceiver();
		assertEquals(1, zoneReceivers());

		Bitmap before = hours(imageView);
		// A six-hour jump changes the hour in both 12- and 24-hour display, since 6 is not a
		// multiple of 12.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+06:00"));
		context.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", "GMT+06:00"));
		shadowOf(Looper.getMainLooper()).idle();
		face.onDraw();
		assertFalse("the hour follows the new zone", before.sameAs(hours(imageView)));

		face.onVisibilityChanged(false);
		// Hiding the face removes the receiver, and a second removal leaves the count at zero.
		assertEquals(0, zoneReceivers());
		face.unregisterReceiver();
		assertEquals(0, zoneReceivers());
	}
}
