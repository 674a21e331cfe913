/*
 * Checks the widget picture through Robolectric's widget manager. A placed widget shows the framed
 * face. A minute tick after the refresh service starts redraws the widget with the current frame
 * pref.
 */
package com.peltera.watchface.materialshadow;

import static com.peltera.watchface.materialshadow.watchface.DrawWatchFaceTest.hasColor;
import static com.peltera.watchface.materialshadow.watchface.FaceFeaturesTest.FRAME_COLOR;
import static com.peltera.watchface.materialshadow.watchface.FaceFeaturesTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WatchWidgetProviderTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));

	/** The picture that a placed widget shows. */
	static Bitmap widgetBitmap(int id) {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
		// getViewFor returns the view inflated from the provider's RemoteViews; the cast needs
		// that view to be the image itself.
		return ((BitmapDrawable) ((ImageView) widgets.getViewFor(id)).getDrawable()).getBitmap();
	}

	/** A pixel on the frame's ring, above the face: the frame image is drawn 1.48 times the face. */
	private static int ringPixel(Bitmap bitmap) {
		// The column is half the width and the row is 8.5 % of the height: on a 420 px picture
		// that is pixel (210, 36).
		return bitmap.getPixel(bitmap.getWidth() / 2, Math.round(bitmap.getHeight() * 0.085f));
	}

	@Test
	public void placedWidgetShowsTheFaceInsideItsFrame() {
		// Creating the widget calls onUpdate at once, so the picture is already there.
		int id = widgets.createWidgets(WatchWidgetProvider.class, R.layout.widget, 1)[0];
		Bitmap bitmap = widgetBitmap(id);

		assertEquals(FRAME_COLOR, ringPixel(bitmap));
		assertTrue("the face's background", hasColor(bitmap, context.getColor(R.color.background1), 6));
		assertTrue("the hour glyphs", hasColor(bitmap, context.getColor(R.color.hours), 0));
	}

	@Test
	public void timeTickAfterTheServiceStartedRedrawsThePlacedWidget() {
		int id = widgets.createWidgets(WatchWidgetProvider.class, R.layout.widget, 1)[0];
		// This service instance registers the receiver that turns the tick below into a widget
		// redraw.
		Robolectric.buildService(RefreshService.class, new Intent("Start")).create().startCommand(0, 1);
		// Changed after the first draw, so only a redraw can show it.
		prefs().putInt("widgetImage", 4).commit();

		context.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		shadowOf(Looper.getMainLooper()).idle();

		// The ring now has the colour of widgetImage 4 rather than the default ring's.
		assertEquals(Color.parseColor("#546E7A"), ringPixel(widgetBitmap(id)));
	}
}
