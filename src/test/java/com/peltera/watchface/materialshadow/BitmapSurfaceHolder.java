/*
 * Lets tests run the wallpaper engine without a real surface. Every lock hands out a canvas over
 * one bitmap, which the test then reads.
 */
package com.peltera.watchface.materialshadow;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

/**
 * Does the host's part for the wallpaper engine: a surface whose canvas draws into a bitmap.
 */
class BitmapSurfaceHolder implements SurfaceHolder {

	final Bitmap bitmap;

	BitmapSurfaceHolder(int width, int height) {
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	}

	@Override
	public Canvas lockCanvas() {
		// A new canvas over the same bitmap each time, so successive frames paint over earlier
		// ones.
		return new Canvas(bitmap);
	}

	@Override
	public Canvas lockCanvas(Rect dirty) {
		return lockCanvas();
	}

	/**
	 * Nothing to post, since the drawing already went into the bitmap.
	 */
	@Override
	public void unlockCanvasAndPost(Canvas canvas) {
	}

	@Override
	public Rect getSurfaceFrame() {
		return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
	}

	@Override
	public Surface getSurface() {
		return null;
	}

	@Override
	public boolean isCreating() {
		return false;
	}

	/**
	 * Callbacks are ignored; the tests call the engine's surface methods themselves.
	 */
	@Override
	public void addCallback(Callback callback) {
	}

	@Override
	public void removeCallback(Callback callback) {
	}

	@Override
	public void setType(int type) {
	}

	@Override
	public void setFixedSize(int width, int height) {
	}

	@Override
	public void setSizeFromLayout() {
	}

	@Override
	public void setFormat(int format) {
	}

	@Override
	public void setKeepScreenOn(boolean screenOn) {
	}
}
