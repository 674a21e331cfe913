/*
 * Runs in the background so that the stored phone charge and the home-screen widgets keep up
 * without the app open. One receiver handles both the charge broadcasts and the minute ticks. It
 * is registered at most once per service instance, on the first "Start" command, and removed in
 * onDestroy.
 */
package com.peltera.watchface.materialshadow;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.IBinder;

/**
 * Keeps the phone's charge in the face's prefs ("phoneBattery"), which the phone complication
 * shows, and the placed widgets current. Started by DrawWatchFace.createWatchWidget with the
 * action "Start".
 */
public class RefreshService extends Service {

	/**
	 * Guards against a second registration, since every startService call, including the one made
	 * on each widget redraw, reaches onStartCommand again.
	 */
	private boolean isReceiverRegistered = false;

	// Each minute, and when the phone's charge changes, the placed widgets are redrawn.
	private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
				int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
				int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
				SharedPreferences sharedPrefs = getSharedPreferences("MaterialShadow_Prefs", Context.MODE_PRIVATE);
				// Integer percentage, truncated: level 21 of scale 50 gives 2100 / 50 = 42, so
				// "42%".
				String phoneBattery = level * 100 / scale + "%";
				// An unchanged reading returns before the redraw, so repeated charge broadcasts
				// with the same percentage cost nothing; with nothing stored yet, "100%" counts as
				// the stored value.
				if (phoneBattery.equals(sharedPrefs.getString("phoneBattery", "100%"))) {
					return;
				}
				// commit writes before returning, so the widget redraw below reads the new charge.
				sharedPrefs.edit().putString("phoneBattery", phoneBattery).commit();
			}
			WatchWidgetProvider.updateAll(context);
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "Start".equals(intent.getAction()) && !isReceiverRegistered) {
			isReceiverRegistered = true;
			IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			filter.addAction(Intent.ACTION_TIME_TICK);
			registerReceiver(refreshReceiver, filter);
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		if (isReceiverRegistered) {
			unregisterReceiver(refreshReceiver);
			isReceiverRegistered = false;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
