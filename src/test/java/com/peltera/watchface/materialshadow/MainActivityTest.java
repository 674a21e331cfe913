/*
 * Checks the app screen under Robolectric. The face is drawn into the image view, and its frame
 * loop stops on pause and starts again on resume. A failed watch connection reaches the face
 * without closing the screen.
 */
package com.peltera.watchface.materialshadow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/** Launches the app screen and lets the face's setup task finish and draw. */
	static ImageView launch(ActivityController<MainActivity> app) throws InterruptedException {
		// setup runs create, start and resume and makes the screen visible; the face's setup task
		// finishes later.
		app.setup();
		ImageView imageView = app.get().findViewById(R.id.watch_image);
		long deadline = System.currentTimeMillis() + 30000;
		// Polls every 10 ms for up to 30 s, idling the main looper so that work the setup task
		// posts there runs; after the deadline it returns even without a drawable.
		while (imageView.getDrawable() == null && System.currentTimeMillis() < deadline) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return imageView;
	}

	@Test
	public void launchShowsTheFaceAndPauseStopsTheFrameLoop() throws InterruptedException {
		ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class);
		ImageView imageView = launch(app);

		Bitmap face = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
		// The face side is Math.min of the display size, 320 here.
		assertEquals(320, face.getWidth());
		assertEquals(320, face.getHeight());
		// The centre and a point near the top differ, so more than a flat background was drawn.
		assertTrue(face.getPixel(160, 160) != face.getPixel(160, 20));
		assertFalse("a frame is pending", shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero());

		app.pause();
		shadowOf(Looper.getMainLooper()).idle();
		// Zero means nothing is scheduled: the pause removed the frame loop.
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());

		app.resume();
		assertFalse("the loop runs again", shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero());
	}

	@Test
	public void watchConnectionFailureReachesTheFace() throws InterruptedException {
		ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class);
		launch(app);
		shadowOf(Looper.getMainLooper()).idle();

		// The watch connection started in onStart fails under Robolectric, and the face's failure
		// listener logs this message.
		assertTrue(ShadowLog.getLogsForTag("DrawWatchFace").stream()
				.anyMatch(log -> log.msg.equals("connectionFailed GoogleAPI")));
		assertFalse(app.get().isFinishing());
		app.pause().stop().destroy();
	}
}
