/*
 * Shows the face in the screen's image view and ties its frame loop to the screen's lifecycle.
 * onCreate builds the face at the display's smaller side and starts its setup. Once that setup is
 * done, onResume and onPause start and stop the loop. onStart and onStop open and close the watch
 * connection, whose callbacks go straight to the face.
 */
package com.peltera.watchface.materialshadow;

import android.app.Activity;
import android.graphics.Point;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Wearable;
import com.peltera.watchface.materialshadow.watchface.DrawWatchFace;

/**
 * The app screen: a preview of the face, redrawn by the face's frame loop while the screen shows,
 * and the watch connection, which reports to the face.
 */
public class MainActivity extends Activity {

	private DrawWatchFace drawWatchFace;
	private GoogleApiClient googleApiClient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		Point size = new Point();
		getWindowManager().getDefaultDisplay().getSize(size);
		// The square side is the smaller display side, so the face fits in either orientation; on
		// the tests' default display this gives 320.
		drawWatchFace = new DrawWatchFace(this, findViewById(R.id.watch_image), false,
				Math.min(size.x, size.y));
		drawWatchFace.createWatch();

		googleApiClient = new GoogleApiClient.Builder(this)
				.addApi(Wearable.API)
				.addConnectionCallbacks(drawWatchFace)
				.addOnConnectionFailedListener(drawWatchFace)
				.build();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with the disconnect in onStop, so the connection lives only while the screen is
		// started; its results reach the face's callbacks set in onCreate.
		googleApiClient.connect();
	}

	/**
	 * The first resume comes before the setup task has finished; that task starts the loop itself.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (drawWatchFace.isWatchfaceReady()) {
			drawWatchFace.onVisibilityChanged(true);
			drawWatchFace.start();
		}
	}

	@Override
	protected void onPause() {
		if (drawWatchFace.isWatchfaceReady()) {
			drawWatchFace.endWatchRefresh();
			drawWatchFace.onVisibilityChanged(false);
		}
		super.onPause();
	}

	@Override
	protected void onStop() {
		googleApiClient.disconnect();
		super.onStop();
	}
}
