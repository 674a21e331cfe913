/*
 * Hosts the face as a live wallpaper; each new surface size builds a new face scaled to it. One
 * handler-driven loop draws a frame, first into the face's own bitmaps and then onto the surface
 * at the current horizontal scroll. The loop reschedules itself only while the wallpaper is
 * visible. Visibility, scroll and surface events all go through drawFrame, which first drops any
 * pending frame so that only one loop runs.
 */
package com.peltera.watchface.materialshadow;

import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.peltera.watchface.materialshadow.watchface.DrawWatchFace;

/**
 * The live wallpaper: the face in its frame, placed by the prefs wallpaperSize and
 * wallpaperPlacement, redrawn about once a second while visible.
 */
public class WatchWallpaperService extends WallpaperService {

	@Override
	public Engine onCreateEngine() {
		return new WatchEngine();
	}

	private class WatchEngine extends Engine {

		// The frame is 1.48 times the face, so a face of this share of the smaller side fits in it.
		private static final float FACE_SHARE = 0.6f;
		private static final long FRAME_DELAY_MS = 1000;

		private final Handler handler = new Handler();
		private final Runnable drawRunnable = new Runnable() {
			@Override
			public void run() {
				drawFrame();
			}
		};
		private DrawWatchFace drawWatchFace;
		private SurfaceHolder surfaceHolder;
		private boolean visible = false;
		private int xPixelOffset = 0;

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			surfaceHolder = holder;
			// On a 540 by 960 surface the face is 0.6 × 540 = 324 px and its frame about 480 px.
			drawWatchFace = new DrawWatchFace(WatchWallpaperService.this, null, false,
					(int) (Math.min(width, height) * FACE_SHARE));
			drawWatchFace.resetEverything();
			drawFrame();
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			this.visible = visible;
			if (visible) {
				drawFrame();
			} else {
				handler.removeCallbacks(drawRunnable);
			}
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep,
				int xPixelOffset, int yPixelOffset) {
			this.xPixelOffset = xPixelOffset;
			drawFrame();
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			// Cleared so that no later drawFrame call schedules another frame onto the destroyed
			// surface.
			visible = false;
			handler.removeCallbacks(drawRunnable);
			super.onSurfaceDestroyed(holder);
		}

		@Override
		public void onDestroy() {
			handler.removeCallbacks(drawRunnable);
			super.onDestroy();
		}

		/**
		 * Draws one frame through the holder and, while visible, schedules the next. Nothing is
		 * drawn before the surface has a size.
		 */
		private void drawFrame() {
			handler.removeCallbacks(drawRunnable);
			if (drawWatchFace == null) {
				return;
			}
			drawWatchFace.onDraw();
			// lockCanvas can return null while the surface is unavailable; that frame is then
			// skipped, but the loop still continues while visible.
			Canvas canvas = surfaceHolder.lockCanvas();
			if (canvas != null) {
				// Black fills the whole surface first, since a locked canvas does not promise the
				// previous frame's pixels.
				canvas.drawColor(Color.BLACK);
				// The face is centred at half the width plus the scroll offset: with width 540 and
				// offset -100 it is centred at 170.
				drawWatchFace.setLiveWallpaper(canvas, canvas.getWidth() / 2f + xPixelOffset);
				surfaceHolder.unlockCanvasAndPost(canvas);
			}
			if (visible) {
				handler.postDelayed(drawRunnable, FRAME_DELAY_MS);
			}
		}
	}
}
