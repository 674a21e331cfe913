/*
 * Renders the widget picture on each update by building a fresh face and asking it for the framed
 * widget bitmap. That one picture goes to every requested widget id. updateAll lets the refresh
 * service trigger the same path for all placed widgets.
 */
package com.peltera.watchface.materialshadow;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.widget.RemoteViews;

import com.peltera.watchface.materialshadow.watchface.DrawWatchFace;

/**
 * The home-screen widget: the face in its frame (pref widgetImage), drawn on each update.
 */
public class WatchWidgetProvider extends AppWidgetProvider {

	// The face's side in pixels; the widget bitmap is 1.4 times that.
	private static final int WATCH_SIZE = 300;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// A new face per update reads the current prefs, so setting changes show on the next
		// redraw.
		DrawWatchFace drawWatchFace = new DrawWatchFace(context, null, true, WATCH_SIZE);
		drawWatchFace.createWatchWidget();
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);
		remoteViews.setImageViewBitmap(R.id.widget_image, drawWatchFace.getWidgetBitmap());
		appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
	}

	/**
	 * Redraws every placed widget.
	 */
	public static void updateAll(Context context) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WatchWidgetProvider.class));
		if (appWidgetIds.length > 0) {
			// Calls onUpdate directly rather than broadcasting, and skips the drawing when no
			// widget is placed.
			new WatchWidgetProvider().onUpdate(context, appWidgetManager, appWidgetIds);
		}
	}
}
