/*
 * Checks the rules under the face's features, both by calling DrawWatchFace directly and by
 * looking at rendered bitmaps. It covers a private text wrapper reached by reflection, the arc for
 * ranged complication values, colour lightening and darkening, and how the ambient background is
 * chosen. The rendering tests use the preferences and helpers of FaceFeaturesTest. Each commit
 * changes only the keys it names, and later steps inherit the rest.
 */
package com.peltera.watchface.materialshadow.watchface;

import static com.peltera.watchface.materialshadow.watchface.FaceFeaturesTest.arcEnds;
import static com.peltera.watchface.materialshadow.watchface.FaceFeaturesTest.prefs;
import static com.peltera.watchface.materialshadow.watchface.FaceFeaturesTest.render;
import static com.peltera.watchface.materialshadow.watchface.DrawWatchFaceTest.hasColor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.peltera.watchface.materialshadow.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The rules that the face's features rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h800dp")
public class FaceRulesTest {

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Used by wrap() and the colour tests; the rendering tests draw through render() instead.
	 */
	private final DrawWatchFace face = new DrawWatchFace(context, null, true, 400);

	@SuppressWarnings("unchecked")
	private List<String> wrap(String text, int maxChars) throws Exception {
		// wrapLongText is private, so it is looked up by name and exact parameter types. A rename
		// or a changed signature fails here at run time, not at compile time.
		Method wrapLongText = DrawWatchFace.class.getDeclaredMethod("wrapLongText", String.class, int.class);
		wrapLongText.setAccessible(true);
		return (List<String>) wrapLongText.invoke(face, text, maxChars);
	}

	@Test
	public void longTextWrapsIntoThreeLinesKeepingTheFirstWordWholeAndTheOrder() throws Exception {
		// The whole text is 19 characters, over the 9 allowed, so each word goes on its own line.
		assertEquals(Arrays.asList("Partly", "cloudy", "today"), wrap("Partly cloudy today", 9));
		// A first word longer than the limit stays whole, and the result is padded to three lines
		// with an empty string.
		assertEquals(Arrays.asList("Extraordinarily", "warm", ""), wrap("Extraordinarily warm", 9));
		assertEquals(Arrays.asList("aaaa", "bbbbbbbbb", "c"), wrap("aaaa bbbbbbbbb c", 9));
		// At most three lines come back, so the fourth word d is dropped.
		assertEquals(Arrays.asList("a", "b", "c"), wrap("a b c d", 1));
		// Empty input gives an empty list, not three empty lines.
		assertEquals(Collections.emptyList(), wrap("", 9));
	}

	@Test
	public void rangedValueIsMeasuredFromTheMinimumAndMinusOneMeansNoRange() {
		prefs().putBoolean("isThirdPartyCompWatch", true).putString("COMPLICATION_WATCH_DATA", "false_0_x_0_-20_20_false")
				.putBoolean("isThirdPartyCompPhone", true).putString("COMPLICATION_PHONE_DATA", "false_1_x_0.5_-1_4_false")
				.commit();
		Bitmap face = render();
		// 0 lies halfway from -20 to 20: the arc reaches 3 o'clock and stops before 9 o'clock.
		assertArrayEquals(new boolean[]{true, false}, arcEnds(face, 0.3448f, 0.1469f, 0.0669f));
		// With no range, 0.5 of 4 is an eighth of the sweep, short of 3 o'clock; read as a range
		// from -1 it would pass it.
		assertArrayEquals(new boolean[]{false, false}, arcEnds(face, 0.6552f, 0.1469f, 0.0669f));
	}

	@Test
	public void lightenAndDarkenClampEachChannelAndKeepAlpha() {
		// Lightening by 0.5 scales each channel by 1.5: 200 becomes 300 and is clamped to 255, 100
		// becomes 150, 0 stays 0, and alpha 128 is kept.
		assertEquals(Color.argb(128, 255, 150, 0), face.lighten(Color.argb(128, 200, 100, 0), 0.5));
		// Darkening by 0.25 scales each channel by 0.75: 200 becomes 150 and 100 becomes 75.
		assertEquals(Color.argb(128, 150, 75, 0), face.darken(Color.argb(128, 200, 100, 0), 0.25));
		// A factor above 1 would push the channels below zero, so they clamp to 0 while white's
		// alpha of 255 stays.
		assertEquals(Color.argb(255, 0, 0, 0), face.darken(Color.WHITE, 1.5));
	}

	/** The background near the top of the face: black, grey, or the theme's blue-grey. */
	private static String background() {
		int p = render().getPixel(280, 112);
		if (p == Color.BLACK) {
			return "black";
		}
		// Only red and blue are compared: a neutral grey has them equal, and the theme colour is
		// expected to differ.
		return Color.red(p) == Color.blue(p) ? "grey" : "theme";
	}

	@Test
	public void ambientDecisionTable() {
		// The order of steps matters, since isAlwaysAmbient and screenMode carry over from each
		// commit until a later step sets them.
		prefs().putBoolean("isAlwaysAmbient", true).putInt("screenMode", 0).commit();
		assertEquals("black", background());
		prefs().putInt("screenMode", 2).commit();
		assertEquals("grey", background());
		prefs().putInt("screenMode", 3).commit();
		// At the sampled point mode 3 looks the same as mode 2, so a separate render checks the
		// colon's colour to tell them apart.
		Bitmap glow = render();
		assertEquals("grey", background());
		assertTrue("glow draws the colon in the ambient colour",
				hasColor(FaceFeaturesTest.part(glow, 0.3f, 0.42f, 0.6f, 0.66f), context.getColor(R.color.ambient), 0));
		prefs().putInt("screenMode", 1).commit();
		assertEquals("theme", background());

		// Without always-ambient the theme background shows even when inAmbientMode is set, and it
		// stays after screenMode goes back to 0.
		prefs().putBoolean("isAlwaysAmbient", false).putBoolean("inAmbientMode", true).commit();
		assertEquals("theme", background());
		prefs().putBoolean("inAmbientMode", false).putInt("screenMode", 0).commit();
		assertEquals("theme", background());
	}
}
