/*
 * Checks each setting of the face by writing prefs, rendering a fresh widget picture and
 * inspecting pixels in regions given as fractions of the face. Colours are matched with a
 * tolerance where glyph edges blend.
 */
package com.peltera.watchface.materialshadow.watchface;

import static com.peltera.watchface.materialshadow.watchface.DrawWatchFaceTest.hasColor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;

import com.peltera.watchface.materialshadow.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * The face's features, each through a widget render as the widget provider joins it, on settings
 * given as prefs. The display is wide enough that the widget picture comes back unscaled: the
 * face's 400 px square starts 80 px in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h800dp")
public class FaceFeaturesTest {

	/** The ring of the default frame, widgetImage 0. */
	public static final int FRAME_COLOR = Color.parseColor("#9E9E9E");

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * An editor on the face's prefs file; each test commits before rendering, so the new face
	 * reads the values.
	 */
	public static SharedPreferences.Editor prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("MaterialShadow_Prefs", Context.MODE_PRIVATE).edit();
	}

	static Bitmap render() {
		// A new face for every render, so each picture reflects the prefs committed so far; a
		// picture 1.4 times 400 is 560 px, leaving (560 - 400) / 2 = 80 px around the face.
		DrawWatchFace face = new DrawWatchFace(RuntimeEnvironment.getApplication(), null, true, 400);
		face.createWatchWidget();
		return face.getWidgetBitmap();
	}

	/** The part of a widget picture over the face, in fractions of the face's side. */
	static Bitmap part(Bitmap widget, float left, float top, float right, float bottom) {
		// For hours below: left is 80 + 0.12 × 400 = 128 and top is 80 + 0.42 × 400 = 248, with a
		// size of 140 by 96 px.
		return Bitmap.createBitmap(widget, 80 + Math.round(left * 400), 80 + Math.round(top * 400),
				Math.round((right - left) * 400), Math.round((bottom - top) * 400));
	}

	static Bitmap hours(Bitmap widget) {
		return part(widget, 0.12f, 0.42f, 0.47f, 0.66f);
	}

	/** A zone in which it is now afternoon, hours after GMT. */
	private static String afternoonZone(int hoursLater) {
		// The local hour is the GMT hour plus the offset, so the offset is chosen to make it 15 +
		// hoursLater: at 20 h GMT with hoursLater 0 the offset is -5.
		int offset = 15 + hoursLater - Calendar.getInstance(TimeZone.getTimeZone("GMT")).get(Calendar.HOUR_OF_DAY);
		// Wrapped into -12 to +14 so that the zone exists: at 0 h GMT the raw 15 becomes -9, and
		// the local hour is still 15.
		offset = offset > 14 ? offset - 24 : offset < -12 ? offset + 24 : offset;
		// %+03d writes a sign and two digits, giving for example GMT-09:00.
		return String.format("GMT%+03d:00", offset);
	}

	@Test
	public void digitalTimeFollowsTheTwentyFourHourSwitchAndTheZone() {
		prefs().putString("digitalTimeZoneSelectedId", afternoonZone(0)).commit();
		Bitmap twelveHour = hours(render());
		prefs().putBoolean("isArmyTimeSwitch", true).commit();
		Bitmap twentyFourHour = hours(render());
		// At hour 15 the twelve-hour face draws 3 and the twenty-four-hour face draws 15.
		assertFalse("15 is not drawn as 3", twelveHour.sameAs(twentyFourHour));

		prefs().putString("digitalTimeZoneSelectedId", afternoonZone(-6)).commit();
		// Six hours earlier makes it 9, so the hour glyphs differ.
		assertFalse("the zone moves the hour", twentyFourHour.sameAs(hours(render())));
	}

	@Test
	public void dateTextFollowsDateFormat() {
		prefs().putInt("dateFormat", 0).commit();
		// The band from 26 % to 36 % of the face's height holds the date line.
		Bitmap weekday = part(render(), 0.1f, 0.26f, 0.9f, 0.36f);
		prefs().putInt("dateFormat", 1).commit();
		Bitmap monthDay = part(render(), 0.1f, 0.26f, 0.9f, 0.36f);
		// A tolerance of 40 allows for the blended edges of the glow-coloured text.
		assertTrue(hasColor(weekday, context.getColor(R.color.glow), 40));
		assertFalse(weekday.sameAs(monthDay));
	}

	@Test
	public void watchAndPhoneBatteryDrawBothTextsAndTheDivider() {
		prefs().putBoolean("isWatchSwitch", true).putBoolean("isPhoneSwitch", true)
				.putString("watchBattery", "76%").putString("phoneBattery", "58%").commit();
		Bitmap face = render();
		// The watch charge sits left of centre in glow1 and the phone charge right of it in glow2,
		// with the divider between them.
		assertTrue("watch text", hasColor(part(face, 0.28f, 0.17f, 0.41f, 0.23f), context.getColor(R.color.glow1), 40));
		assertTrue("phone text", hasColor(part(face, 0.59f, 0.17f, 0.72f, 0.23f), context.getColor(R.color.glow2), 40));
		assertTrue("divider", hasColor(part(face, 0.48f, 0.1f, 0.52f, 0.2f), context.getColor(R.color.highlight), 24));
	}

	@Test
	public void weatherStoresTheTemperatureInTheChosenUnitAndDrawsItsIcon() {
		context.getSharedPreferences("data", Context.MODE_PRIVATE).edit()
				.putString("DATA_KEY_PLACEHOLDER", "{\"currentTemp\":59,\"weatherCondition\":800}").commit();
		prefs().putBoolean("isWeatherSwitch", true).commit();
		// Alone, the weather complication moves to the centre; so do the steps below.
		Bitmap face = render();
		SharedPreferences stored = context.getSharedPreferences("MaterialShadow_Prefs", Context.MODE_PRIVATE);
		// With the default unit the face stores the converted value, (59 - 32) × 5 / 9 rounded to
		// 15.
		assertEquals("15°", stored.getString("temp", ""));
		// Condition 800 picks the clear icon, found in text1 in the centre region.
		assertTrue("icon", hasColor(part(face, 0.43f, 0.70f, 0.57f, 0.80f), context.getColor(R.color.text1), 0));

		prefs().putBoolean("isCelciusRadio", false).commit();
		render();
		// With Celsius off, the raw 59 is stored unconverted.
		assertEquals("59°", stored.getString("temp", ""));
	}

	@Test
	public void stepsDrawTheCount() {
		prefs().putBoolean("isStepSwitch", true).putInt("stepsTotal", 12345).commit();
		// The count's band below the centre; 12345 and 0 must draw different digits.
		Bitmap count = part(render(), 0.4f, 0.81f, 0.6f, 0.88f);
		prefs().putInt("stepsTotal", 0).commit();
		assertFalse(count.sameAs(part(render(), 0.4f, 0.81f, 0.6f, 0.88f)));
	}

	/** The arc's colour at 3 o'clock and at 9 o'clock of a complication's ring. */
	static boolean[] arcEnds(Bitmap face, float x, float y, float radius) {
		int seconds = RuntimeEnvironment.getApplication().getColor(R.color.seconds);
		// Each sample is a square 0.02 of the face wide, 8 px, centred one radius to the right or
		// left of the ring's centre.
		return new boolean[]{
				hasColor(part(face, x + radius - 0.01f, y - 0.01f, x + radius + 0.01f, y + 0.01f), seconds, 40),
				hasColor(part(face, x - radius - 0.01f, y - 0.01f, x - radius + 0.01f, y + 0.01f), seconds, 40)};
	}

	@Test
	public void thirdPartyComplicationsDrawTheirTextAndRangedArc() {
		prefs().putBoolean("isThirdPartyCompWeather", true).putString("COMPLICATION_WEATHER_DATA", "false_Sunny_Warm_-1_-1_-1_false")
				.putBoolean("isThirdPartyCompStep", true).putString("COMPLICATION_STEP_DATA", "false_5k_x_20_10_30_false").commit();
		Bitmap face = render();
		assertTrue("text", hasColor(part(face, 0.6f, 0.74f, 0.77f, 0.86f), context.getColor(R.color.text1), 40));
		// 20 lies halfway from 10 to 30: the arc reaches 3 o'clock and stops before 9 o'clock.
		boolean[] ends = arcEnds(face, 0.3169f, 0.8036f, 0.0823f);
		// The ring's centre is about (127, 321) px within the face and its radius about 33 px;
		// ends[0] is the 3 o'clock sample.
		assertTrue(ends[0]);
		assertFalse(ends[1]);
	}

	@Test
	public void thirdPartyIconShowsOnlyWithTheStoragePermission() throws Exception {
		prefs().putBoolean("isThirdPartyCompWatch", true).putString("COMPLICATION_WATCH_DATA", "true_TYPE-ICON_x_-1_-1_-1_false").commit();
		// The icon file for the watch slot, in the folder the face reads icons from.
		File icon = new File(Environment.getExternalStorageDirectory(), "ExampleDev/WatchFaces/icons/MaterialShadow_COMPLICATION_WATCH_icon.png");
		icon.getParentFile().mkdirs();
		Bitmap magenta = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		magenta.eraseColor(Color.MAGENTA);
		try (FileOutputStream out = new FileOutputStream(icon)) {
			magenta.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The watch slot's icon paint multiplies by glow1 (#C8E6C9).
		int drawn = Color.rgb(0xC8, 0, 0xC9);
		// Magenta (255, 0, 255) multiplied channel by channel by C8, E6, C9 keeps C8 and C9 and
		// leaves green at 0; without the storage permission that colour is absent.
		assertFalse("no permission", hasColor(part(render(), 0.3f, 0.05f, 0.7f, 0.3f), drawn, 20));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		assertTrue("icon", hasColor(part(render(), 0.3f, 0.05f, 0.7f, 0.3f), drawn, 20));
	}

	@Test
	public void colourPickerChangesTheDrawnColour() {
		prefs().putInt("hoursColorPicker", Color.GREEN).commit();
		// A tolerance of 0 means the glyphs are drawn in exactly the picked colour.
		assertTrue(hasColor(hours(render()), Color.GREEN, 0));
	}

	@Test
	public void ambientModeDrawsTheAmbientFaceOnBlackOrGreyAndMayHideComplications() {
		prefs().putBoolean("inAmbientMode", true).putInt("screenMode", 0).commit();
		Bitmap ambient = render();
		// Pixel (280, 112) is (200, 32) within the face, near its top centre, and serves as the
		// background sample.
		assertEquals(Color.BLACK, ambient.getPixel(280, 112));
		assertTrue("glyphs in the ambient colour", hasColor(hours(ambient), Color.WHITE, 0));
		assertTrue("the date", hasColor(part(ambient, 0.1f, 0.26f, 0.9f, 0.36f), Color.WHITE, 40));

		// isDrawCompsSwitch off hides the date in ambient mode.
		prefs().putBoolean("isDrawCompsSwitch", false).commit();
		assertFalse("no date", hasColor(part(render(), 0.1f, 0.26f, 0.9f, 0.36f), Color.WHITE, 40));

		// screenMode 2, still with complications hidden, turns the background to a grey whose
		// equal channels are above 0.
		prefs().putInt("screenMode", 2).commit();
		int grey = render().getPixel(280, 112);
		assertTrue(Color.red(grey) > 0 && Color.red(grey) == Color.green(grey) && Color.green(grey) == Color.blue(grey));
	}

	@Test
	public void recycledFaceDrawsAgainAfterResetEverything() {
		DrawWatchFace face = new DrawWatchFace(context, null, true, 400);
		face.createWatchWidget();
		// After recycling, resetEverything must rebuild what onDraw needs; the wallpaper path then
		// draws the frame and hours centred at x 320 of a 640 by 900 surface.
		face.recycleAllBitmaps();
		face.resetEverything();
		face.onDraw();
		Bitmap surface = Bitmap.createBitmap(640, 900, Bitmap.Config.ARGB_8888);
		face.setLiveWallpaper(new Canvas(surface), 320);
		assertTrue("the frame", hasColor(surface, FRAME_COLOR, 0));
		assertTrue("the hours", hasColor(surface, context.getColor(R.color.hours), 0));
	}
}
