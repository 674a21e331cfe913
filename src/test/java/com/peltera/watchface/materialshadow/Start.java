/*
 * Builds a runnable showcase rather than an assertion. It optionally seeds saved settings and
 * icons. It then renders the app screen, one placed widget and the wallpaper through the same
 * helpers the tests use, and saves each picture.
 */
package com.peltera.watchface.materialshadow;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The README's start command, not a test (mvn test leaves it out): runs the app under Robolectric,
 * its host here, and writes what a user would see as PNGs under target/start/. Given -Dprefs=DIR,
 * the SharedPreferences XML files in DIR are the app's saved settings, and the PNG files in DIR/icons
 * are the complication icons that the watch's side stores.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void start() throws Exception {
		String prefs = System.getProperty("prefs");
		if (prefs != null) {
			for (File file : new File(prefs).listFiles((dir, name) -> name.endsWith(".xml"))) {
				// getSharedPreferencesPath takes the prefs name without the extension, so a file
				// foo.xml becomes the prefs named foo; the copy happens before the app starts, so
				// its first read finds these values.
				File target = context.getSharedPreferencesPath(file.getName().replace(".xml", ""));
				target.getParentFile().mkdirs();
				Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			File[] icons = new File(prefs, "icons").listFiles((dir, name) -> name.endsWith(".png"));
			if (icons != null) {
				// The folder under external storage where the face looks for complication icons.
				File iconDir = new File(Environment.getExternalStorageDirectory(), "ExampleDev/WatchFaces/icons");
				iconDir.mkdirs();
				for (File icon : icons) {
					Files.copy(icon.toPath(), new File(iconDir, icon.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				// The storage permission that the face checks before it reads them, as a user grants it.
				shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
		}

		ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class);
		// Reuses the test launch, so the picture is taken once the face has drawn.
		ImageView imageView = MainActivityTest.launch(app);
		write(((BitmapDrawable) imageView.getDrawable()).getBitmap(), "app-screen.png");
		// The screen is torn down before the widget render, so its frame loop and connection are
		// stopped.
		app.pause().stop().destroy();

		int widgetId = shadowOf(AppWidgetManager.getInstance(context))
				.createWidgets(WatchWidgetProvider.class, R.layout.widget, 1)[0];
		write(WatchWidgetProviderTest.widgetBitmap(widgetId), "widget.png");

		write(WatchWallpaperServiceTest.drawWallpaper(), "wallpaper.png");
	}

	private static void write(Bitmap bitmap, String name) throws Exception {
		// Relative to the working directory of the run.
		File file = new File("target/start", name);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("wrote " + file.getAbsolutePath());
	}
}
