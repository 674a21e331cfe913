package com.peltera.watchface.materialshadow;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.IBinder;

/**
 * Keeps the phone's charge in the face's prefs ("phoneBattery"), which the phone complication
 * shows. Started by DrawWatchFace.createWatchWidget with the action "Start".
 */
public class RefreshService extends Service {

	private boolean isReceiverRegistered = false;

	private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
			if (level >= 0 && scale > 0) {
				getSharedPreferences("MaterialShadow_Prefs", Context.MODE_PRIVATE).edit()
						.putString("phoneBattery", level * 100 / scale + "%").apply();
			}
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "Start".equals(intent.getAction()) && !isReceiverRegistered) {
			isReceiverRegistered = true;
			registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		if (isReceiverRegistered) {
			unregisterReceiver(batteryReceiver);
			isReceiverRegistered = false;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
