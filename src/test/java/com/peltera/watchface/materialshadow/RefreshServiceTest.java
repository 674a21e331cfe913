/*
 * Checks that a battery broadcast received after the "Start" command is stored as the phone's
 * charge percentage.
 */
package com.peltera.watchface.materialshadow;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RefreshServiceTest {

	@Test
	public void batteryBroadcastIsStoredAsPhoneBattery() {
		Context context = RuntimeEnvironment.getApplication();
		// startCommand delivers the Start intent, which registers the receiver.
		RefreshService service = Robolectric.buildService(RefreshService.class,
				new Intent(context, RefreshService.class).setAction("Start")).create().startCommand(0, 1).get();

		// 21 of 50 is 42 percent after the service's integer arithmetic.
		context.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 21).putExtra(BatteryManager.EXTRA_SCALE, 50));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("42%", context.getSharedPreferences("MaterialShadow_Prefs", Context.MODE_PRIVATE)
				.getString("phoneBattery", "100%"));
	}
}
