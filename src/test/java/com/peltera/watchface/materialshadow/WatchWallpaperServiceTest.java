/*
 * Runs the wallpaper engine on a bitmap-backed surface. Checks that the framed face appears and
 * that the placement pref moves it up or down.
 */
package com.peltera.watchface.materialshadow;

import static com.peltera.watchface.materialshadow.watchface.DrawWatchFaceTest.hasColor;
import static com.peltera.watchface.materialshadow.watchface.FaceFeaturesTest.FRAME_COLOR;
import static com.peltera.watchface.materialshadow.watchface.FaceFeaturesTest.prefs;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.service.wallpaper.WallpaperService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WatchWallpaperServiceTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/** Runs the engine on a phone-sized surface and returns what it drew. */
	static Bitmap drawWallpaper() {
		// Prefs committed before this call are in place when onSurfaceChanged builds the face.
		WallpaperService.Engine engine = Robolectric.setupService(WatchWallpaperService.class).onCreateEngine();
		BitmapSurfaceHolder holder = new BitmapSurfaceHolder(540, 960);
		// A 540 px width gives a face of 0.6 × 540 = 324 px.
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 540, 960);
		engine.onVisibilityChanged(true);
		// Turning visibility off removes the frame the previous call scheduled, so no loop
		// outlives the helper.
		engine.onVisibilityChanged(false);
		return holder.bitmap;
	}

	/** The mean row of the frame's pixels. */
	private static float frameRow(Bitmap bitmap) {
		long sum = 0;
		int count = 0;
		for (int y = 0; y < bitmap.getHeight(); y++) {
			// Every other column is enough to locate the frame and halves the work.
			for (int x = 0; x < bitmap.getWidth(); x += 2) {
				if (bitmap.getPixel(x, y) == FRAME_COLOR) {
					sum += y;
					count++;
				}
			}
		}
		// With no frame pixels the count is zero and the result is NaN, which fails either
		// comparison below.
		return sum / (float) count;
	}

	@Test
	public void engineDrawsTheFaceInItsFrameOntoTheSurface() {
		Bitmap surface = drawWallpaper();

		assertTrue("the frame", hasColor(surface, FRAME_COLOR, 0));
		assertTrue("the face's background", hasColor(surface, context.getColor(R.color.background1), 6));
		assertTrue("the hour glyphs", hasColor(surface, context.getColor(R.color.hours), 0));
	}

	@Test
	public void placementTwoPutsTheFaceAtTheTopAndAnotherValueAtTheBottom() {
		prefs().putInt("wallpaperPlacement", 2).commit();
		assertTrue(frameRow(drawWallpaper()) < 960 / 2f);

		prefs().putInt("wallpaperPlacement", 4).commit();
		assertTrue(frameRow(drawWallpaper()) > 960 / 2f);
	}
}
