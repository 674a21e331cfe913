/*
 * Renders a watch face into an off-screen square bitmap and hands the result to one of three
 * outputs: an ImageView, a home-screen widget bitmap composed with a frame image, or a
 * live-wallpaper canvas supplied by the caller. Setup runs once, in the order setupEverything,
 * scaleAllImages, setPaintTextSizes, either synchronously through createWatchWidget or on a
 * background task through createWatch. After the background setup, a Handler loop is started for
 * non-widget use; it calls onDraw and then reposts itself. Nearly every drawing choice is read
 * from SharedPreferences at draw time. Ambient state and screen mode pick a theme, which
 * setupOptions applies to many shared Paint objects. Per-slot switches choose between built-in
 * complications and third-party data strings. Slot geometry and paints live in SparseArrays keyed
 * by the COMPLICATION_ constants, and scaleAllImages must fill the geometry before any frame is
 * drawn.
 */
package com.peltera.watchface.materialshadow.watchface;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.format.Time;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import com.peltera.watchface.materialshadow.R;
import com.peltera.watchface.materialshadow.utils.DateFormatter;
import com.peltera.watchface.materialshadow.utils.PelteraData;
import com.peltera.watchface.materialshadow.utils.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.PutDataRequest;

import java.io.File;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

/**
 * The Play services connection callbacks only log, and onConnected also clears stepsRequested; all
 * drawing state lives in the fields below.
 */
public class DrawWatchFace implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {

	private final String TAG = "DrawWatchFace";
	/**
	 * When true, each onDraw first reloads weather, frame image, theme and time zones, and then
	 * composes widgetBitmap instead of updating the ImageView. It also skips registering the
	 * time-zone receiver, and the seconds digits are not drawn.
	 */
	private boolean isWidget;
	/**
	 * When true, onDraw leaves the ImageView untouched, and the host draws the finished frame
	 * through setLiveWallpaper(Canvas, float).
	 */
	private boolean isLiveWallpaper = false;
	private Context context;
	/**
	 * May be null; onDraw checks for null before setting the bitmap.
	 */
	private ImageView imageView;
	private AppWidgetManager appWidgetManager;
	private RemoteViews remoteViews;
	private ComponentName thisWidget;

	/**
	 * Option keys for setupOptions, which compares them with ==. Each key selects a group of
	 * paints that a color is applied to, so the values must stay distinct from one another,
	 * including the LED and grayscale keys further down.
	 */
	public static final int BACKGROUND_COLOR = 0;
	public static final int BACKGROUND1_COLOR = 1;
	public static final int BACKGROUND2_COLOR = 2;
	public static final int HIGHLIGHT_COLOR = 3;
	public static final int HIGHLIGHT1_COLOR = 4;
	public static final int HIGHLIGHT2_COLOR = 5;
	public static final int GLOW_COLOR = 6;
	public static final int GLOW1_COLOR = 7;
	public static final int GLOW2_COLOR = 8;
	/**
	 * A separate value set that reuses 0 and 1, the numbers setupOptions reads as BACKGROUND_COLOR
	 * and BACKGROUND1_COLOR.
	 */
	public static final int SNOW_DIRECTION_LEFT = 0;
	public static final int SNOW_DIRECTION_RIGHT = 1;
	public static final int AMBIENT_COLOR = 9;
	public static final int TEXT_COLOR = 11;
	public static final int TEXT1_COLOR = 12;
	public static final int TEXT2_COLOR = 13;
	public static final int WALLPAPER_TINT_COLOR = 14;
	public static final int SECONDS_COLOR = 15;
	public static final int MINUTES_COLOR = 16;
	public static final int HOURS_COLOR = 17;
	public static final int NUMBER_COLOR = 10;
	public static final int GRAYSCALE_GLOW_COLOR = 18;

	/**
	 * Values of the "screenMode" preference. OUTLINE_MODE is the default, and it is the mode in
	 * which ambient drawing becomes single-color outlines. GRAYSCALE_MODE and GLOW_MODE select
	 * fixed palettes in setAmbientScreenColors. Any other value, FULL_COLOR_MODE included, falls
	 * through to the user theme.
	 */
	private final int OUTLINE_MODE = 0;
	private final int FULL_COLOR_MODE = 1;
	private final int GRAYSCALE_MODE = 2;
	private final int GLOW_MODE = 3;

	/**
	 * Keys for the six gradient stops held in led1Color through led6Color. setupOptions only
	 * records these colors, and resetDigitalGradient later passes them to a LinearGradient on the
	 * hour paint.
	 */
	public static final int LED1_COLOR = 21;
	public static final int LED2_COLOR = 22;
	public static final int LED3_COLOR = 23;
	public static final int LED4_COLOR = 24;
	public static final int LED5_COLOR = 25;
	public static final int LED6_COLOR = 26;

	private int screenMode;

	private int weatherCondition;
	private int tempInCelcius;
	/**
	 * Ratio of the screen width to the decoded width of the mask drawable, set by setImageScale.
	 * scaleImage multiplies every asset by this ratio so all art keeps its proportion to the mask.
	 * For example, a 600-px mask on a 300-px screen gives 0.5.
	 */
	private float scale;
	/**
	 * Recreated on every widget onDraw at 1.4 times screenSize. getWidgetBitmap reads it, so
	 * nothing exists to return before the first widget draw.
	 */
	private Bitmap widgetBitmap;
	/**
	 * setImageScale decodes it once only to measure the mask, then recycles it. scaleAllImages
	 * later replaces it with a copy scaled to the screen, which onDraw draws with DST_IN to cut
	 * the face to the mask shape.
	 */
	private Bitmap canvasMaskBitmap;
	private Bitmap weatherIconBitmap;

	/**
	 * Face center in pixels, set to half of screenSize by scaleAllImages; the ticks, dividers and
	 * mask are all placed relative to it.
	 */
	private float mCenterX;
	private float mCenterY;

	private int background1Color;
	private int background2Color;
	private int highlightColor;
	private int highlight1Color;
	private int highlight2Color;
	private int glowColor;
	private int glow1Color;
	private int glow2Color;

	private int ambientColor;
	private int wallpaperTintColor;
	private int secondsColor;
	private int minutesColor;
	private int hoursColor;
	private int numbersColor;
	private int textColor;
	private int text1Color;
	private int text2Color;

	private int led1Color;
	private int led2Color;
	private int led3Color;
	private int led4Color;
	private int led5Color;
	private int led6Color;

	private int messageIncrement = 0;
	/**
	 * Text shown in the weather complication. setTemp overwrites it with a number and a degree
	 * sign in the unit chosen in preferences.
	 */
	private String currentTemp = "-°";
	private String digital_mAmString;
	private String digital_mPmString;

	private boolean isAbrev = false;

	// Screen size
	private int screenWidth;
	/**
	 * Both equal screenSize once scaleAllImages has run and are zero before that. Text sizes and
	 * the background gradient radius are derived from screenWidth, so they must be set after
	 * scaleAllImages.
	 */
	private int screenHeight;
	/**
	 * Edge length in pixels of the square drawing surface, given to the constructor.
	 * setStrokeThickness, setDashedStroke, setPaintBlur, setPaintGlow and setShadowLayer all
	 * multiply their inputs by screenSize / 300. Their arguments are therefore sizes on a 300-px
	 * face.
	 */
	private int screenSize;

	// Paint variables
	private Paint backgroundPaint;
	/**
	 * Draws the shadow and highlight layers of the digit and divider bitmaps. GRAYSCALE_GLOW_COLOR
	 * gives it a MULTIPLY filter, so in glow mode those layers are tinted light grey, and with
	 * white they stay unchanged.
	 */
	private Paint backgroundBitmapPaint;
	/**
	 * Fills the face circle. setupOptions replaces its flat color with a radial gradient between
	 * the two background colors.
	 */
	private Paint backgroundColorTintPaint;
	private Paint background2ColorTintPaint;
	/**
	 * Used for every bitmap drawn in ambient outline mode. AMBIENT_COLOR gives it a SRC_ATOP
	 * filter, which turns every opaque pixel of a bitmap into the ambient color while keeping its
	 * alpha.
	 */
	private Paint ambientColorTintPaint;
	private Paint ambientCircleCenterPaint;

	private Paint tickPaint;
	private Paint secondsOutterTintBitmapPaint;

	/**
	 * Tints the color layer of the seconds digits and the AM/PM art; SECONDS_COLOR sets its
	 * MULTIPLY filter.
	 */
	private Paint colorSecondsTintBitmapPaint;
	private Paint colorHighlightTintBitmapPaint;
	private Paint colorHighlight1TintBitmapPaint;
	private Paint colorHighlight2TintBitmapPaint;

	private Paint stepBitmapPaint;
	private Paint stepTextPaint;

	private Paint colorLed1TintBitmapPaint;
	private Paint colorLed2TintBitmapPaint;
	private Paint colorLed3TintBitmapPaint;
	private Paint colorLed4TintBitmapPaint;
	private Paint colorLed5TintBitmapPaint;
	private Paint colorLed6TintBitmapPaint;

	private Paint weatherTextPaint;
	private Paint batteryPercentPaint;
	private Paint dateBitmapPaint;
	private Paint canvasMaskPaint;
	private Paint shortcutPaint;
	private Paint shortcutBWPaint;
	private Paint snowPaint;

	private Paint datePaint;
	private Paint date2Paint;

	private Paint watchBatteryTextPaint;
	private Paint watchBitmapPaint;

	private Paint digitalAmPmPaint;
	private Paint digitalSecondsPaint;
	private Paint digitalBitmapPaint;
	private Paint digitalHourPaint;
	private Paint digitalMinutePaint;
	private Paint digitalHourGlowPaint;
	private Paint digitalMinuteGlowPaint;

	private Paint phoneBatteryTextPaint;
	private Paint phoneBitmapPaint;

	private Paint weatherBitmapPaint;

	private Paint clockHandBitmapPaint;
	private Paint clockHandTintBitmapPaint;

	/**
	 * These are Paint objects whose color filters setupOptions sets per complication group; the
	 * names end in ColorFilter but the type is Paint.
	 */
	private Paint dateColorFilter;
	private Paint watchColorFilter;

	private Paint phoneColorFilter;
	private Paint weatherColorFilter;
	private Paint stepColorFilter;
	private Paint colorHighlightGlowBitmapPaint;
	private Paint colorHighlight1GlowBitmapPaint;

	/**
	 * Reset to the current time by the time-zone receiver; when the broadcast names a zone, it is
	 * switched to that zone first.
	 */
	protected Time time;
	private PutDataRequest requestToSend;
	private PelteraData pelteraData;

	/**
	 * Frame image drawn around the face in widget and wallpaper output, chosen by
	 * setupWidgetImage. It is loaded only while isWidget is true, either in scaleAllImages or in
	 * onDraw.
	 */
	private Bitmap emptyWatch;
	/**
	 * Square target of all drawing, wrapped by canvas. Its pixels persist between frames, so each
	 * frame paints the face over the previous content before the mask trims the edges.
	 */
	private Bitmap palletBitmap;
	private Bitmap watchIconBitmap;
	private Bitmap phoneIconBitmap;
	private Canvas canvas;
	/**
	 * Set by drawBackground at the start of each frame. It is true only in outline mode while
	 * ambient or always-ambient, and it switches every layered bitmap draw to a single pass with
	 * ambientColorTintPaint.
	 */
	private boolean drawAmbient;
	/**
	 * False while scaleAllImages or setWeather replaces bitmaps. onDraw then draws a plain black
	 * circle instead of the face.
	 */
	private boolean drawClock;

	private Paint mHandCenterPaintBitmap;

	private int stepsTotal = 0;
	private String steps;
	private int tempInFahrenheit;
	private int backgroundRotateDegree;

	private Bitmap compLargeShadowBitmap;
	private Bitmap compLargeColorBitmap;
	private Bitmap compSmallShadowBitmap;
	private Bitmap compSmallColorBitmap;

	public static final int COMPLICATION_DIGITAL = 0;
	public static final int COMPLICATION_DATE = 1;
	public static final int COMPLICATION_WATCH = 2;
	public static final int COMPLICATION_PHONE = 3;
	public static final int COMPLICATION_WEATHER = 4;
	public static final int COMPLICATION_STEP = 5;
	public static final int COMPLICATION_WATCH_THIRD = 6;
	public static final int COMPLICATION_PHONE_THIRD = 7;
	public static final int COMPLICATION_DIGITAL_THIRD = 8;
	public static final int[] COMPLICATION_IDS = {COMPLICATION_DIGITAL,
			COMPLICATION_DATE, COMPLICATION_WATCH, COMPLICATION_PHONE,
			COMPLICATION_WEATHER, COMPLICATION_STEP};
	/**
	 * The setup loop puts the same Paint object for a complication into the range, short-text and
	 * long-text arrays. A color or text size set through one array therefore shows through the
	 * other two.
	 */
	private SparseArray<Paint> compRangePaintArray;
	private Paint compRangedValue1Paint;
	private Paint compRangedValue2Paint;
	private SparseArray<Paint> compShortTextPaintArray;
	private SparseArray<Paint> compLongTextPaintArray;
	/**
	 * Filled only by setupOptions, for the DATE, WATCH, PHONE, WEATHER and STEP slots. The DIGITAL
	 * slot has no entry, so get returns null for it, and Canvas.drawBitmap accepts a null paint.
	 */
	private SparseArray<Paint> compIconPaintArray;
	/**
	 * Per-slot geometry in pixels. scaleAllImages fills these maps as fixed fractions of the
	 * screen size.
	 */
	private SparseArray<Float> compXCenterArray;
	private SparseArray<Float> compYCenterArray;
	private SparseArray<Float> compWidthArray;
	private SparseArray<Float> compHeightArray;
	/**
	 * Maps each position i to COMPLICATION_IDS[i]. Because the ids equal their positions (0 to 5),
	 * every lookup through it returns its key.
	 */
	private SparseArray<Integer> compIdArray;

	/**
	 * Digit art in three layers per glyph. Keys 0 to 9 hold the digits and key 10 holds the colon.
	 * The back layer is the drop shadow, the color layer is tinted by the digit paints, and the
	 * top layer is a highlight drawn last.
	 */
	private SparseArray<Bitmap> numbersBackArray;
	private SparseArray<Bitmap> numbersColorArray;
	private SparseArray<Bitmap> numbersTopArray;
	private Bitmap pmShadowBitmap;
	private Bitmap pmColorBitmap;
	private Bitmap amShadowBitmap;
	private Bitmap amColorBitmap;
	private String dateString1;
	private String dateString2;
	private Bitmap stepCounterBitmap;
	private SharedPreferences sharedPrefs;
	private SharedPreferences.Editor prefEditor;
	private boolean isRound;
	/**
	 * Line count passed to DateFormatter; setDateStrings reads only the first entry of the result.
	 */
	private int dateLines = 1;
	/**
	 * Created on the main thread in SetupTask.onPostExecute, and only for non-widget use. start,
	 * updateSeconds and endWatchRefresh do nothing while it is null.
	 */
	private Handler mHandler;
	private Runnable refreshWatchRunnable;
	private boolean digitalMute;
	/**
	 * setTime sets it to the current time at each frame; setTimeZones or the receiver decides its
	 * zone.
	 */
	private Calendar analogCalendar;
	/**
	 * Set by onVisibilityChanged whichever argument it receives. Until then onDraw skips
	 * drawBackground, although the mask and output steps still run.
	 */
	private boolean isWatchfaceReady = false;

	private SimpleDateFormat dayOfWeekFormat;

	private DateFormat dateFormat;

	/**
	 * Calendar behind the digital time and the date formats. Its zone is chosen separately from
	 * analogCalendar, through its own preference id.
	 */
	private Calendar digitalCalendar;
	private Date date;
	private boolean digital_mLowBitAmbient;
	/**
	 * Interval in milliseconds for the interactive digital update, initialised from the constant
	 * below.
	 */
	private long digital_mInteractiveUpdateRateMs = DIGITAL_NORMAL_UPDATE_RATE_MS;
	private static final long DIGITAL_NORMAL_UPDATE_RATE_MS = 1000;

	static final String DIGITAL_COLON_STRING = ":";
	static final int DIGITAL_NORMAL_ALPHA = 255;
	static final int DIGITAL_MUTE_ALPHA = 255;

	// Constants
	private static final int MSG_UPDATE_TIME = 0;

	private final String SHARED_PREF_NAME = "MaterialShadow_Prefs";

	private boolean stepsRequested;
	private boolean isReceiverRegistered = false;

	/**
	 * Loaded from the assets in setupEverything before any text paint is created there.
	 */
	private Typeface NORMAL_TYPEFACE;

	/**
	 * Width of the drop-shadow margin on each digit bitmap, about 4% of the screen width.
	 * Neighbouring glyphs overlap by this amount so each shadow tucks under the next glyph. On a
	 * 300-px face it is about 12.1 px.
	 */
	private float shadowWidth;
	/**
	 * Last text whose paint size was fitted. Date and step text are refitted only when their text
	 * changes. resetEverything clears both caches so the next draw refits.
	 */
	private String tempDate = "";
	private String tempStep = "";

	/**
	 * Bounds used by getNewGlow, whose results lie in the range minGlow to maxGlow - 1, that is 1
	 * to 14.
	 */
	private int maxGlow = 15;
	private int minGlow = 1;
	private int defaultGlow = 10;
	private int minAlpha = 125;
	private int maxAlpha = 255;
	private Random random = new Random();

	// Keeps the calendars and formats in step with time zone changes
	final BroadcastReceiver digitalTimeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A calendar whose zone preference holds an explicit id keeps that zone. Only
			// calendars set to "default" follow the new system zone.
			if (sharedPrefs.getString("digitalTimeZoneSelectedId", "default").equals("default")) {
				digitalCalendar.setTimeZone(TimeZone.getDefault());
			}
			if (sharedPrefs.getString("analogTimeZoneSelectedId", "default").equals("default")) {
				analogCalendar.setTimeZone(TimeZone.getDefault());
			}
			// When the broadcast carries the new zone id, clear switches the Time object to that
			// zone before it is reset to now.
			if (intent.getStringExtra("time-zone") != null) {
				time.clear(intent.getStringExtra("time-zone"));
			}
			time.setToNow();
			// The formats are rebuilt so they use the updated digitalCalendar and the current
			// default locale.
			initFormats();
		}
	};

	/**
	 * Only stores its arguments; nothing can be drawn until createWatch or createWatchWidget has
	 * run setup. screenSize must be positive, because palletBitmap is created as a screenSize
	 * square.
	 */
	public DrawWatchFace(Context context, ImageView imageView,
			boolean isWidget, int screenSize) {
		this.context = context;
		this.imageView = imageView;
		this.isWidget = isWidget;
		this.screenSize = screenSize;
	}

	/**
	 * Creates the watch face synchronously and draws it once.
	 */
	public synchronized void createWatchWidget() {
		// The order matters. setupEverything creates the preferences and paints, scaleAllImages
		// sets the screen size that strokes and gradients scale by, and setPaintTextSizes needs
		// screenWidth.
		setupEverything();
		scaleAllImages();
		setPaintTextSizes();
		// Marks the face ready and builds the date formats. In widget mode it does not register
		// the time-zone receiver.
		onVisibilityChanged(true);
		// Starts the refresh service only while the stored phone battery still equals its default
		// "100%".
		if (sharedPrefs.getString("phoneBattery", "100%").equals("100%")) {
			Utils.refreshServiceAction(context, "Start");
		}

		// Pairs with the false value that setupEverything writes at its start, so the preference
		// is true only after a full setup.
		prefEditor.putBoolean("drawWatchfaceSetup", true).commit();

		onDraw();
	}

	/**
	 * Creates the watch face in a background task.
	 */
	public synchronized void createWatch() {
		// Runs the same setup on the thread pool. SetupTask.onPostExecute then draws and, outside
		// widget mode, starts the repeating draw loop. The synchronized keyword guards only the
		// submission, not the background work.
		new SetupTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Posts the delayed runnable that draws and updates the watchface. Screens of width 300 use a longer delay.
	 */
	public void start() {
		// Posts the runnable that draws and then calls start again, which makes a self-sustaining
		// loop. Not counting draw time, that is about 12.5 frames per second on a 300-px screen
		// and 50 on any other size.
		if (mHandler != null) {
			if (screenWidth == 300) {
				mHandler.postDelayed(refreshWatchRunnable, 80);
			} else {
				mHandler.postDelayed(refreshWatchRunnable, 20);
			}
		}
	}

	/**
	 * Sets up all the resources needed for the watchface at runtime. This method <b>should</b> be called only once at any given instance of
	 * the watchface in order to increase performance. This METHOD SHOULD NOT BE CALLED IN PAINTING OPERATIONS.
	 */
	private void setupEverything() {
		Resources resources = context.getResources();
		// Private preferences shared by every method; almost every draw decision reads them on
		// each frame.
		sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		prefEditor = sharedPrefs.edit();

		pelteraData = new PelteraData(context, "data", "DATA_KEY_PLACEHOLDER");

		// Generate bitmaps and Paint objects

		prefEditor.putBoolean("drawWatchfaceSetup", false).commit();

		// Created here so the time-zone receiver can reset it.
		time = new Time();

		// Must load before the createTextPaint calls below, which all use this typeface.
		NORMAL_TYPEFACE = Typeface.createFromAsset(
				context.getAssets(), "fonts/GOTHIC_0.TTF");

		// Every frame is drawn into this bitmap. ARGB_8888 keeps the alpha channel that the DST_IN
		// mask writes, so the corners can become transparent.
		palletBitmap = Bitmap.createBitmap(screenSize, screenSize, Bitmap.Config.ARGB_8888);

		canvas = new Canvas(palletBitmap);

		backgroundBitmapPaint = new Paint();
		backgroundBitmapPaint.setColor(Color.WHITE);
		backgroundBitmapPaint.setFilterBitmap(true);
		backgroundColorTintPaint = new Paint();

		backgroundColorTintPaint.setColor(
				context.getResources().getColor(R.color.white));
		backgroundColorTintPaint.setAntiAlias(true);
		backgroundColorTintPaint.setStyle(Paint.Style.FILL);
		backgroundColorTintPaint.setTextAlign(Paint.Align.CENTER);

		background2ColorTintPaint = new Paint();

		background2ColorTintPaint.setColor(
				context.getResources().getColor(R.color.white));
		background2ColorTintPaint.setAntiAlias(true);
		background2ColorTintPaint.setStyle(Paint.Style.FILL);
		background2ColorTintPaint.setTextAlign(Paint.Align.CENTER);

		ambientColorTintPaint = new Paint();
		ambientColorTintPaint.setColor(
				context.getResources().getColor(R.color.white));
		ambientColorTintPaint.setAlpha(255);
		ambientColorTintPaint.setAntiAlias(true);
		ambientColorTintPaint.setStyle(Paint.Style.STROKE);
		// Stroke sizes are in 300-px units; a value of 3 becomes 6 px on a 600-px face.
		setStrokeThickness(ambientColorTintPaint, 3);
		ambientColorTintPaint.setTextAlign(Paint.Align.CENTER);

		ambientCircleCenterPaint = new Paint();
		ambientCircleCenterPaint.setColor(
				context.getResources().getColor(R.color.white));
		ambientCircleCenterPaint.setAlpha(255);
		ambientCircleCenterPaint.setAntiAlias(true);
		ambientCircleCenterPaint.setStyle(Paint.Style.STROKE);
		setStrokeThickness(ambientCircleCenterPaint, 3);
		ambientCircleCenterPaint.setTextAlign(Paint.Align.CENTER);

		tickPaint = new Paint();
		tickPaint.setColor(
				context.getResources().getColor(R.color.white));
		setStrokeThickness(tickPaint, 2);
		tickPaint.setAntiAlias(true);
		tickPaint.setStyle(Paint.Style.STROKE);

		// Created before setAmbientScreenColors and setTimeZones, which set the zones of the two
		// calendars.
		analogCalendar = Calendar.getInstance();

		digital_mAmString = "AM";
		digital_mPmString = "PM";

		backgroundPaint = new Paint();
		backgroundPaint.setColor(resources.getColor(R.color.black));

		backgroundPaint.setAntiAlias(true);
		backgroundPaint.setFilterBitmap(true);

		datePaint = createTextPaint(resources.getColor(R.color.white), NORMAL_TYPEFACE);
		datePaint.setTextAlign(Paint.Align.CENTER);

		date2Paint = createTextPaint(resources.getColor(R.color.white), NORMAL_TYPEFACE);
		date2Paint.setTextAlign(Paint.Align.CENTER);

		digitalHourPaint = new Paint();
		digitalHourPaint.setTextAlign(Paint.Align.CENTER);
		digitalHourPaint.setFilterBitmap(true);

		digitalHourGlowPaint = new Paint();
		digitalHourGlowPaint.setColor(resources.getColor(R.color.white));
		digitalHourGlowPaint.setFilterBitmap(true);
		// An OUTER blur draws only the halo outside a shape, so this paint adds a glow without
		// covering the glyph underneath.
		setPaintGlow(digitalHourGlowPaint, defaultGlow);

		digitalMinutePaint = new Paint();
		digitalMinutePaint.setTextAlign(Paint.Align.CENTER);
		digitalMinutePaint.setFilterBitmap(true);

		digitalMinuteGlowPaint = new Paint();
		digitalMinuteGlowPaint.setColor(resources.getColor(R.color.white));
		digitalMinuteGlowPaint.setFilterBitmap(true);
		setPaintGlow(digitalMinuteGlowPaint, defaultGlow);

		digitalSecondsPaint = createTextPaint(resources.getColor(R.color.white), NORMAL_TYPEFACE);
		digitalSecondsPaint.setTextAlign(Paint.Align.CENTER);

		digitalAmPmPaint = createTextPaint(resources.getColor(R.color.white), NORMAL_TYPEFACE);
		digitalAmPmPaint.setTextAlign(Paint.Align.CENTER);

		watchBatteryTextPaint = createTextPaint(resources.getColor(R.color.white));
		watchBatteryTextPaint.setColor(resources.getColor(R.color.white));
		watchBatteryTextPaint.setTextAlign(Paint.Align.CENTER);

		watchBitmapPaint = new Paint();
		watchBitmapPaint.setColor(resources.getColor(R.color.white));
		watchBitmapPaint.setFilterBitmap(true);
		watchBitmapPaint.setTextAlign(Paint.Align.CENTER);
		// SRC_ATOP with white makes every opaque pixel of an icon white while keeping its alpha.
		// This one filter object is shared by the watch, digital, phone and weather bitmap paints
		// until setupOptions or setColor replaces it.
		PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(resources.getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
		watchBitmapPaint.setColorFilter(colorFilter);

		digitalBitmapPaint = new Paint();
		digitalBitmapPaint.setColor(resources.getColor(R.color.white));
		digitalBitmapPaint.setFilterBitmap(true);
		digitalBitmapPaint.setTextAlign(Paint.Align.CENTER);
		digitalBitmapPaint.setColorFilter(colorFilter);

		stepTextPaint = createTextPaint(resources.getColor(R.color.white));
		stepTextPaint.setTextAlign(Paint.Align.CENTER);

		phoneBatteryTextPaint = createTextPaint(resources.getColor(R.color.white));
		phoneBatteryTextPaint.setColor(resources.getColor(R.color.white));
		phoneBatteryTextPaint.setTextAlign(Paint.Align.CENTER);

		phoneBitmapPaint = new Paint();
		phoneBitmapPaint.setColor(resources.getColor(R.color.white));
		phoneBitmapPaint.setFilterBitmap(true);
		phoneBitmapPaint.setTextAlign(Paint.Align.CENTER);
		phoneBitmapPaint.setColorFilter(colorFilter);

		weatherTextPaint = createTextPaint(resources.getColor(R.color.white));
		weatherTextPaint.setTextAlign(Paint.Align.CENTER);

		weatherBitmapPaint = new Paint();
		weatherBitmapPaint.setColor(resources.getColor(R.color.white));
		weatherBitmapPaint.setFilterBitmap(true);
		weatherBitmapPaint.setTextAlign(Paint.Align.CENTER);
		weatherBitmapPaint.setColorFilter(colorFilter);

		clockHandBitmapPaint = new Paint();
		clockHandBitmapPaint.setColor(resources.getColor(R.color.white));
		clockHandBitmapPaint.setFilterBitmap(true);

		clockHandTintBitmapPaint = new Paint();
		clockHandTintBitmapPaint.setColor(resources.getColor(R.color.white));
		clockHandTintBitmapPaint.setFilterBitmap(true);

		colorSecondsTintBitmapPaint = new Paint();
		colorSecondsTintBitmapPaint.setColor(resources.getColor(R.color.white));
		colorSecondsTintBitmapPaint.setFilterBitmap(true);

		secondsOutterTintBitmapPaint = new Paint();
		secondsOutterTintBitmapPaint.setColor(resources.getColor(R.color.white));
		secondsOutterTintBitmapPaint.setFilterBitmap(true);
		secondsOutterTintBitmapPaint.setStyle(Paint.Style.STROKE);
		setStrokeThickness(secondsOutterTintBitmapPaint, 17);
		// This blur radius is in raw pixels and is not scaled by screenSize, unlike the stroke
		// width set above it.
		secondsOutterTintBitmapPaint.setMaskFilter(new BlurMaskFilter(3, BlurMaskFilter.Blur.NORMAL));

		colorHighlightTintBitmapPaint = new Paint();
		colorHighlightTintBitmapPaint.setColor(resources.getColor(R.color.white));
		colorHighlightTintBitmapPaint.setAntiAlias(true);
		colorHighlightTintBitmapPaint.setFilterBitmap(true);

		colorHighlightGlowBitmapPaint = new Paint();
		colorHighlightGlowBitmapPaint.setColor(resources.getColor(R.color.white));
		colorHighlightGlowBitmapPaint.setFilterBitmap(true);
		setPaintGlow(colorHighlightGlowBitmapPaint, defaultGlow);

		colorHighlight1TintBitmapPaint = new Paint();
		colorHighlight1TintBitmapPaint.setColor(resources.getColor(R.color.white));
		colorHighlight1TintBitmapPaint.setAntiAlias(true);
		colorHighlight1TintBitmapPaint.setFilterBitmap(true);

		colorHighlight1GlowBitmapPaint = new Paint();
		colorHighlight1GlowBitmapPaint.setColor(resources.getColor(R.color.white));
		colorHighlight1GlowBitmapPaint.setFilterBitmap(true);
		setPaintGlow(colorHighlight1GlowBitmapPaint, defaultGlow);

		colorHighlight2TintBitmapPaint = new Paint();
		colorHighlight2TintBitmapPaint.setColor(
				resources.getColor(R.color.white));
		colorHighlight2TintBitmapPaint.setAntiAlias(true);
		colorHighlight2TintBitmapPaint.setFilterBitmap(true);

		stepBitmapPaint = new Paint();
		stepBitmapPaint.setColor(resources.getColor(R.color.white));
		stepBitmapPaint.setAntiAlias(true);
		stepBitmapPaint.setFilterBitmap(true);
		setStrokeThickness(stepBitmapPaint, 8);
		stepBitmapPaint.setStyle(Paint.Style.STROKE);

		colorLed1TintBitmapPaint = new Paint();
		colorLed1TintBitmapPaint.setColor(resources.getColor(R.color.white));
		colorLed1TintBitmapPaint.setAntiAlias(true);
		colorLed1TintBitmapPaint.setFilterBitmap(true);
		setStrokeThickness(colorLed1TintBitmapPaint, 7);
		colorLed1TintBitmapPaint.setStyle(Paint.Style.STROKE);

		colorLed2TintBitmapPaint = new Paint();
		colorLed2TintBitmapPaint.setColor(resources.getColor(R.color.white));
		colorLed2TintBitmapPaint.setAntiAlias(true);
		colorLed2TintBitmapPaint.setFilterBitmap(true);
		setStrokeThickness(colorLed2TintBitmapPaint, 7);
		colorLed2TintBitmapPaint.setStyle(Paint.Style.STROKE);

		colorLed3TintBitmapPaint = new Paint();
		colorLed3TintBitmapPaint.setColor(resources.getColor(R.color.white));
		colorLed3TintBitmapPaint.setAntiAlias(true);
		colorLed3TintBitmapPaint.setFilterBitmap(true);
		setStrokeThickness(colorLed3TintBitmapPaint, 7);
		colorLed3TintBitmapPaint.setStyle(Paint.Style.STROKE);

		colorLed4TintBitmapPaint = new Paint();
		colorLed4TintBitmapPaint.setColor(resources.getColor(R.color.white));
		colorLed4TintBitmapPaint.setAntiAlias(true);
		colorLed4TintBitmapPaint.setFilterBitmap(true);
		setStrokeThickness(colorLed4TintBitmapPaint, 7);
		colorLed4TintBitmapPaint.setStyle(Paint.Style.STROKE);

		colorLed5TintBitmapPaint = new Paint();
		colorLed5TintBitmapPaint.setColor(resources.getColor(R.color.white));
		colorLed5TintBitmapPaint.setAntiAlias(true);
		colorLed5TintBitmapPaint.setFilterBitmap(true);
		setStrokeThickness(colorLed5TintBitmapPaint, 7);
		colorLed5TintBitmapPaint.setStyle(Paint.Style.STROKE);

		colorLed6TintBitmapPaint = new Paint();
		colorLed6TintBitmapPaint.setColor(resources.getColor(R.color.white));
		colorLed6TintBitmapPaint.setAntiAlias(true);
		colorLed6TintBitmapPaint.setFilterBitmap(true);
		setStrokeThickness(colorLed6TintBitmapPaint, 7);
		colorLed6TintBitmapPaint.setStyle(Paint.Style.STROKE);

		dateColorFilter = new Paint();
		dateColorFilter.setColor(resources.getColor(R.color.white));
		dateColorFilter.setAntiAlias(true);
		dateColorFilter.setFilterBitmap(true);
		dateColorFilter.setStyle(Paint.Style.FILL);

		watchColorFilter = new Paint();
		watchColorFilter.setColor(resources.getColor(R.color.white));
		watchColorFilter.setAntiAlias(true);
		watchColorFilter.setStyle(Paint.Style.FILL);
		watchColorFilter.setFilterBitmap(true);

		phoneColorFilter = new Paint();
		phoneColorFilter.setColor(resources.getColor(R.color.white));
		phoneColorFilter.setAntiAlias(true);
		phoneColorFilter.setStyle(Paint.Style.FILL);
		phoneColorFilter.setFilterBitmap(true);

		weatherColorFilter = new Paint();
		weatherColorFilter.setColor(resources.getColor(R.color.white));
		weatherColorFilter.setAntiAlias(true);
		weatherColorFilter.setStyle(Paint.Style.FILL);
		weatherColorFilter.setFilterBitmap(true);

		stepColorFilter = new Paint();
		stepColorFilter.setColor(resources.getColor(R.color.white));
		stepColorFilter.setAntiAlias(true);
		stepColorFilter.setStyle(Paint.Style.FILL);
		stepColorFilter.setFilterBitmap(true);

		batteryPercentPaint = new Paint();
		batteryPercentPaint.setColor(resources.getColor(R.color.white));
		batteryPercentPaint.setStyle(Paint.Style.STROKE);
		batteryPercentPaint.setFilterBitmap(true);
		setStrokeThickness(batteryPercentPaint, 7);
		// A dash of 2 and a gap of 3, in 300-px units, scaled the same way as the stroke width.
		setDashedStroke(batteryPercentPaint, 2, 3);

		dateBitmapPaint = new Paint();
		dateBitmapPaint.setStyle(Paint.Style.FILL);
		dateBitmapPaint.setColor(resources.getColor(R.color.white));
		dateBitmapPaint.setFilterBitmap(true);

		canvasMaskPaint = new Paint();
		canvasMaskPaint.setColor(Color.BLACK);
		canvasMaskPaint.setFilterBitmap(true);
		// DST_IN keeps the existing pixels only where the mask is opaque and scales their alpha by
		// the mask's alpha. Drawing the mask last in onDraw therefore cuts the whole face to the
		// mask shape.
		canvasMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

		shortcutPaint = new Paint();
		shortcutPaint.setFilterBitmap(true);

		snowPaint = new Paint();
		snowPaint.setFilterBitmap(true);

		shortcutBWPaint = new Paint();
		shortcutBWPaint.setFilterBitmap(true);

		// A saturation of 0 makes images grayscale. drawThirdPartyComp uses shortcutBWPaint for
		// small images in ambient outline mode or in always-on grayscale mode.
		ColorMatrix matrix = new ColorMatrix();
		matrix.setSaturation(0);
		ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
		shortcutBWPaint.setColorFilter(filter);

		mHandCenterPaintBitmap = new Paint();
		mHandCenterPaintBitmap.setTextAlign(Paint.Align.CENTER);
		mHandCenterPaintBitmap.setFilterBitmap(true);

		// Ranged values are drawn as two arcs: this grey paint draws the full track, and the
		// second paint draws the progress. SECONDS_COLOR recolors the progress arc.
		compRangedValue1Paint = createTextPaint(resources.getColor(R.color.mediumgrey));
		compRangedValue1Paint.setStyle(Paint.Style.STROKE);
		compRangedValue1Paint.setStrokeCap(Paint.Cap.ROUND);
		compRangedValue1Paint.setAntiAlias(true);
		setStrokeThickness(compRangedValue1Paint, 4);

		compRangedValue2Paint = createTextPaint(resources.getColor(R.color.white));
		compRangedValue2Paint.setStyle(Paint.Style.STROKE);
		compRangedValue2Paint.setStrokeCap(Paint.Cap.ROUND);
		compRangedValue2Paint.setAntiAlias(true);
		setStrokeThickness(compRangedValue2Paint, 4);

		// Each map is sized for the six complication ids.
		compLongTextPaintArray = new SparseArray<>(COMPLICATION_IDS.length);
		compRangePaintArray = new SparseArray<>(COMPLICATION_IDS.length);
		compShortTextPaintArray = new SparseArray<>(COMPLICATION_IDS.length);
		compIconPaintArray = new SparseArray<>(COMPLICATION_IDS.length);
		compIdArray = new SparseArray<>(COMPLICATION_IDS.length);

		// Set the sparsearray for complication
		for (int i = 0; i < COMPLICATION_IDS.length; i++) {
			// Positions and ids coincide here, so this map is the identity from 0 to 5.
			compIdArray.put(i, COMPLICATION_IDS[i]);
		}

		// Add TextPaints for each complication
		for (int i = 0; i < COMPLICATION_IDS.length; i++) {
			// One Paint per complication is stored in all three arrays, so their colors and sizes
			// always change together.
			Paint paint = createTextPaint(getResources().getColor(R.color.white), NORMAL_TYPEFACE);
			paint.setTextAlign(Paint.Align.CENTER);
			compRangePaintArray.put(compIdArray.get(i), paint);
			compShortTextPaintArray.put(compIdArray.get(i), paint);
			compLongTextPaintArray.put(compIdArray.get(i), paint);
		}

		// Set color options
		setThemeColors();

		// Must exist before onVisibilityChanged calls initFormats, which binds the date formats to
		// this calendar.
		digitalCalendar = Calendar.getInstance();
		date = new Date();

		// Last stored weather condition, or -1 when none has been saved.
		weatherCondition = pelteraData.getInt("weatherCondition", -1);
		// setWeather, which runs later inside scaleAllImages, overwrites this text through
		// setTemp.
		currentTemp = "13°";
	}

	private Resources getResources() {
		return context.getResources();
	}

	/**
	 * Raises each RGB channel by the given fraction of itself, capped at 255, and keeps the alpha.
	 * For example, red 100 with fraction 0.2 becomes 120. Because the change is proportional, a
	 * channel at 0 stays 0.
	 */
	public int lighten(int color, double fraction) {
		int red = Color.red(color);
		int green = Color.green(color);
		int blue = Color.blue(color);
		red = lightenColor(red, fraction);
		green = lightenColor(green, fraction);
		blue = lightenColor(blue, fraction);
		int alpha = Color.alpha(color);

		return Color.argb(alpha, red, green, blue);
	}

	/**
	 * Lowers each RGB channel by the given fraction of itself, floored at 0, and keeps the alpha.
	 * With fraction 0.25 a channel of 200 becomes 150, and any fraction of 1 or more gives black.
	 */
	public int darken(int color, double fraction) {

		int red = Color.red(color);
		int green = Color.green(color);
		int blue = Color.blue(color);
		red = darkenColor(red, fraction);
		green = darkenColor(green, fraction);
		blue = darkenColor(blue, fraction);
		int alpha = Color.alpha(color);

		return Color.argb(alpha, red, green, blue);
	}

	/**
	 * Per-channel helper for darken. The result is clamped at 0 and truncated toward zero by the
	 * cast.
	 */
	private int darkenColor(int color, double fraction) {
		return (int) Math.max(color - (color * fraction), 0);
	}

	private int lightenColor(int color, double fraction) {
		return (int) Math.min(color + (color * fraction), 255);
	}

	/**
	 * The size is in 300-px units. On a 450-px face, a size of 4 becomes a 6-px stroke.
	 */
	private void setStrokeThickness(Paint p, float size) {
		p.setStrokeWidth(screenSize / 300f * size);
	}

	private void setDashedStroke(Paint p, float first, float second) {
		// Both the dash and the gap lengths scale with the screen the same way the stroke width
		// does.
		float[] intervals = new float[]{screenSize / 300f * first, screenSize / 300f * second};
		p.setPathEffect(new DashPathEffect(intervals, 0));
	}

	/**
	 * A NORMAL blur softens the shape both inside and outside its edge. A size of zero or less
	 * removes any mask filter.
	 */
	private void setPaintBlur(Paint p, float size) {
		if (size > 0) {
			p.setMaskFilter(new BlurMaskFilter(screenSize / 300f * size, BlurMaskFilter.Blur.NORMAL));
		} else {
			p.setMaskFilter(null);
		}
	}

	/**
	 * An OUTER blur paints only the halo around the shape. A size of 0 clears the mask filter,
	 * which setGlowPaints uses to turn the glow off.
	 */
	private void setPaintGlow(Paint p, float size) {
		if (size > 0) {
			p.setMaskFilter(new BlurMaskFilter(screenSize / 300f * size, BlurMaskFilter.Blur.OUTER));
		} else {
			p.setMaskFilter(null);
		}
	}

	/**
	 * Builds a RadialGradient from color2 at the center to color at the given radius, mirrored
	 * beyond it. setupOptions passes background1 as the center color, background2 as the edge
	 * color, and 0.6 of the width as the radius. While the shader is set, it replaces the flat
	 * color.
	 */
	private void setBackgroundGradient(Paint p, float width, float height, int size, int color, int color2) {
		p.setColor(color);
		p.setShader(
				new RadialGradient(width / 2, height / 2, size,
						color2, color, Shader.TileMode.MIRROR));
	}

	/**
	 * Takes the first gradientQty colors from the array (2 by default) as evenly spaced stops
	 * along the line from (x, y) to (x2, y2), mirrored outside that line. The preference value
	 * must be at least 2, which LinearGradient requires, and no larger than the array. Does
	 * nothing when active is false.
	 */
	private void setTextGradient(Paint p, float x, float y, float x2, float y2, int[] color, boolean active) {
		if (active) {
			int color_qty = sharedPrefs.getInt("gradientQty", 2);
			int[] gradient_colors = new int[color_qty];
			for (int i = 0; i < color_qty; i++) {
				gradient_colors[i] = color[i];
			}
			p.setShader(new LinearGradient(x, y, x2, y2, gradient_colors, null, Shader.TileMode.MIRROR));
		}
	}

	/**
	 * Resets the gradient for hour text when used.
	 */
	public void resetDigitalGradient() {
		// A gradient is applied when the glow2 switch is on, unless the face is in always-ambient
		// outline mode.
		if (sharedPrefs.getBoolean("isGlow2Switch", true)
				&& (sharedPrefs.getInt("screenMode", OUTLINE_MODE) != OUTLINE_MODE || !sharedPrefs
				.getBoolean("isAlwaysAmbient", false))) {
			// The gradient runs vertically across the hour digits. It ends 0.38 text sizes below
			// the digital center and starts 0.75 text sizes above that end. With a center of 150
			// and a text size of 40, it runs from 135.2 to 165.2.
			setTextGradient(
					digitalHourPaint,
					0,
					compYCenterArray.get(COMPLICATION_DIGITAL)
							+ digitalHourPaint.getTextSize()
							* 0.38f
							- digitalHourPaint.getTextSize()
							* 0.75f,
					0,
					compYCenterArray.get(COMPLICATION_DIGITAL)
							+ digitalHourPaint.getTextSize()
							* 0.38f,
					new int[]{led1Color, led2Color,
							led3Color, led4Color,
							led5Color, led6Color}, true);
		} else {
			// In always-ambient outline mode the first LED stop takes the ambient color. In either
			// case the hour paint then loses its shader.
			if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == OUTLINE_MODE
					&& sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
				setupOptions(LED1_COLOR, sharedPrefs.getInt("ambientColorPicker",
						context.getResources().getColor(R.color.white)));
			} else {
				setupOptions(LED1_COLOR, led1Color);
			}
			digitalHourPaint.setShader(null);
		}
	}

	/**
	 * Both offsets equal size, so the shadow falls down and to the right by the same amount. With
	 * blur 1 and size 1 on a 300-px face, the blur radius is 1 px and the offset is 1 px.
	 */
	private void setShadowLayer(Paint p, float blur, float size, int color) {
		if (blur > 0) {
			p.setShadowLayer(screenSize / 300f * blur, screenSize / 300f * size, screenSize / 300f * size, color);
		} else {
			p.clearShadowLayer();
		}
	}

	/**
	 * Only loads the user-picked colors, with resource defaults. Nothing reaches a paint until
	 * setupOptions is called with these fields.
	 */
	private void setThemeColors() {
		background1Color = sharedPrefs.getInt("background1ColorPicker",
				getResources().getColor(R.color.background1));
		background2Color = sharedPrefs.getInt("background2ColorPicker",
				getResources().getColor(R.color.background2));
		highlightColor = sharedPrefs.getInt("highlightColorPicker",
				getResources().getColor(R.color.highlight));
		highlight1Color = sharedPrefs.getInt("highlight1ColorPicker",
				getResources().getColor(R.color.highlight1));
		glowColor = sharedPrefs.getInt("glowColorPicker",
				getResources().getColor(R.color.glow));
		glow1Color = sharedPrefs.getInt("glow1ColorPicker",
				getResources().getColor(R.color.glow1));
		glow2Color = sharedPrefs.getInt("glow2ColorPicker",
				getResources().getColor(R.color.glow2));
		secondsColor = sharedPrefs.getInt("secondsColorPicker",
				getResources().getColor(R.color.seconds));
		minutesColor = sharedPrefs.getInt("minutesColorPicker",
				getResources().getColor(R.color.minutes));
		hoursColor = sharedPrefs.getInt("hoursColorPicker",
				getResources().getColor(R.color.hours));
		text1Color = sharedPrefs.getInt("text1ColorPicker",
				getResources().getColor(R.color.text1));
		text2Color = sharedPrefs.getInt("text2ColorPicker",
				getResources().getColor(R.color.text2));
		ambientColor = sharedPrefs.getInt("ambientColorPicker",
				getResources().getColor(R.color.ambient));
	}

	/**
	 * Compares option with == and applies color to that option's group of paints; unknown options
	 * are ignored. Most groups tint bitmaps with MULTIPLY, which multiplies each pixel by the
	 * color, so white art takes the color exactly and darker art comes out darker. AMBIENT_COLOR
	 * uses SRC_ATOP instead, to flatten its bitmaps to one color.
	 */
	public void setupOptions(int option, int color) {

		if (option == BACKGROUND1_COLOR) {
			// Both background cases rebuild the same gradient, so changing one color keeps the
			// other's stored value. The radius depends on screenWidth, so scaleAllImages must have
			// run first.
			background1Color = color;
			setBackgroundGradient(
					backgroundColorTintPaint,
					screenWidth,
					screenHeight,
					(int) (screenWidth * .6f),
					background2Color,
					background1Color);
		} else if (option == BACKGROUND2_COLOR) {
			background2Color = color;
			setBackgroundGradient(
					backgroundColorTintPaint,
					screenWidth,
					screenHeight,
					(int) (screenWidth * .6f),
					background2Color,
					background1Color);
		} else if (option == NUMBER_COLOR) {
			// Tints the date icon paint. A later GLOW_COLOR call replaces this filter, because it
			// sets dateBitmapPaint too.
			PorterDuffColorFilter colorFilter =
					new PorterDuffColorFilter(
							color, PorterDuff.Mode.MULTIPLY);
			dateBitmapPaint.setColorFilter(colorFilter);
		} else if (option == WALLPAPER_TINT_COLOR) {
			// Only the tint copy of the hand paint gets this filter; clockHandBitmapPaint is
			// handled by AMBIENT_COLOR and resetHandsFilter.
			PorterDuffColorFilter colorFilter =
					new PorterDuffColorFilter(
							color, PorterDuff.Mode.MULTIPLY);
			clockHandTintBitmapPaint.setColorFilter(colorFilter);
		} else if (option == SECONDS_COLOR) {
			// The seconds color also drives the progress arc of ranged values and the AM/PM and
			// seconds text paints.
			PorterDuffColorFilter colorFilter =
					new PorterDuffColorFilter(
							color, PorterDuff.Mode.MULTIPLY);
			colorSecondsTintBitmapPaint.setColorFilter(colorFilter);
			compRangedValue2Paint.setColor(color);
			digitalSecondsPaint.setColor(color);
			digitalAmPmPaint.setColor(color);
		} else if (option == MINUTES_COLOR) {
			// The glow paint takes the flat color, while the digit paint multiplies the color into
			// its bitmaps.
			digitalMinuteGlowPaint.setColor(color);
			PorterDuffColorFilter colorFilter =
					new PorterDuffColorFilter(
							color, PorterDuff.Mode.MULTIPLY);
			digitalMinutePaint.setColorFilter(colorFilter);
		} else if (option == HOURS_COLOR) {
			// Same split as the minutes: a flat color for the glow and a MULTIPLY tint for the
			// digit bitmaps.
			digitalHourGlowPaint.setColor(color);
			PorterDuffColorFilter colorFilter =
					new PorterDuffColorFilter(
							color, PorterDuff.Mode.MULTIPLY);
			digitalHourPaint.setColorFilter(colorFilter);
		} else if (option == HIGHLIGHT_COLOR) {
			// The glow radius is reset to the default before recoloring, which clears any radius
			// changed elsewhere.
			setPaintGlow(colorHighlightGlowBitmapPaint, defaultGlow);
			colorHighlightGlowBitmapPaint.setColor(color);
			PorterDuffColorFilter colorFilter =
					new PorterDuffColorFilter(
							color, PorterDuff.Mode.MULTIPLY);
			colorHighlightTintBitmapPaint.setColorFilter(colorFilter);
		} else if (option == HIGHLIGHT1_COLOR) {
			setPaintGlow(colorHighlight1GlowBitmapPaint, defaultGlow);
			colorHighlight1GlowBitmapPaint.setColor(color);
			PorterDuffColorFilter colorFilter =
					new PorterDuffColorFilter(
							color, PorterDuff.Mode.MULTIPLY);
			colorHighlight1TintBitmapPaint.setColorFilter(colorFilter);
		} else if (option == HIGHLIGHT2_COLOR) {
			PorterDuffColorFilter colorFilter =
					new PorterDuffColorFilter(
							color, PorterDuff.Mode.MULTIPLY);
			colorHighlight2TintBitmapPaint.setColorFilter(colorFilter);
		} else if (option == LED1_COLOR) {
			// The LED keys only record colors; resetDigitalGradient turns them into the hour
			// gradient.
			led1Color = color;
		} else if (option == LED2_COLOR) {
			led2Color = color;
		} else if (option == LED3_COLOR) {
			led3Color = color;
		} else if (option == LED4_COLOR) {
			led4Color = color;
		} else if (option == LED5_COLOR) {
			led5Color = color;
		} else if (option == LED6_COLOR) {
			led6Color = color;
		} else if (option == GLOW_COLOR) {
			// GLOW_COLOR, GLOW1_COLOR and GLOW2_COLOR tint the date, watch-battery and
			// phone-battery groups. Each one colors the text, adds a 1-unit black text shadow, and
			// registers the group's bitmap paint as that slot's icon paint.
			PorterDuffColorFilter colorFilter =
					new PorterDuffColorFilter(
							color, PorterDuff.Mode.MULTIPLY);
			dateColorFilter.setColorFilter(colorFilter);
			datePaint.setColor(color);
			setShadowLayer(datePaint, 1, 1, getResources().getColor(R.color.black));
			dateBitmapPaint.setColorFilter(colorFilter);
			// The three arrays hold one shared Paint per slot, so these three calls set the same
			// object.
			compLongTextPaintArray.get(COMPLICATION_DATE).setColor(color);
			compShortTextPaintArray.get(COMPLICATION_DATE).setColor(color);
			compRangePaintArray.get(COMPLICATION_DATE).setColor(color);
			compIconPaintArray.put(COMPLICATION_DATE, dateBitmapPaint);
		} else if (option == GLOW1_COLOR) {
			// Sets the watch group. A later AMBIENT_COLOR call overwrites watchColorFilter, so the
			// order of calls decides which filter wins.
			PorterDuffColorFilter colorFilter =
					new PorterDuffColorFilter(
							color, PorterDuff.Mode.MULTIPLY);
			watchColorFilter.setColorFilter(colorFilter);
			watchBatteryTextPaint.setColor(color);
			setShadowLayer(watchBatteryTextPaint, 1, 1, getResources().getColor(R.color.black));
			watchBitmapPaint.setColorFilter(colorFilter);
			compLongTextPaintArray.get(COMPLICATION_WATCH).setColor(color);
			compShortTextPaintArray.get(COMPLICATION_WATCH).setColor(color);
			compRangePaintArray.get(COMPLICATION_WATCH).setColor(color);
			compIconPaintArray.put(COMPLICATION_WATCH, watchBitmapPaint);
		} else if (option == GLOW2_COLOR) {
			PorterDuffColorFilter colorFilter =
					new PorterDuffColorFilter(
							color, PorterDuff.Mode.MULTIPLY);
			phoneColorFilter.setColorFilter(colorFilter);
			phoneBatteryTextPaint.setColor(color);
			setShadowLayer(phoneBatteryTextPaint, 1, 1, getResources().getColor(R.color.black));
			phoneBitmapPaint.setColorFilter(colorFilter);
			compLongTextPaintArray.get(COMPLICATION_PHONE).setColor(color);
			compShortTextPaintArray.get(COMPLICATION_PHONE).setColor(color);
			compRangePaintArray.get(COMPLICATION_PHONE).setColor(color);
			compIconPaintArray.put(COMPLICATION_PHONE, phoneBitmapPaint);
		} else if (option == TEXT_COLOR) {
		} else if (option == TEXT1_COLOR) {
			// TEXT1_COLOR colors the weather group and TEXT2_COLOR colors the step group, in the
			// same way the glow keys color theirs.
			PorterDuffColorFilter colorFilter =
					new PorterDuffColorFilter(
							color, PorterDuff.Mode.MULTIPLY);
			weatherColorFilter.setColorFilter(colorFilter);
			weatherTextPaint.setColor(color);
			setShadowLayer(weatherTextPaint, 1, 1, getResources().getColor(R.color.black));
			weatherBitmapPaint.setColorFilter(colorFilter);
			compLongTextPaintArray.get(COMPLICATION_WEATHER).setColor(color);
			compShortTextPaintArray.get(COMPLICATION_WEATHER).setColor(color);
			compRangePaintArray.get(COMPLICATION_WEATHER).setColor(color);
			compIconPaintArray.put(COMPLICATION_WEATHER, weatherBitmapPaint);
		} else if (option == TEXT2_COLOR) {
			// Step text and icon share this color. Unlike the other groups, the step icon paint is
			// a stroke paint.
			PorterDuffColorFilter colorFilter =
					new PorterDuffColorFilter(
							color, PorterDuff.Mode.MULTIPLY);
			stepColorFilter.setColorFilter(colorFilter);
			stepTextPaint.setColor(color);
			setShadowLayer(stepTextPaint, 1, 1, getResources().getColor(R.color.black));
			stepBitmapPaint.setColorFilter(colorFilter);
			compLongTextPaintArray.get(COMPLICATION_STEP).setColor(color);
			compShortTextPaintArray.get(COMPLICATION_STEP).setColor(color);
			compRangePaintArray.get(COMPLICATION_STEP).setColor(color);
			compIconPaintArray.put(COMPLICATION_STEP, stepBitmapPaint);
		} else if (option == AMBIENT_COLOR) {
			// Flattens the ambient outline and the watch and phone filter paints to one color. It
			// also puts a MULTIPLY filter on the hand paint, and only resetHandsFilter removes
			// that filter.
			PorterDuffColorFilter colorFilter =
					new PorterDuffColorFilter(
							color, PorterDuff.Mode.SRC_ATOP);
			ambientColorTintPaint.setColorFilter(colorFilter);
			ambientCircleCenterPaint.setColorFilter(colorFilter);
			watchColorFilter.setColorFilter(colorFilter);
			phoneColorFilter.setColorFilter(colorFilter);
			tickPaint.setColor(color);
			PorterDuffColorFilter colorFilter2 =
					new PorterDuffColorFilter(
							color, PorterDuff.Mode.MULTIPLY);
			clockHandBitmapPaint.setColorFilter(colorFilter2);
		} else if (option == GRAYSCALE_GLOW_COLOR) {
			// A MULTIPLY filter on the shadow and highlight layers. Passing white leaves them
			// unchanged.
			PorterDuffColorFilter colorFilter =
					new PorterDuffColorFilter(
							color, PorterDuff.Mode.MULTIPLY);
			backgroundBitmapPaint.setColorFilter(colorFilter);
		}
	}

	/**
	 * Replaces the hand paint with a fresh white one, which drops the filter that AMBIENT_COLOR
	 * put on it. Every branch of setAmbientScreenColors except outline mode calls this first.
	 */
	private void resetHandsFilter() {
		clockHandBitmapPaint.reset();
		clockHandBitmapPaint = new Paint();
		clockHandBitmapPaint.setColor(Color.WHITE);
		clockHandBitmapPaint.setFilterBitmap(true);
	}

	/**
	 * Reloads the preference colors and pushes each through setupOptions.
	 */
	public void setThemeOptions() {
		setThemeColors();
		setupOptions(BACKGROUND1_COLOR, background1Color);
		setupOptions(BACKGROUND2_COLOR, background2Color);
		setupOptions(HIGHLIGHT_COLOR, highlightColor);
		setupOptions(HIGHLIGHT1_COLOR, highlight1Color);
		setupOptions(GLOW_COLOR, glowColor);
		setupOptions(GLOW1_COLOR, glow1Color);
		setupOptions(GLOW2_COLOR, glow2Color);
		setupOptions(SECONDS_COLOR, secondsColor);
		setupOptions(MINUTES_COLOR, minutesColor);
		setupOptions(HOURS_COLOR, hoursColor);
		setupOptions(TEXT1_COLOR, text1Color);
		setupOptions(TEXT2_COLOR, text2Color);
		// White makes the shadow-layer filter leave the layers unchanged, undoing the grey tint
		// that glow mode applies.
		setupOptions(GRAYSCALE_GLOW_COLOR, Color.WHITE);
	}

	/**
	 * A fixed grey palette that ignores the user's colors. It also writes background1Color and
	 * background2Color through setupOptions, and setThemeOptions later reloads those fields from
	 * preferences.
	 */
	private void setThemeOptionsGrey() {
		setupOptions(BACKGROUND1_COLOR, getResources().getColor(R.color.darkgrey));
		setupOptions(BACKGROUND2_COLOR, getResources().getColor(R.color.black));
		setupOptions(HIGHLIGHT_COLOR, getResources().getColor(R.color.mediumgrey));
		setupOptions(HIGHLIGHT1_COLOR, getResources().getColor(R.color.lightgrey));
		setupOptions(GLOW_COLOR, getResources().getColor(R.color.lightgrey));
		setupOptions(GLOW1_COLOR, getResources().getColor(R.color.lightgrey));
		setupOptions(GLOW2_COLOR, getResources().getColor(R.color.lightgrey));
		setupOptions(SECONDS_COLOR, getResources().getColor(R.color.lightgrey));
		setupOptions(MINUTES_COLOR, getResources().getColor(R.color.lightgrey));
		setupOptions(HOURS_COLOR, getResources().getColor(R.color.lightgrey));
		setupOptions(TEXT1_COLOR, getResources().getColor(R.color.lightgrey));
		setupOptions(TEXT2_COLOR, getResources().getColor(R.color.lightgrey));
		setupOptions(GRAYSCALE_GLOW_COLOR, Color.WHITE);
	}

	/**
	 * Like the grey palette, but the highlights use the ambient color and the seconds are white.
	 * The shadow layers are tinted light grey through GRAYSCALE_GLOW_COLOR. setThemeColors runs
	 * first so that ambientColor is current.
	 */
	private void setThemeOptionsGlow() {
		setThemeColors();
		setupOptions(BACKGROUND1_COLOR, getResources().getColor(R.color.darkgrey));
		setupOptions(BACKGROUND2_COLOR, getResources().getColor(R.color.black));
		setupOptions(HIGHLIGHT_COLOR, ambientColor);
		setupOptions(HIGHLIGHT1_COLOR, ambientColor);
		setupOptions(GLOW_COLOR, getResources().getColor(R.color.lightgrey));
		setupOptions(GLOW1_COLOR, getResources().getColor(R.color.lightgrey));
		setupOptions(GLOW2_COLOR, getResources().getColor(R.color.lightgrey));
		setupOptions(SECONDS_COLOR, getResources().getColor(R.color.white));
		setupOptions(MINUTES_COLOR, getResources().getColor(R.color.lightgrey));
		setupOptions(HOURS_COLOR, getResources().getColor(R.color.lightgrey));
		setupOptions(TEXT1_COLOR, getResources().getColor(R.color.lightgrey));
		setupOptions(TEXT2_COLOR, getResources().getColor(R.color.lightgrey));
		setupOptions(GRAYSCALE_GLOW_COLOR, getResources().getColor(R.color.lightgrey));
	}

	/**
	 * Turns the OUTER glow on or off for the four digital text paints together.
	 */
	private void setGlowPaints(boolean isGlowPaints) {
		if (isGlowPaints) {
			setPaintGlow(digitalHourPaint, defaultGlow);
			setPaintGlow(digitalMinutePaint, defaultGlow);
			setPaintGlow(digitalSecondsPaint, defaultGlow);
			// The AM/PM glow uses radius 5, half the default of 10.
			setPaintGlow(digitalAmPmPaint, 5);
		} else {
			setPaintGlow(digitalHourPaint, 0);
			setPaintGlow(digitalMinutePaint, 0);
			setPaintGlow(digitalSecondsPaint, 0);
			setPaintGlow(digitalAmPmPaint, 0);
		}
	}

	/**
	 * Chooses the palette from the ambient flag, the always-ambient flag and screenMode. When
	 * either flag is set, outline mode recolors all text, icons and hands with the one ambient
	 * color, grayscale and glow modes use their fixed palettes, and any other mode keeps the user
	 * theme. When neither flag is set, the user theme applies.
	 */
	public void setAmbientScreenColors() {
		if (sharedPrefs.getBoolean("inAmbientMode", false)) {
			if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == OUTLINE_MODE) {
				// Order matters here. setColor first sets every text paint and a SRC_ATOP filter
				// on the icon paints, and the setupOptions calls below then replace the date,
				// watch, phone and weather icon filters with MULTIPLY ones. Only
				// digitalBitmapPaint keeps the SRC_ATOP filter.
				setColor(sharedPrefs.getInt("ambientColorPicker",
						context.getResources().getColor(R.color.white)));
				setupOptions(SECONDS_COLOR,
						sharedPrefs.getInt("ambientColorPicker",
								context.getResources().getColor(R.color.white)));
				setupOptions(GLOW_COLOR,
						sharedPrefs.getInt("ambientColorPicker",
								context.getResources().getColor(R.color.white)));
				setupOptions(GLOW1_COLOR,
						sharedPrefs.getInt("ambientColorPicker",
								context.getResources().getColor(R.color.white)));
				setupOptions(GLOW2_COLOR,
						sharedPrefs.getInt("ambientColorPicker",
								context.getResources().getColor(R.color.white)));
				setupOptions(TEXT1_COLOR,
						sharedPrefs.getInt("ambientColorPicker",
								context.getResources().getColor(R.color.white)));
				setupOptions(TEXT2_COLOR,
						sharedPrefs.getInt("ambientColorPicker",
								context.getResources().getColor(R.color.white)));
				setupOptions(AMBIENT_COLOR,
						sharedPrefs.getInt("ambientColorPicker",
								context.getResources().getColor(R.color.white)));
			} else if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == GRAYSCALE_MODE) {
				// Grayscale and glow reset the hand paint before applying their palettes, so no
				// ambient multiply filter remains on it.
				resetHandsFilter();
				setThemeOptionsGrey();
			} else if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == GLOW_MODE) {
				resetHandsFilter();
				setThemeOptionsGlow();
			} else {
				resetHandsFilter();
				setThemeOptions();
			}
		} else {
			if (sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
				// Always-ambient repeats the ambient choices while the face is interactive.
				if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == OUTLINE_MODE) {
					setColor(sharedPrefs.getInt("ambientColorPicker",
							context.getResources().getColor(R.color.white)));
					setupOptions(SECONDS_COLOR,
							sharedPrefs.getInt("ambientColorPicker",
									context.getResources().getColor(R.color.white)));
					setupOptions(GLOW_COLOR,
							sharedPrefs.getInt("ambientColorPicker",
									context.getResources().getColor(R.color.white)));
					setupOptions(GLOW1_COLOR,
							sharedPrefs.getInt("ambientColorPicker",
									context.getResources().getColor(R.color.white)));
					setupOptions(GLOW2_COLOR,
							sharedPrefs.getInt("ambientColorPicker",
									context.getResources().getColor(R.color.white)));
					setupOptions(TEXT1_COLOR,
							sharedPrefs.getInt("ambientColorPicker",
									context.getResources().getColor(R.color.white)));
					setupOptions(TEXT2_COLOR,
							sharedPrefs.getInt("ambientColorPicker",
									context.getResources().getColor(R.color.white)));
					setupOptions(AMBIENT_COLOR,
							sharedPrefs.getInt("ambientColorPicker",
									context.getResources().getColor(R.color.white)));
				} else if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == GRAYSCALE_MODE) {
					resetHandsFilter();
					setThemeOptionsGrey();
				} else if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == GLOW_MODE) {
					resetHandsFilter();
					setThemeOptionsGlow();
				} else {
					resetHandsFilter();
					setThemeOptions();
				}
			} else {
				// Outside both ambient flags, the user theme always applies.
				resetHandsFilter();
				setThemeOptions();
			}
		}
	}

	private Paint createTextPaint(int textColor) {
		return createTextPaint(textColor, NORMAL_TYPEFACE);
	}

	/**
	 * Anti-aliased text in the given color and typeface, with the default size until
	 * resetTextPaint sets it.
	 */
	protected Paint createTextPaint(int textColor, Typeface typeface) {
		Paint paint = new Paint();
		paint.setColor(textColor);
		paint.setTypeface(typeface);
		paint.setAntiAlias(true);
		return paint;
	}

	/**
	 * Sizes are given for a 300-px face and scale with screenWidth; datePaint at 18 becomes 36 on
	 * a 600-px face.
	 */
	public void setPaintTextSizes() {
		// isRound is set to true whatever the screen is.
		isRound = true;
		resetTextPaint(datePaint, 18);
		resetTextPaint(digitalSecondsPaint, 22);
		resetTextPaint(digitalAmPmPaint, 21);
		resetTextPaint(watchBatteryTextPaint, 18);
		resetTextPaint(phoneBatteryTextPaint, 18);
		resetTextPaint(weatherTextPaint, 20);
		resetTextPaint(stepTextPaint, 18);
	}

	/**
	 * Sets the text size of the paint scaled to the current screen width.
	 */
	private synchronized void resetTextPaint(Paint paint, int textSize) {
		// Callers use this before resizePaintTextSize so each fit starts from the full size. A
		// size of 15 on a 390-px screen gives 19.5.
		paint.setTextSize(textSize * (screenWidth / 300f));
	}

	/**
	 * Sets one color on every text paint and on the battery ring.
	 */
	public void setColor(int textColor) {
		for (int i = 0; i < COMPLICATION_IDS.length; i++) {
			compRangePaintArray.get(compIdArray.get(i)).setColor(textColor);
			compShortTextPaintArray.get(compIdArray.get(i)).setColor(textColor);
			compLongTextPaintArray.get(compIdArray.get(i)).setColor(textColor);
		}
		digitalAmPmPaint.setColor(textColor);
		digitalSecondsPaint.setColor(textColor);
		datePaint.setColor(textColor);
		date2Paint.setColor(textColor);
		batteryPercentPaint.setColor(textColor);
		watchBatteryTextPaint.setColor(textColor);
		phoneBatteryTextPaint.setColor(textColor);
		weatherTextPaint.setColor(textColor);
		stepTextPaint.setColor(textColor);
		// SRC_ATOP flattens each icon's opaque pixels to textColor. setAmbientScreenColors then
		// overrides some of these filters.
		PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);
		digitalBitmapPaint.setColorFilter(colorFilter);
		dateBitmapPaint.setColorFilter(colorFilter);
		watchBitmapPaint.setColorFilter(colorFilter);
		phoneBitmapPaint.setColorFilter(colorFilter);
		weatherBitmapPaint.setColorFilter(colorFilter);
	}

	/**
	 * Zero-pads to two digits, so 7 becomes "07". drawComplications relies on minutes and seconds
	 * always having two characters.
	 */
	private String formatTwoDigitNumber(int hour) {
		return String.format("%02d", hour);
	}

	private String getAmPmString(int amPm) {
		return amPm == Calendar.AM ? digital_mAmString : digital_mPmString;
	}

	/**
	 * Resizes all the bitmaps and other resources needed for the watchface according to the parameter of {@code screenSize}. This method
	 * should be called only after the variable {@code screenSize} has been correctly assigned a value other than 0.
	 */
	public void scaleAllImages() {
		// drawClock stays false while the bitmaps are replaced, so onDraw draws the plain circle
		// until loading ends.
		drawClock = false;
		// The surface is square, so both dimensions equal screenSize.
		screenWidth = screenHeight = screenSize;
		mCenterX = screenWidth / 2f;
		mCenterY = screenHeight / 2f;
		// Measures scale from the mask drawable before any asset is scaled with it.
		setImageScale(context.getResources(), R.drawable.watch_bg_mask);

		compXCenterArray = new SparseArray<>(COMPLICATION_IDS.length);
		compYCenterArray = new SparseArray<>(COMPLICATION_IDS.length);
		compWidthArray = new SparseArray<>(COMPLICATION_IDS.length);
		compHeightArray = new SparseArray<>(COMPLICATION_IDS.length);
		// 11 slots: the digits 0 to 9, plus the colon at key 10.
		numbersBackArray = new SparseArray<>(11);
		numbersColorArray = new SparseArray<>(11);
		numbersTopArray = new SparseArray<>(11);
		// Positions are fractions of the screen. On a 300-px face the date center is at (150, 96)
		// and the weather center is at about (204.9, 241.1).
		compXCenterArray.put(COMPLICATION_DIGITAL, 0.5f * screenWidth);
		compXCenterArray.put(COMPLICATION_DATE, 0.5f * screenWidth);
		compXCenterArray.put(COMPLICATION_WATCH, 0.3448276f * screenWidth);
		compXCenterArray.put(COMPLICATION_PHONE, 0.6551724f * screenWidth);
		compXCenterArray.put(COMPLICATION_WEATHER, 0.68311846f * screenWidth);
		compXCenterArray.put(COMPLICATION_STEP, 0.31688157f * screenWidth);
		compYCenterArray.put(COMPLICATION_DIGITAL, 0.5f * screenHeight);
		compYCenterArray.put(COMPLICATION_DATE, 0.32f * screenHeight);
		compYCenterArray.put(COMPLICATION_WATCH, 0.14692654f * screenHeight);
		compYCenterArray.put(COMPLICATION_PHONE, 0.14692654f * screenHeight);
		compYCenterArray.put(COMPLICATION_WEATHER, 0.8035982f * screenHeight);
		compYCenterArray.put(COMPLICATION_STEP, 0.8035982f * screenHeight);
		// Widths and heights use the same fractions on any size; the watch slot height is about
		// 19.3 px on a 300-px face.
		compWidthArray.put(COMPLICATION_DIGITAL, 0.9047976f * screenWidth);
		compWidthArray.put(COMPLICATION_DATE, 0.7968516f * screenWidth);
		compWidthArray.put(COMPLICATION_WATCH, 0.18590705f * screenWidth);
		compWidthArray.put(COMPLICATION_PHONE, 0.18590705f * screenWidth);
		compWidthArray.put(COMPLICATION_WEATHER, 0.22863568f * screenWidth);
		compWidthArray.put(COMPLICATION_STEP, 0.22863568f * screenWidth);
		compHeightArray.put(COMPLICATION_DIGITAL, 0.1844078f * screenHeight);
		compHeightArray.put(COMPLICATION_DATE, 0.05397301f * screenHeight);
		compHeightArray.put(COMPLICATION_WATCH, 0.064467765f * screenHeight);
		compHeightArray.put(COMPLICATION_PHONE, 0.064467765f * screenHeight);
		compHeightArray.put(COMPLICATION_WEATHER, 0.08545727f * screenHeight);
		compHeightArray.put(COMPLICATION_STEP, 0.08545727f * screenHeight);

		// The theme must be applied after screenWidth is set, because the gradient radius depends
		// on it, and before setAmbientScreenColors, which may override it.
		setThemeOptions();

		// Applies the palette for the current ambient and screen-mode preferences over the user
		// theme set just above.
		setAmbientScreenColors();

		if (isWidget) {
			// The frame image is loaded only for widget output; it is selected by the
			// "widgetImage" preference, which defaults to 0.
			setupWidgetImage(sharedPrefs.getInt("widgetImage", 0));
		}

		// Adaptive sizing for elements
		pmShadowBitmap = scaleImage(
				BitmapFactory.decodeResource(context.getResources(),
						R.drawable.watch_numbers_pm_shadow), screenWidth,
				false);
		// Each asset is scaled by the mask ratio, which keeps its size relative to the face.
		pmColorBitmap = scaleImage(
				BitmapFactory.decodeResource(context.getResources(),
						R.drawable.watch_numbers_pm_color), screenWidth,
				false);
		amShadowBitmap = scaleImage(
				BitmapFactory.decodeResource(context.getResources(),
						R.drawable.watch_numbers_am_shadow), screenWidth,
				false);
		amColorBitmap = scaleImage(
				BitmapFactory.decodeResource(context.getResources(),
						R.drawable.watch_numbers_am_color), screenWidth,
				false);

		compSmallShadowBitmap = scaleImage(
				BitmapFactory.decodeResource(context.getResources(),
						R.drawable.watch_comp_small_line_shadow), screenWidth,
				false);
		compSmallColorBitmap = scaleImage(
				BitmapFactory.decodeResource(context.getResources(),
						R.drawable.watch_comp_small_line_color), screenWidth,
				false);
		compLargeShadowBitmap = scaleImage(
				BitmapFactory.decodeResource(context.getResources(),
						R.drawable.watch_comp_large_line_shadow), screenWidth,
				false);
		compLargeColorBitmap = scaleImage(
				BitmapFactory.decodeResource(context.getResources(),
						R.drawable.watch_comp_large_line_color), screenWidth,
				false);

		// Each digit is loaded as three aligned layers of the same size, so one position serves
		// the shadow, color and highlight draws.
		numbersBackArray.put(0,
				scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_0_back), screenWidth, false));
		numbersColorArray.put(0,
				scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_0_color), screenWidth, false));
		numbersTopArray.put(0,
				scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_0_top), screenWidth, false));
		numbersBackArray.put(1,
				scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_1_back), screenWidth, false));
		numbersColorArray.put(1,
				scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_1_color), screenWidth, false));
		numbersTopArray.put(1,
				scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_1_top), screenWidth, false));
		numbersBackArray.put(2,
				scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_2_back), screenWidth, false));
		numbersColorArray.put(2,
				scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_2_color), screenWidth, false));
		numbersTopArray.put(2,
				scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_2_top), screenWidth, false));
		numbersBackArray.put(3,
				scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_3_back), screenWidth, false));
		numbersColorArray.put(3,
				scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_3_color), screenWidth, false));
		numbersTopArray.put(3,
				scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_3_top), screenWidth, false));
		numbersBackArray.put(4,
				scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_4_back), screenWidth, false));
		numbersColorArray.put(4,
				scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_4_color), screenWidth, false));
		numbersTopArray.put(4,
				scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_4_top), screenWidth, false));
		numbersBackArray.put(5,
				scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_5_back), screenWidth, false));
		numbersColorArray.put(5,
				scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_5_color), screenWidth, false));
		numbersTopArray.put(5,
				scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_5_top), screenWidth, false));
		numbersBackArray.put(6,
				scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_6_back), screenWidth, false));
		numbersColorArray.put(6,
				scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_6_color), screenWidth, false));
		numbersTopArray.put(6,
				scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_6_top), screenWidth, false));
		numbersBackArray.put(7,
				scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_7_back), screenWidth, false));
		numbersColorArray.put(7,
				scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_7_color), screenWidth, false));
		numbersTopArray.put(7,
				scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_7_top), screenWidth, false));
		numbersBackArray.put(8,
				scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_8_back), screenWidth, false));
		numbersColorArray.put(8,
				scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_8_color), screenWidth, false));
		numbersTopArray.put(8,
				scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_8_top), screenWidth, false));
		numbersBackArray.put(9,
				scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_9_back), screenWidth, false));
		numbersColorArray.put(9,
				scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_9_color), screenWidth, false));
		numbersTopArray.put(9,
				scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_9_top), screenWidth, false));
		// The colon goes in slot 10, which drawComplications reads for the divider between hours
		// and minutes.
		numbersBackArray.put(10,
				scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_colon_back), screenWidth, false));
		numbersColorArray.put(10,
				scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_colon_color), screenWidth, false));
		numbersTopArray.put(10,
				scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_colon_top), screenWidth, false));

		// Icons are fit inside a square 1.2 times the slot height. On a 300-px face the watch icon
		// fits within about 23.2 px.
		watchIconBitmap = scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.watch_ic_watch),
				compHeightArray.get(COMPLICATION_WATCH) * 1.2f, true);
		phoneIconBitmap = scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.watch_ic_phone),
				compHeightArray.get(COMPLICATION_PHONE) * 1.2f, true);
		stepCounterBitmap = scaleBitmap(
				BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_ic_step_counter),
				compHeightArray.get(COMPLICATION_STEP) * 1.2f, true);
		// setWeather needs compHeightArray, so it must run after the geometry above. It toggles
		// drawClock itself, and the last line here sets drawClock true again.
		setWeather();

		// mask for canvas edges
		canvasMaskBitmap = scaleBitmap(
				BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_mask), screenWidth, true);

		// 0.04047976 of the width, about 12.1 px on a 300-px face.
		shadowWidth = screenWidth * 0.04047976f;

		// Only from here on does onDraw draw the full face.
		drawClock = true;
	}

	/**
	 * Picks a random glow radius at or above currentRand when increase is true, and at or below it
	 * otherwise, retrying until one qualifies. For example, increasing from 12 stops only on 12,
	 * 13 or 14.
	 */
	private int getNewGlow(boolean increase, int currentRand) {
		// nextInt(14) + 1 gives values from 1 to 14.
		int newGlow = random.nextInt(maxGlow - minGlow) + minGlow;
		if (increase) {
			while (newGlow < currentRand) {
				newGlow = random.nextInt(maxGlow - minGlow) + minGlow;
			}
		} else {
			while (newGlow > currentRand) {
				newGlow = random.nextInt(maxGlow - minGlow) + minGlow;
			}
		}
		return newGlow;
	}

	/**
	 * Decodes the mask only to measure it, then recycles it at once. A 600-px mask on a 300-px
	 * screen sets scale to 0.5. screenWidth must already be set.
	 */
	private void setImageScale(Resources resources, int resId) {

		Log.d(TAG, "setImageScale()");

		canvasMaskBitmap = BitmapFactory.decodeResource(resources, resId);
		// The float cast keeps the division from truncating to an integer.
		scale = screenWidth / (float) canvasMaskBitmap.getWidth();
		recycleBitmap(canvasMaskBitmap);

	}

	private void recycleBitmap(Bitmap bitmap) {
		if (bitmap != null) {
			bitmap.recycle();
		}
	}

	/**
	 * With isImageResize false, every image is scaled by scale. With true, images no wider than
	 * screenWidth + 1 are returned unchanged and only wider ones are scaled. Bilinear filtering is
	 * on in both cases.
	 */
	private Bitmap scaleImage(Bitmap source, int screenWidth, boolean isImageResize) {

		Bitmap scaledImage;
		if (isImageResize) {
			// The + 1 leaves room for an image that is one pixel wider than the screen.
			if (source.getWidth() > screenWidth + 1) {
				scaledImage = Bitmap.createScaledBitmap(source,
						(int) (source.getWidth() * scale),
						(int) (source.getHeight() * scale), true);
			} else {
				scaledImage = source;
			}
		} else {
			scaledImage = Bitmap.createScaledBitmap(source,
					(int) (source.getWidth() * scale),
					(int) (source.getHeight() * scale), true);
		}
		return scaledImage;
	}

	/**
	 * Rebuilds everything synchronously in widget mode, which also loads the frame image, and then
	 * leaves the instance set up as a live wallpaper. Clearing the text caches makes the next draw
	 * refit the date and step text.
	 */
	public void resetEverything() {
		recycleAllBitmaps();
		setWidget(true);
		createWatchWidget();
		setWidget(false);
		setLiveWallpaper(true);
		tempDate = "";
		tempStep = "";
	}

	/**
	 * Draws the last face frame and the frame image onto a wallpaper canvas, both centered on the
	 * same point. emptyWatch must already be loaded, as it is after resetEverything.
	 */
	public void setLiveWallpaper(Canvas canvas, float x) {
		if (canvas != null) {
			try {

				// The x argument is honored only when wallpaperSize is 0. Any other value centers
				// the face horizontally.
				if (sharedPrefs.getInt("wallpaperSize", 1) != 0) {
					x = canvas.getWidth() / 2;
				}

				float y;

				// y is the center of the frame. Placement 2, the default, puts the frame's top
				// 2.5% below the canvas top. Placement 3 puts its bottom at 66% of the height. Any
				// other value puts its bottom 14% above the canvas bottom.
				if (sharedPrefs.getInt("wallpaperPlacement", 2) == 2) {
					y = canvas.getHeight() * .025f
							+ emptyWatch.getHeight() / 2;
				} else if (sharedPrefs.getInt("wallpaperPlacement", 2) == 3) {
					y = canvas.getHeight() * .66f - emptyWatch.getHeight() / 2;
				} else {
					y = canvas.getHeight() - canvas.getHeight() * .14f
							- emptyWatch.getHeight() / 2;
				}

				canvas.drawBitmap(palletBitmap, x - palletBitmap.getWidth() / 2,
						y - palletBitmap.getHeight() / 2, backgroundPaint);
				canvas.drawBitmap(emptyWatch, x - emptyWatch.getWidth() / 2, y
						- emptyWatch.getHeight() / 2, backgroundPaint);

			} catch (OutOfMemoryError e) {
				// On OutOfMemoryError every bitmap is recycled and rebuilt, as resetEverything
				// does, but the text caches are not cleared.
				e.printStackTrace();
				recycleAllBitmaps();
				setWidget(true);
				createWatchWidget();
				setWidget(false);
				setLiveWallpaper(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the widget image unchanged when it is smaller than the display's shorter side.
	 * Otherwise it returns a square copy sized to that side, so a 1512-px image on a 1080x1920
	 * display becomes 1080x1080. Returns null if scaling fails.
	 */
	public Bitmap getWidgetBitmap() {
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int displayWidth = size.x;
		int displayHeight = size.y;

		int widgetWidth = widgetBitmap.getWidth();

		// widgetBitmap is square, so comparing its width is enough.
		if (smaller(displayWidth, displayHeight) > widgetWidth) {
			return widgetBitmap;
		} else {
			try {
				return Bitmap.createScaledBitmap(widgetBitmap, smaller(displayWidth, displayHeight), smaller(displayWidth, displayHeight),
						true);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Picks one of eight frame drawables by position 0 to 7, passing 1.48 times screenSize as the
	 * size. Any other position leaves emptyWatch unchanged.
	 */
	public void setupWidgetImage(int position) {
		if (position == 0) {
			emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_huawei, screenSize * 1.48f);
		} else if (position == 1) {
			emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_diesel, screenSize * 1.48f);
		} else if (position == 2) {
			emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_armani_2, screenSize * 1.48f);
		} else if (position == 3) {
			emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_armani_1, screenSize * 1.48f);
		} else if (position == 4) {
			emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_grayson, screenSize * 1.48f);
		} else if (position == 5) {
			emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_sophie, screenSize * 1.48f);
		} else if (position == 6) {
			emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_mavado, screenSize * 1.48f);
		} else if (position == 7) {
			emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_huawei_2, screenSize * 1.48f);
		}
	}

	/**
	 * Returns the smaller of the two values. For example, (1080, 1920) gives 1080.
	 */
	private int smaller(int x, int y) {
		if (x > y) {
			return y;
		} else {
			return x;
		}
	}

	/**
	 * Returns null when scaling fails, instead of throwing.
	 */
	private Bitmap resizeBitmap(Bitmap input, int x, int y) {
		try {
			return Bitmap.createScaledBitmap(input, x, y, true);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Draws 12 radial strokes at 30-degree steps, with angle 0 pointing straight up. x uses sin
	 * and y uses -cos because screen y grows downward.
	 */
	private void drawTicks(Canvas canvas) {

		float innerTickRadius;
		float outerTickRadius;

		// The strokes run from this radius out to the face edge at mCenterX. They are 50 px long
		// on faces wider than 300 px and 10 px long otherwise.
		if (screenSize > 300) {
			outerTickRadius = mCenterX - 50;
		} else {
			outerTickRadius = mCenterX - 10;
		}
		innerTickRadius = mCenterX;

		float outerX, outerY, innerX, innerY;

		for (int tickIndex = 0; tickIndex < 12; tickIndex++) {
			// For example, tickIndex 3 gives an angle of pi/2, which points to 3 o'clock: sin is 1
			// and -cos is 0.
			float tickAngle = (float) (tickIndex * Math.PI * 2 / 12);

			outerX = (float) Math.sin(tickAngle) * outerTickRadius;
			outerY = (float) -Math.cos(tickAngle) * outerTickRadius;

			innerX = (float) Math.sin(tickAngle) * innerTickRadius;
			innerY = (float) -Math.cos(tickAngle) * innerTickRadius;

			canvas.drawLine(mCenterX + outerX, mCenterY + outerY, mCenterX + innerX, mCenterY + innerY, tickPaint);
		}
	}

	/**
	 * Draws one frame into palletBitmap and then publishes it. Widgets get a new widgetBitmap with
	 * the frame image, and views get palletBitmap set on the ImageView. For live wallpapers
	 * nothing is published here, because setLiveWallpaper draws the frame.
	 */
	public void onDraw() {

		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			Log.v(TAG, "onDraw");
		}

		// Widgets have no receiver and no loop, so each draw first reloads weather, frame, theme
		// and zones from preferences.
		if (isWidget) {
			setWeather();
			setupWidgetImage(sharedPrefs.getInt("widgetImage", 0));
			setAmbientScreenColors();
			setTimeZones();
		}

		// When drawClock is false, the bitmaps are being replaced, and a black circle stands in
		// for the face.
		if (drawClock) {
			// call to set time
			setTime();
			// Until onVisibilityChanged has run, the background is skipped and the previous canvas
			// content stays.
			if (isWatchfaceReady) {
				// draw background
				drawBackground(canvas);
			}
		} else {
			// Integer division here gives whole-pixel centers and radius.
			canvas.drawCircle(
					canvas.getWidth() / 2,
					canvas.getHeight() / 2,
					canvas.getWidth() / 2,
					backgroundPaint);
		}

		try {
			// The mask is drawn last with DST_IN, so everything outside the mask shape becomes
			// transparent. If the mask is missing, the failure is only logged.
			canvas.drawBitmap(canvasMaskBitmap,
					mCenterX - canvasMaskBitmap.getWidth() / 2,
					mCenterY - canvasMaskBitmap.getHeight() / 2,
					canvasMaskPaint);
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The face and the frame are both centered on a new square 1.4 times screenSize, which is
		// 420 px for a 300-px face.
		if (isWidget) {
			// new canvas for widget
			widgetBitmap = Bitmap.createBitmap((int) (screenSize * 1.4), (int)
					(screenSize * 1.4), Bitmap.Config.ARGB_8888);
			Canvas widgetCanvas = new Canvas(widgetBitmap);
			widgetCanvas.drawBitmap(palletBitmap,
					widgetCanvas.getWidth() / 2 - palletBitmap.getWidth() / 2, widgetCanvas.getHeight() / 2
					- palletBitmap.getHeight() / 2, backgroundPaint);
			widgetCanvas.drawBitmap(emptyWatch,
					widgetCanvas.getWidth() / 2 - emptyWatch.getWidth() / 2, widgetCanvas.getHeight() / 2
					- emptyWatch.getHeight() / 2, backgroundPaint);

		} else if (!isLiveWallpaper && imageView != null) {
			// The ImageView receives the same bitmap object every frame.
			imageView.setImageBitmap(palletBitmap);
		}
	}

	private void drawNumbers(Canvas canvas) {
	}

	/**
	 * Fills the face with the gradient circle and then the smaller complications when drawComps
	 * allows. The digital time comes last, so it sits on top.
	 */
	private void backgroundNonAmbient(Canvas canvas) {
		canvas.drawCircle(mCenterX, mCenterY, canvas.getWidth() / 2, backgroundColorTintPaint);

		// Covers the date, battery, weather and step slots and the divider art between the pairs.
		if (drawComps()) {
			drawDigital(canvas);
		}

		// Draws the digital time after the other slots, whether or not drawComps allowed them.
		drawComplications(COMPLICATION_DIGITAL, canvas);

	}

	/**
	 * Outline mode, in ambient or always-ambient, gets the black outline rendering; every other
	 * case gets the color rendering. drawAmbient is set here on each frame before any later draw
	 * reads it.
	 */
	private void drawBackground(Canvas canvas) {

		// The ambient flag comes from preferences rather than a method argument.
		if (sharedPrefs.getBoolean("inAmbientMode", false)) {
			// ambient mode is on
			if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == OUTLINE_MODE) {
				// draw ambient mode background here
				drawAmbient = true;
				backgroundAmbient(canvas);
			} else {
				drawAmbient = false;
				// means user has another selected mode, let's draw
				// it
				backgroundNonAmbient(canvas);
			}
		} else {
			// Always-ambient makes the interactive face look like ambient mode.
			if (sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
				if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == OUTLINE_MODE) {
					drawAmbient = true;
					backgroundAmbient(canvas);
				} else {
					drawAmbient = false;
					// means user has another selected mode, let's draw
					// it
					backgroundNonAmbient(canvas);
				}
			} else {
				drawAmbient = false;
				// means ambient mode is not on, but still draw color versions
				backgroundNonAmbient(canvas);
			}
		}
	}

	/**
	 * Clears the whole canvas to black, then draws the slots in the same order as the color path.
	 */
	private void backgroundAmbient(Canvas canvas) {
		canvas.drawColor(Color.BLACK);

		if (drawComps()) {
			drawDigital(canvas);
		}

		drawComplications(COMPLICATION_DIGITAL, canvas);
	}

	/**
	 * Loads a PNG icon for a complication from a fixed folder on external storage. The file name
	 * is the part of SHARED_PREF_NAME before the first underscore, followed by _COMPLICATION_, the
	 * slot's constant name and _icon.png. Returns null without the storage permission, for ids
	 * outside the six slots, or when the file is missing or fails to decode.
	 */
	private Bitmap getIcon(int complicationId) {

		// check for permission
		int permissionCheck = ContextCompat.checkSelfPermission(context,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Bitmap bitmap = null;

		// Without the permission nothing is read, and the caller falls back to its layout without
		// an icon.
		if (permissionCheck == PackageManager.PERMISSION_GRANTED) {

			File appIcon = null;
			File appIconDir = new File(
					Environment.getExternalStorageDirectory().getAbsolutePath(),
					"ExampleDev/WatchFaces/icons");
			// Only the first part of the split is used as the file-name prefix.
			String[] prefName = SHARED_PREF_NAME.split("_");

			switch (complicationId) {
				case COMPLICATION_DIGITAL:
					appIcon = new File(appIconDir +
							"/" + prefName[0] +
							"_COMPLICATION_DIGITAL" +
							"_icon.png");
					break;
				case COMPLICATION_DATE:
					appIcon = new File(appIconDir +
							"/" + prefName[0] +
							"_COMPLICATION_DATE" +
							"_icon.png");
					break;
				case COMPLICATION_WATCH:
					appIcon = new File(appIconDir +
							"/" + prefName[0] +
							"_COMPLICATION_WATCH" +
							"_icon.png");
					break;
				case COMPLICATION_PHONE:
					appIcon = new File(appIconDir +
							"/" + prefName[0] +
							"_COMPLICATION_PHONE" +
							"_icon.png");
					break;
				case COMPLICATION_WEATHER:
					appIcon = new File(appIconDir +
							"/" + prefName[0] +
							"_COMPLICATION_WEATHER" +
							"_icon.png");
					break;
				case COMPLICATION_STEP:
					appIcon = new File(appIconDir +
							"/" + prefName[0] +
							"_COMPLICATION_STEP" +
							"_icon.png");
					break;
			}

			// For an id outside the six cases, appIcon stays null, and the resulting exception is
			// caught here, so null is returned.
			try {
				BitmapFactory.Options option = new BitmapFactory.Options();
				option.inPreferredConfig = Bitmap.Config.ARGB_8888;
				bitmap = BitmapFactory.decodeFile(appIcon.getAbsolutePath(),
						option);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		return bitmap;
	}

	/**
	 * Fits the bitmap inside a square of wantedSize, keeping its aspect ratio, and scales up or
	 * down as needed. A 200x100 bitmap with wantedSize 50 gives ratio 0.25 and a 50x25 result.
	 */
	public Bitmap scaleBitmap(Bitmap bitmap, float wantedSize, boolean filter) {
		try {
			// The smaller ratio wins so that both sides fit.
			float ratio = Math.min(wantedSize / bitmap.getWidth(), wantedSize / bitmap.getHeight());

			return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * ratio), Math.round(bitmap.getHeight() * ratio), filter);
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// On any exception, including a null bitmap, the input is returned unchanged.
		return bitmap;
	}

	/**
	 * Returns a window of at most length characters that starts at startChar, or the whole text
	 * when it already fits. For example, "Weather update" (14 characters) with start 10 and length
	 * 9 gives "date". Out-of-range starts fall back to the full text.
	 */
	private String getTickerText(String text, int startChar, int length) {
		if (text.length() > length) {
			try {
				int textLength = text.length();
				if ((startChar + length) >= textLength) {
					return text.substring(startChar, textLength);
				} else {
					return text.substring(startChar, startChar + length);
				}
			} catch (ArrayIndexOutOfBoundsException e) {
				e.printStackTrace();
				return text;
			} catch (StringIndexOutOfBoundsException e) {
				e.printStackTrace();
				return text;
			} catch (Exception e) {
				e.printStackTrace();
				return text;
			}
		} else {
			return text;
		}
	}

	/**
	 * Counts 0, 1, 2, 3, 4 and then wraps to 0, so it returns 0 once in every five calls.
	 */
	private int updateLongTextRefresh(int refresh) {
		if (refresh <= 3) {
			refresh = refresh + 1;
		} else {
			refresh = 0;
		}

		return refresh;
	}

	/**
	 * Advances the start by one only when refresh is 0, and wraps to 0 at the last character.
	 * Paired with the counter above, a ticker moves one character every fifth frame.
	 */
	private int setStartCharacter(String text, int startChar, int refresh) {
		int character = startChar;

		if (refresh == 0) {
			if (startChar < (text.length() - 1)) {
				character = startChar + 1;
			} else {
				character = 0;
			}
		}

		return character;
	}

	/**
	 * Shrinks the paint's text size by 1 px at a time until the text fits the width, then leaves
	 * the paint at that size and returns it. The size never grows, so callers reset it first with
	 * resetTextPaint.
	 */
	private float resizePaintTextSize(String text, float width, Paint paint) {
		float textSize = paint.getTextSize();
		boolean check = false;

		while (check == false) {
			if (paint.measureText(text) > width) {
				textSize -= 1;
				paint.setTextSize(textSize);
			} else {
				check = true;
			}
		}

		return textSize;
	}

	/**
	 * Complications are always drawn while the face is interactive. In ambient mode they also need
	 * isDrawCompsSwitch, which defaults to true.
	 */
	private boolean drawComps() {
		return (!sharedPrefs.getBoolean("inAmbientMode", false))
				|| sharedPrefs.getBoolean("isDrawCompsSwitch", true);
	}

	/**
	 * Draws one slot, choosing either its built-in rendering or the third-party data string stored
	 * for it. Text fitting uses 80% of the slot width.
	 */
	private void drawComplications(int complicationId, Canvas canvas) {

		// For a 300-px face the date slot gives about 191 px of text width.
		float elementWidth = compWidthArray.get(complicationId) * 0.8f;
		float compXCenter = compXCenterArray.get(complicationId);
		float compYCenter = compYCenterArray.get(complicationId);

		// If either member of the top pair (watch, phone) is off, both built-in and third-party,
		// the slot moves to the horizontal center, so a lone watch or phone complication is
		// centered. The test covers the pair, not just this slot.
		if ((complicationId == COMPLICATION_WATCH
				|| complicationId == COMPLICATION_PHONE)
				&& ((!sharedPrefs.getBoolean("isWatchSwitch", false)
				&& !sharedPrefs.getBoolean("isThirdPartyCompWatch", false))
				|| (!sharedPrefs.getBoolean("isPhoneSwitch", false)
				&& !sharedPrefs.getBoolean("isThirdPartyCompPhone",
				false)))) {
			compXCenter = mCenterX;
		}

		// for single complications only
		if ((complicationId == COMPLICATION_WEATHER
				|| complicationId == COMPLICATION_STEP)
				&& ((!sharedPrefs.getBoolean("isWeatherSwitch", false)
				&& !sharedPrefs.getBoolean("isThirdPartyCompWeather",
				false)) || (!sharedPrefs.getBoolean(
				"isStepSwitch", false)
				&& !sharedPrefs.getBoolean(
				"isThirdPartyCompStep", false)))) {
			// The bottom pair (weather, step) follows the same centering rule.
			compXCenter = mCenterX;
		}

		switch (complicationId) {
			case COMPLICATION_DIGITAL:
				// The built-in digital time is assembled from digit bitmaps, not from text.
				if (!sharedPrefs.getBoolean("isThirdPartyCompDigital", false)) {
					if (sharedPrefs.getBoolean("isDigitalSwitch", true)) {

						// One timestamp feeds both the calendar and date, so all digits in a frame
						// agree.
						long now = System.currentTimeMillis();

						digitalCalendar.setTimeInMillis(now);
						date.setTime(now);

						int currentMinute = digitalCalendar.get(Calendar.MINUTE);
						String minuteString = formatTwoDigitNumber(currentMinute);
						int currentSecond = digitalCalendar.get(Calendar.SECOND);
						String secondString = formatTwoDigitNumber(currentSecond);
						String hourString;

						// 24-hour mode pads to two digits. 12-hour mode shows 12 for hour 0 and
						// adds no padding, so 9 o'clock is a single glyph.
						if (sharedPrefs.getBoolean("isArmyTimeSwitch", false)) {
							int currentHour = digitalCalendar.get(Calendar.HOUR_OF_DAY);
							hourString = formatTwoDigitNumber(currentHour);
						} else {
							int currentHour = digitalCalendar.get(Calendar.HOUR);
							if (currentHour == 0) {
								currentHour = 12;
							}
							hourString = String.valueOf(currentHour);
						}
						// Each glyph advances by its bitmap width minus shadowWidth, because
						// neighbouring glyphs overlap by the shadow margin.
						int minuteInt1 = Character.getNumericValue(minuteString.charAt(0));
						int minuteInt2 = Character.getNumericValue(minuteString.charAt(1));
						// minuteWidth is the visible width of both minute digits together.
						float minuteWidth = numbersBackArray.get(minuteInt1).getWidth() - shadowWidth + numbersBackArray.get(minuteInt2).getWidth() - shadowWidth;
						int hourInt = 0;
						int hourInt2 = 0;
						float hourWidth;
						// With two hour digits, hourInt is the tens digit on the left and hourInt2
						// is the ones digit next to the colon.
						if (hourString.length() == 2) {
							hourInt2 = Character.getNumericValue(hourString.charAt(1));
							hourInt = Character.getNumericValue(hourString.charAt(0));
							hourWidth = numbersBackArray.get(hourInt).getWidth() - shadowWidth + numbersBackArray.get(hourInt2).getWidth() - shadowWidth;
						} else {
							hourInt = Character.getNumericValue(hourString.charAt(0));
							hourWidth = numbersBackArray.get(hourInt).getWidth() - shadowWidth;
						}

						// colon widths without their shadow, per layer
						float dividerWidth = numbersBackArray.get(10).getWidth() - shadowWidth;
						// The colon width is measured separately for each layer, and each layer is
						// centered on hourXCenter with its own width.
						float dividerColorWidth = numbersColorArray.get(10).getWidth() - shadowWidth;
						float dividerTopWidth = numbersTopArray.get(10).getWidth() - shadowWidth;
						float hourXCenter;
						// hourXCenter is where the colon's center goes. It shifts right when the
						// hours are wider than the minutes, so the whole time stays centered on
						// the slot. Hours 10 px wider than the minutes move it 5 px right.
						if (hourWidth > minuteWidth) {
							hourXCenter = compXCenter + (hourWidth - minuteWidth) / 2f;
						} else {
							hourXCenter = compXCenter - (minuteWidth - hourWidth) / 2f;
						}

						// The digits sit about 4% of the screen height below the slot center,
						// roughly 12 px on a 300-px face.
						float yCompCenter = compYCenter + screenHeight * 0.040209897f;

						// Outline ambient draws only the color layer of each glyph, with the
						// ambient paint. Hour glyphs are placed leftward from the colon and minute
						// glyphs rightward.
						if (drawAmbient) {
							if (hourString.length() == 2) {
								// The ones digit ends at the colon's left edge, and the tens digit
								// ends where the ones digit begins, each overlapping by
								// shadowWidth.
								canvas.drawBitmap(numbersColorArray.get(hourInt2), hourXCenter - dividerColorWidth / 2f - numbersColorArray.get(hourInt2).getWidth() + shadowWidth, yCompCenter - numbersColorArray.get(hourInt2).getHeight() / 2, ambientColorTintPaint);
								canvas.drawBitmap(numbersColorArray.get(hourInt), hourXCenter - dividerColorWidth / 2f - numbersColorArray.get(hourInt2).getWidth() + shadowWidth - numbersColorArray.get(hourInt).getWidth() + shadowWidth, yCompCenter - numbersColorArray.get(hourInt).getHeight() / 2, ambientColorTintPaint);
							} else {
								canvas.drawBitmap(numbersColorArray.get(hourInt), hourXCenter - dividerColorWidth / 2f - numbersColorArray.get(hourInt).getWidth() + shadowWidth, yCompCenter - numbersColorArray.get(hourInt).getHeight() / 2, ambientColorTintPaint);
							}

							canvas.drawBitmap(numbersColorArray.get(10), hourXCenter - dividerColorWidth / 2f, yCompCenter - numbersColorArray.get(10).getHeight() / 2, ambientColorTintPaint);

							canvas.drawBitmap(numbersColorArray.get(minuteInt1), hourXCenter + dividerColorWidth / 2f, yCompCenter - numbersColorArray.get(minuteInt1).getHeight() / 2, ambientColorTintPaint);
							canvas.drawBitmap(numbersColorArray.get(minuteInt2), hourXCenter + dividerColorWidth / 2f + numbersColorArray.get(minuteInt1).getWidth() - shadowWidth, yCompCenter - numbersColorArray.get(minuteInt2).getHeight() / 2, ambientColorTintPaint);
						} else {

							// The color rendering draws each glyph as shadow, then tinted color,
							// then highlight; later layers cover earlier ones, so this order gives
							// the raised look.
							if (hourString.length() == 2) {
								// draw background shadows for hours
								canvas.drawBitmap(numbersBackArray.get(hourInt2), hourXCenter - dividerWidth / 2f - numbersColorArray.get(hourInt2).getWidth() + shadowWidth, yCompCenter - numbersBackArray.get(hourInt2).getHeight() / 2, backgroundBitmapPaint);

								// draw colors for hours
								canvas.drawBitmap(numbersColorArray.get(hourInt2), hourXCenter - dividerWidth / 2f - numbersColorArray.get(hourInt2).getWidth() + shadowWidth, yCompCenter - numbersColorArray.get(hourInt2).getHeight() / 2, digitalHourPaint);

								// draw highlights for hours
								canvas.drawBitmap(numbersTopArray.get(hourInt2), hourXCenter - dividerWidth / 2f - numbersTopArray.get(hourInt2).getWidth() + shadowWidth, yCompCenter - numbersTopArray.get(hourInt2).getHeight() / 2, backgroundBitmapPaint);

								// draw shadows for hours
								canvas.drawBitmap(numbersBackArray.get(hourInt), hourXCenter - dividerWidth / 2f - numbersBackArray.get(hourInt2).getWidth() + shadowWidth - numbersBackArray.get(hourInt).getWidth() + shadowWidth, yCompCenter - numbersBackArray.get(hourInt).getHeight() / 2, backgroundBitmapPaint);

								// draw colors for hours
								canvas.drawBitmap(numbersColorArray.get(hourInt), hourXCenter - dividerColorWidth / 2f - numbersColorArray.get(hourInt2).getWidth() + shadowWidth - numbersColorArray.get(hourInt).getWidth() + shadowWidth, yCompCenter - numbersColorArray.get(hourInt).getHeight() / 2, digitalHourPaint);

								// draw highlights for hours
								canvas.drawBitmap(numbersTopArray.get(hourInt), hourXCenter - dividerTopWidth / 2f - numbersTopArray.get(hourInt2).getWidth() + shadowWidth - numbersTopArray.get(hourInt).getWidth() + shadowWidth, yCompCenter - numbersTopArray.get(hourInt).getHeight() / 2, backgroundBitmapPaint);

							} else {
								// draw shadows for hours
								canvas.drawBitmap(numbersBackArray.get(hourInt), hourXCenter - dividerWidth / 2f - numbersBackArray.get(hourInt).getWidth() + shadowWidth, yCompCenter - numbersBackArray.get(hourInt).getHeight() / 2, backgroundBitmapPaint);

								// draw colors for hours
								canvas.drawBitmap(numbersColorArray.get(hourInt), hourXCenter - dividerColorWidth / 2f - numbersColorArray.get(hourInt).getWidth() + shadowWidth, yCompCenter - numbersColorArray.get(hourInt).getHeight() / 2, digitalHourPaint);

								// draw highlights for hours
								canvas.drawBitmap(numbersTopArray.get(hourInt), hourXCenter - dividerTopWidth / 2f - numbersTopArray.get(hourInt).getWidth() + shadowWidth, yCompCenter - numbersTopArray.get(hourInt).getHeight() / 2, backgroundBitmapPaint);


							}

							// draw shadow for dots between hour and minute
							canvas.drawBitmap(numbersBackArray.get(10), hourXCenter - dividerWidth / 2f, yCompCenter - numbersBackArray.get(10).getHeight() / 2, backgroundBitmapPaint);


							// draw color for dots between hour and minute
							canvas.drawBitmap(numbersColorArray.get(10), hourXCenter - dividerColorWidth / 2f, yCompCenter - numbersColorArray.get(10).getHeight() / 2, colorHighlight1TintBitmapPaint);


							// draw colored highlight for dots between hour and minute
							canvas.drawBitmap(numbersTopArray.get(10), hourXCenter - dividerTopWidth / 2f, yCompCenter - numbersTopArray.get(10).getHeight() / 2, backgroundBitmapPaint);


							// draw shadowed for minutes
							canvas.drawBitmap(numbersBackArray.get(minuteInt1), hourXCenter + dividerWidth / 2f, yCompCenter - numbersBackArray.get(minuteInt1).getHeight() / 2, backgroundBitmapPaint);
							// The minute color layer uses digitalMinutePaint, so the minutes color
							// and glow reach only this layer.
							canvas.drawBitmap(numbersColorArray.get(minuteInt1), hourXCenter + dividerColorWidth / 2f, yCompCenter - numbersColorArray.get(minuteInt1).getHeight() / 2, digitalMinutePaint);
							canvas.drawBitmap(numbersTopArray.get(minuteInt1), hourXCenter + dividerTopWidth / 2f, yCompCenter - numbersTopArray.get(minuteInt1).getHeight() / 2, backgroundBitmapPaint);

							// The second minute digit starts one advance (width minus shadowWidth)
							// after the first.
							canvas.drawBitmap(numbersBackArray.get(minuteInt2), hourXCenter + dividerWidth / 2f + numbersBackArray.get(minuteInt1).getWidth() - shadowWidth, yCompCenter - numbersBackArray.get(minuteInt2).getHeight() / 2, backgroundBitmapPaint);
							canvas.drawBitmap(numbersColorArray.get(minuteInt2), hourXCenter + dividerColorWidth / 2f + numbersColorArray.get(minuteInt1).getWidth() - shadowWidth, yCompCenter - numbersColorArray.get(minuteInt2).getHeight() / 2, digitalMinutePaint);
							canvas.drawBitmap(numbersTopArray.get(minuteInt2), hourXCenter + dividerTopWidth / 2f + numbersTopArray.get(minuteInt1).getWidth() - shadowWidth, yCompCenter - numbersTopArray.get(minuteInt2).getHeight() / 2, backgroundBitmapPaint);
						}


						// Draw Seconds
						if ((!sharedPrefs.getBoolean("inAmbientMode", false)) && !isWidget) {

							// Seconds are drawn only while interactive and outside widget output.
							int secondInt1 = Character.getNumericValue(secondString.charAt(0));
							int secondInt2 = Character.getNumericValue(secondString.charAt(1));

							// The seconds anchor sits 41% of the width left of the digital center,
							// which is 123 px on a 300-px face.
							float secondXCenter = compXCenterArray.get(COMPLICATION_DIGITAL) - (screenWidth * 0.41f);
							float secondYCenter = compYCenterArray.get(COMPLICATION_DIGITAL) + (screenWidth * 0.011244378f);


							// save and restore confine the scaling below to the seconds, so later
							// draws are unaffected.
							canvas.save();
							// Scaling by a quarter about the anchor draws the full-size digit art
							// at a quarter of its size, while the anchor itself stays fixed.
							canvas.scale(0.25f, 0.25f, secondXCenter, secondYCenter);


							// The ones digit starts at the anchor, and the tens digit ends just
							// before it, overlapping by shadowWidth in the scaled space.
							canvas.drawBitmap(numbersBackArray.get(secondInt2), secondXCenter, secondYCenter - numbersBackArray.get(secondInt2).getHeight() / 2, backgroundBitmapPaint);
							canvas.drawBitmap(numbersColorArray.get(secondInt2), secondXCenter, secondYCenter - numbersColorArray.get(secondInt2).getHeight() / 2, colorSecondsTintBitmapPaint);

							// The tens color layer uses the back layer's width for its x, which
							// matches because the layers share their size.
							canvas.drawBitmap(numbersBackArray.get(secondInt1), secondXCenter - numbersBackArray.get(secondInt1).getWidth() + shadowWidth, secondYCenter - numbersBackArray.get(secondInt1).getHeight() / 2, backgroundBitmapPaint);
							canvas.drawBitmap(numbersColorArray.get(secondInt1), secondXCenter - numbersBackArray.get(secondInt1).getWidth() + shadowWidth, secondYCenter - numbersColorArray.get(secondInt1).getHeight() / 2, colorSecondsTintBitmapPaint);
							canvas.restore();
						}

						// AM/PM is shown only in 12-hour mode, mirrored at the right edge.
						if (!sharedPrefs.getBoolean("isArmyTimeSwitch", false)) {
							// 0.41 of the width right of center mirrors the seconds anchor; the
							// art sits 3.6% of the width below the digital center.
							float amPmXCenter = compXCenterArray.get(COMPLICATION_DIGITAL) + (screenWidth * 0.41f);
							float amPmYCenter = compYCenterArray.get(COMPLICATION_DIGITAL) + (screenWidth * 0.036f);


							// Ambient draws only the color layer; the color path draws the shadow
							// first and then the tinted layer.
							if (drawAmbient) {
								if (digitalCalendar.get(Calendar.AM_PM) == Calendar.AM) {
									canvas.drawBitmap(amColorBitmap, amPmXCenter - amColorBitmap.getWidth() / 2, amPmYCenter - amColorBitmap.getHeight() / 2, ambientColorTintPaint);
								} else {
									canvas.drawBitmap(pmColorBitmap, amPmXCenter - pmColorBitmap.getWidth() / 2, amPmYCenter - pmColorBitmap.getHeight() / 2, ambientColorTintPaint);
								}
							} else {
								// The AM or PM choice reads the same calendar instant used for the
								// hour digits.
								if (digitalCalendar.get(Calendar.AM_PM) == Calendar.AM) {
									canvas.drawBitmap(amShadowBitmap, amPmXCenter - amShadowBitmap.getWidth() / 2, amPmYCenter - amShadowBitmap.getHeight() / 2, backgroundBitmapPaint);
									canvas.drawBitmap(amColorBitmap, amPmXCenter - amColorBitmap.getWidth() / 2, amPmYCenter - amColorBitmap.getHeight() / 2, colorSecondsTintBitmapPaint);
								} else {
									canvas.drawBitmap(pmShadowBitmap, amPmXCenter - pmShadowBitmap.getWidth() / 2, amPmYCenter - pmShadowBitmap.getHeight() / 2, backgroundBitmapPaint);
									canvas.drawBitmap(pmColorBitmap, amPmXCenter - pmColorBitmap.getWidth() / 2, amPmYCenter - pmColorBitmap.getHeight() / 2, colorSecondsTintBitmapPaint);
								}
							}
						}
					}
				}
				break;
			case COMPLICATION_DATE:
				if (!sharedPrefs.getBoolean("isThirdPartyCompDate", false)) {
					if (sharedPrefs.getBoolean("isDateSwitch", true)) {
						// drawCompBackground is called before the date text, so anything it draws
						// sits underneath.
						drawCompBackground(canvas, complicationId, compXCenter,
								compYCenter);
						// setDateStrings keeps the previous dateString1 if the formatter returns
						// null at index 0.
						setDateStrings();

						// Refits only when the text changes: the size is reset to 23 units and
						// then shrunk to fit 80% of the slot width.
						if (!dateString1.equals(tempDate)) {
							resetTextPaint(datePaint, 23);
							resizePaintTextSize(dateString1, elementWidth, datePaint);
							tempDate = dateString1;
						}

						// A baseline a quarter of the text size below center roughly centers the
						// text vertically.
						canvas.drawText(dateString1, compXCenter, compYCenter
								+ datePaint.getTextSize() * 0.25f, datePaint);
					}
				}
				break;
			case COMPLICATION_WATCH:
				if (!sharedPrefs.getBoolean("isThirdPartyCompWatch", false)) {
					// The built-in watch battery is off by default.
					if (sharedPrefs.getBoolean("isWatchSwitch", false)) {
						// The text baseline is 1.2 text sizes below center, and the icon spans
						// from 1.1 to 0.1 icon heights above it, so the icon stacks over the text.
						drawCompBackground(canvas, complicationId, compXCenter, compYCenter);

						// Battery Percent Text
						canvas.drawText(sharedPrefs.getString("watchBattery", "100%"), compXCenter, compYCenter + watchBatteryTextPaint.getTextSize() * 1.2f, watchBatteryTextPaint);

						// Battery Image
						canvas.drawBitmap(watchIconBitmap, compXCenter - watchIconBitmap.getWidth() / 2, compYCenter - watchIconBitmap.getHeight() * 1.10f, watchBitmapPaint);
					}
				} else {
					// Third-party data is stored as an underscore-joined string. An empty string
					// splits into one field, which is fewer than seven, so drawThirdPartyComp
					// draws nothing.
					drawThirdPartyComp(canvas, complicationId, sharedPrefs.getString("COMPLICATION_WATCH_DATA", "").split("_"), compXCenter,
							compYCenter);
				}
				break;
			case COMPLICATION_PHONE:
				if (!sharedPrefs.getBoolean("isThirdPartyCompPhone", false)) {
					if (sharedPrefs.getBoolean("isPhoneSwitch", false)) {
						drawCompBackground(canvas, complicationId, compXCenter, compYCenter);

						// Battery Percent Text
						canvas.drawText(sharedPrefs.getString("phoneBattery", "100%"),
								compXCenter,
								compYCenter
										+ phoneBatteryTextPaint.getTextSize()
										* 1.2f, phoneBatteryTextPaint);

						// Battery Image
						canvas.drawBitmap(phoneIconBitmap,
								compXCenter - phoneIconBitmap.getWidth() / 2,
								compYCenter
										- phoneIconBitmap.getHeight() * 1.10f,
								phoneBitmapPaint);
					}
				} else {

					drawThirdPartyComp(
							canvas,
							complicationId,
							sharedPrefs.getString("COMPLICATION_PHONE_DATA", "")
									.split("_"), compXCenter, compYCenter);
				}
				break;
			case COMPLICATION_WEATHER:
				if (!sharedPrefs.getBoolean("isThirdPartyCompWeather", false)) {
					if (sharedPrefs.getBoolean("isWeatherSwitch", false)) {
						drawCompBackground(canvas, complicationId, compXCenter, compYCenter);

						// Temperature Text
						canvas.drawText(currentTemp, compXCenter, compYCenter + weatherTextPaint.getTextSize() * 1.2f, weatherTextPaint);

						// Weather Image
						canvas.drawBitmap(weatherIconBitmap, compXCenter - weatherIconBitmap.getWidth() / 2, compYCenter - weatherIconBitmap.getHeight() * 1.10f,
								weatherBitmapPaint);
					}
				} else {
					drawThirdPartyComp(canvas, complicationId, sharedPrefs.getString("COMPLICATION_WEATHER_DATA", "").split("_"),
							compXCenter, compYCenter);
				}
				break;
			case COMPLICATION_STEP:

				if (!sharedPrefs.getBoolean("isThirdPartyCompStep", false)) {
					if (sharedPrefs.getBoolean("isStepSwitch", false)) {
						drawCompBackground(canvas, complicationId, compXCenter, compYCenter);
						// Step count as stored in preferences, 0 when missing.
						stepsTotal = sharedPrefs.getInt("stepsTotal", 0);
						// Adds locale grouping, so 12345 shows as "12,345" in English locales.
						String text = NumberFormat.getNumberInstance(Locale.getDefault()).format(stepsTotal);

						// Refits only when the formatted count changes, starting from 20 units.
						if (!tempStep.equals(text)) {
							resetTextPaint(stepTextPaint, 20);
							// Subtracts the icon width from the text width budget.
							float stepTextWidth = elementWidth - stepCounterBitmap.getWidth();
							resizePaintTextSize(text, stepTextWidth, stepTextPaint);
							tempStep = text;
						}
						// Step Count Text
						canvas.drawText(text, compXCenter, compYCenter + stepTextPaint.getTextSize() * 1.2f, stepTextPaint);

						// Step Counter Image
						canvas.drawBitmap(stepCounterBitmap, compXCenter - stepCounterBitmap.getWidth() / 2, compYCenter - stepCounterBitmap.getHeight() * 1.10f,
								stepBitmapPaint);

					}
				} else {

					drawThirdPartyComp(
							canvas,
							complicationId,
							sharedPrefs.getString("COMPLICATION_STEP_DATA", "")
									.split("_"), compXCenter, compYCenter);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Renders a slot from seven underscore-separated fields: a flag that loads an icon from
	 * storage, top text, bottom text, value, min, max, and a flag for wrapped long text. The first
	 * matching layout is used: "TYPE-ICON", "TYPE-SMALL-IMAGE", wrapped long text, a ranged arc
	 * when a value is present, and short text otherwise.
	 */
	private void drawThirdPartyComp(Canvas canvas, int complicationId, String[] data, float compXCenter, float compYCenter) {

		String compTopText = "";
		String compBottomText = "";
		boolean isLongText = false;

		// Text fits within 80% of the slot width.
		float elementWidth = compWidthArray.get(complicationId) * 0.8f;
		float elementHeight = compHeightArray.get(complicationId);
		Bitmap img = null;

		// -1 marks "no value", which skips the arc layout.
		float compValue = -1;
		float compRangeMaxVal = -1;
		float compRangeMinVal;
		boolean compRangeIsValue = false;

		// With fewer than seven fields every default stays, and nothing is drawn.
		if (data.length >= 7) {
			// Boolean.parseBoolean is true only for "true", ignoring case, so any other text
			// counts as false.
			isLongText = Boolean.parseBoolean(data[0]);

			compRangeIsValue = Boolean.parseBoolean(data[6]);

			// Top text doubles as a layout tag when it equals "TYPE-ICON" or "TYPE-SMALL-IMAGE".
			compTopText = data[1];
			compBottomText = data[2];
			compValue = Float.parseFloat(data[3]);
			compRangeMinVal = Float.parseFloat(data[4]);
			compRangeMaxVal = Float.parseFloat(data[5]);
			// A min of -1 means no range. Otherwise max becomes the span from min, and the value
			// its distance from min. For example, min -20 and max 50 give 70, and min 10 and max
			// 50 give 40, with value 30 giving 20.
			if (compRangeMinVal != -1) {
				// A min of -1 means no range. Otherwise the max becomes the span from min, and the
				// value becomes its distance from min. Min -20 and max 50 give a span of 70; min
				// 10 and max 50 give 40, and a value of 30 then becomes 20.
				if (compRangeMinVal < 0) {
					compRangeMaxVal = compRangeMaxVal + (compRangeMinVal * -1);
				} else {
					compRangeMaxVal = compRangeMaxVal - compRangeMinVal;
				}
				compValue = compValue - compRangeMinVal;
			}

		}

		// The icon is loaded only when field 0 is "true".
		if (isLongText) {
			img = getIcon(complicationId);

		}

		// The icon layouts need both the tag and a loaded icon; without the icon, the later
		// layouts are tried instead.
		if (compTopText.equals("TYPE-ICON") && img != null) {

			drawCompBackground(canvas, complicationId, compXCenter, compYCenter);

			// Draw Icons
			if (img != null) {

				// Icons are fit to twice the slot height, except in the weather and step slots,
				// where they are drawn at their stored size.
				if (complicationId != COMPLICATION_WEATHER && complicationId != COMPLICATION_STEP) {
					img = scaleBitmap(img, elementHeight * 2, true);
				}
				canvas.drawBitmap(
						img,
						compXCenter - img.getWidth() / 2,
						compYCenter - img.getHeight() / 2,
						compIconPaintArray.get(complicationId));

			}

		} else if (compTopText.equals("TYPE-SMALL-IMAGE") && img != null) {

			drawCompBackground(canvas, complicationId, compXCenter, compYCenter);

			// Draw Icons
			if (img != null) {

				// A bottom text of "1" means full slot width; anything else means 75% of it.
				float resizeSize = compWidthArray.get(complicationId);

				if (compBottomText.equals("1")) {
					img = scaleBitmap(img, resizeSize, true);
				} else {
					img = scaleBitmap(img, resizeSize * 0.75f, true);
				}

				// Small images turn grayscale in ambient outline mode and in always-on grayscale
				// mode.
				if (drawAmbient || (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == GRAYSCALE_MODE && sharedPrefs.getBoolean("isAlwaysAmbient", false))) {
					canvas.drawBitmap(
							img,
							compXCenter - img.getWidth() / 2,
							compYCenter - img.getHeight() / 2,
							shortcutBWPaint);
				} else {
					canvas.drawBitmap(
							img,
							compXCenter - img.getWidth() / 2,
							compYCenter - img.getHeight() / 2,
							shortcutPaint);
				}
			}

		} else if (compRangeIsValue) {

			drawCompBackground(canvas, complicationId, compXCenter, compYCenter);

			// Top text is wrapped into up to three lines of about 9 characters, and each line is
			// shrunk to fit the width.
			if (compTopText.length() >= 1) {

				// wrapLongText always returns three entries here, because the top text is not
				// empty.
				ArrayList<String> wrappedText = wrapLongText(compTopText, 9);

				// With an icon above, only two lines fit below it.
				if (img != null) {
					img = scaleBitmap(img, elementHeight, true);
					canvas.drawBitmap(
							img,
							compXCenter - img.getWidth() / 2,
							compYCenter - img.getHeight() * 1.2f,
							compIconPaintArray.get(complicationId));

					// Two lines sit 0.4 and 1.4 text sizes below center, under the icon.
					if (!(wrappedText.get(1) == "")) {
						resetTextPaint(compLongTextPaintArray.get(complicationId), 15);
						resizePaintTextSize(wrappedText.get(0), elementWidth, compLongTextPaintArray.get(complicationId));
						resizePaintTextSize(wrappedText.get(1), elementWidth, compLongTextPaintArray.get(complicationId));
						canvas.drawText(wrappedText.get(0), compXCenter, compYCenter + compLongTextPaintArray.get(complicationId).getTextSize() * 0.4f, compLongTextPaintArray.get(complicationId));
						canvas.drawText(wrappedText.get(1), compXCenter, compYCenter + compLongTextPaintArray.get(complicationId).getTextSize() * 1.4f, compLongTextPaintArray.get(complicationId));
					} else {
						resetTextPaint(compLongTextPaintArray.get(complicationId), 15);
						resizePaintTextSize(wrappedText.get(0), elementWidth, compLongTextPaintArray.get(complicationId));
						canvas.drawText(wrappedText.get(0), compXCenter, compYCenter + compLongTextPaintArray.get(complicationId).getTextSize() * 0.3f, compLongTextPaintArray.get(complicationId));
					}

				} else {
					// Without an icon, three lines are spread around the center, from 0.5 text
					// sizes above it to 1.3 below.
					if (!(wrappedText.get(2) == "")) {
						resetTextPaint(compLongTextPaintArray.get(complicationId), 15);
						resizePaintTextSize(wrappedText.get(0), elementWidth, compLongTextPaintArray.get(complicationId));
						resizePaintTextSize(wrappedText.get(1), elementWidth, compLongTextPaintArray.get(complicationId));
						resizePaintTextSize(wrappedText.get(2), elementWidth, compLongTextPaintArray.get(complicationId));
						canvas.drawText(wrappedText.get(0), compXCenter, compYCenter - compLongTextPaintArray.get(complicationId).getTextSize() * 0.5f, compLongTextPaintArray.get(complicationId));
						canvas.drawText(wrappedText.get(1), compXCenter, compYCenter + compLongTextPaintArray.get(complicationId).getTextSize() * 0.3f, compLongTextPaintArray.get(complicationId));
						canvas.drawText(wrappedText.get(2), compXCenter, compYCenter + compLongTextPaintArray.get(complicationId).getTextSize() * 1.3f, compLongTextPaintArray.get(complicationId));
					} else if (!(wrappedText.get(1) == "")) {
						// Two lines sit just above center and 0.9 text sizes below it.
						resetTextPaint(compLongTextPaintArray.get(complicationId), 15);
						resizePaintTextSize(wrappedText.get(0), elementWidth, compLongTextPaintArray.get(complicationId));
						resizePaintTextSize(wrappedText.get(1), elementWidth, compLongTextPaintArray.get(complicationId));
						canvas.drawText(wrappedText.get(0), compXCenter, compYCenter - compLongTextPaintArray.get(complicationId).getTextSize() * 0.2f, compLongTextPaintArray.get(complicationId));
						canvas.drawText(wrappedText.get(1), compXCenter, compYCenter + compLongTextPaintArray.get(complicationId).getTextSize() * 0.9f, compLongTextPaintArray.get(complicationId));
					} else {
						// A single line sits 0.3 text sizes below center.
						resetTextPaint(compLongTextPaintArray.get(complicationId), 15);
						resizePaintTextSize(wrappedText.get(0), elementWidth, compLongTextPaintArray.get(complicationId));
						canvas.drawText(wrappedText.get(0), compXCenter, compYCenter + compLongTextPaintArray.get(complicationId).getTextSize() * 0.3f, compLongTextPaintArray.get(complicationId));
					}
				}

			}

		} else if (compValue != -1) {

			drawCompBackground(canvas, complicationId, compXCenter, compYCenter);

			// The drawArc overload taking four floats needs API 21, so older devices get only the
			// text and icon.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// Angle 0 is 3 o'clock and angles grow clockwise, so the arc starts at -80, 10
				// degrees past 12, and sweeps up to 340 degrees, leaving a 20-degree gap at the
				// top. A value of 20 in a span of 40 sweeps 170 degrees.
				float arcAngle = (340 / compRangeMaxVal) * compValue;
				float arcPadding;
				// The radius is 0.75 of the slot height for the digital slot and 0.45 of the text
				// width for the others.
				if (complicationId == COMPLICATION_DIGITAL) {
					arcPadding = elementHeight * .75f;
				} else {
					arcPadding = elementWidth * .45f;
				}
				// The grey track is drawn only outside ambient; the progress arc is always drawn.
				if (!drawAmbient) {
					// draw background arc
					canvas.drawArc(compXCenter - arcPadding, compYCenter - arcPadding,
							compXCenter + arcPadding,
							compYCenter + arcPadding,
							-80f, 340f, false, compRangedValue1Paint);
				}
				// draw color arc
				canvas.drawArc(compXCenter - arcPadding, compYCenter - arcPadding,
						compXCenter + arcPadding,
						compYCenter + arcPadding,
						-80f, arcAngle, false, compRangedValue2Paint);
			}

			if (isLongText) {
				img = getIcon(complicationId);
			}

			// With an icon, it sits above center with the top text below it, and the bottom text
			// is not drawn.
			if (img != null) {
				img = scaleBitmap(img, elementHeight * 0.8f, true);
				resetTextPaint(compRangePaintArray.get(complicationId), 15);
				resizePaintTextSize(compTopText, elementWidth * 0.6f, compRangePaintArray.get(complicationId));
				canvas.drawBitmap(
						img,
						compXCenter - img.getWidth() / 2,
						compYCenter - img.getHeight(),
						compIconPaintArray.get(complicationId));
				canvas.drawText(compTopText, compXCenter, compYCenter + compRangePaintArray.get(complicationId).getTextSize(), compRangePaintArray.get(complicationId));
			} else {
				// Without an icon, the top and bottom texts are each fit to 60% of the width and
				// stacked around center.
				resetTextPaint(compRangePaintArray.get(complicationId), 15);
				resizePaintTextSize(compTopText, elementWidth * 0.6f, compRangePaintArray.get(complicationId));
				canvas.drawText(compTopText, compXCenter, compYCenter - compRangePaintArray.get(complicationId).getTextSize() * 0.3f, compRangePaintArray.get(complicationId));
				resetTextPaint(compRangePaintArray.get(complicationId), 15);
				resizePaintTextSize(compBottomText, elementWidth * 0.6f, compRangePaintArray.get(complicationId));
				canvas.drawText(compBottomText, compXCenter, compYCenter + compRangePaintArray.get(complicationId).getTextSize() * 0.9f, compRangePaintArray.get(complicationId));
			}

		} else {

			// Short text needs a non-empty top text; otherwise the slot stays blank.
			if (compTopText.length() >= 1) {

				drawCompBackground(canvas, complicationId, compXCenter, compYCenter);

				if (isLongText) {
					img = getIcon(complicationId);
				}

				// With an icon, the top text goes below it and the bottom text is left out.
				if (img != null) {
					img = scaleBitmap(img, elementHeight, true);
					resetTextPaint(compShortTextPaintArray.get(complicationId), 15);
					resizePaintTextSize(compTopText, elementWidth, compShortTextPaintArray.get(complicationId));
					canvas.drawBitmap(
							img,
							compXCenter - img.getWidth() / 2,
							compYCenter - img.getHeight(),
							compIconPaintArray.get(complicationId));
					canvas.drawText(compTopText, compXCenter, compYCenter + compShortTextPaintArray.get(complicationId).getTextSize(), compShortTextPaintArray.get(complicationId));
				} else {
					// Both texts are fit with the same paint, so the second fit can only shrink
					// the size further, and both lines share that final size.
					resetTextPaint(compShortTextPaintArray.get(complicationId), 15);
					resizePaintTextSize(compTopText, elementWidth, compShortTextPaintArray.get(complicationId));
					resizePaintTextSize(compBottomText, elementWidth, compShortTextPaintArray.get(complicationId));
					canvas.drawText(compTopText, compXCenter, compYCenter - compShortTextPaintArray.get(complicationId).getTextSize() * 0.3f, compShortTextPaintArray.get(complicationId));
					canvas.drawText(compBottomText, compXCenter, compYCenter + compShortTextPaintArray.get(complicationId).getTextSize() * 0.9f, compShortTextPaintArray.get(complicationId));
				}

			}
		}
	}

	/**
	 * Greedy word wrap that returns exactly three entries, with "" for unused lines, or an empty
	 * list for empty text. Each line starts with the next remaining word, even one longer than
	 * maxChars. Following words are added while the line length plus the word length stays within
	 * maxChars, without counting the space. Once a word fails, no later word joins that line.
	 * "Heart rate now" with 9 gives "Heart rate", "now" and "".
	 */
	private ArrayList<String> wrapLongText(String text, int maxChars) {

		// Splitting on single spaces means repeated spaces produce empty words.
		ArrayList<String> listString = new ArrayList<>(Arrays.asList(text.split(" ")));
		ArrayList<String> results = new ArrayList<>();
		if (text.length() >= 1) {
			for (int j = 0; j < 3; j++) {
				StringBuilder sbString = new StringBuilder();
				ArrayList<Integer> wordIndex = new ArrayList<>();
				// Once every word is used, the remaining passes add "".
				if (listString.size() >= 1) {
					boolean canAdd = true;
					for (int i = 0; i < listString.size(); i++) {
						// The first word always starts the line, so a word longer than maxChars
						// gets a line of its own.
						if (sbString.length() == 0) {
							sbString.append(listString.get(i));
							wordIndex.add(i);
						} else if ((sbString.length() + listString.get(i).length() <= maxChars) && canAdd == true) {
							sbString.append(" ");
							sbString.append(listString.get(i));
							wordIndex.add(i);
						} else {
							canAdd = false;
						}
					}
					// Used words are removed from the highest index down, so earlier indices stay
					// valid during removal.
					if (wordIndex.size() >= 1) {
						// Reversing the ascending list of indices gives that descending order.
						Collections.reverse(wordIndex);
						for (Integer index : wordIndex) {
							listString.remove(index.intValue());
						}
					}
				}
				// An empty builder means no words remained for this pass.
				if (sbString.length() >= 1) {
					results.add(sbString.toString());
				} else {
					results.add("");
				}
			}
		}

		return results;

	}

	private void drawCompBackground(Canvas canvas, int complicationId, float compXCenter, float compYCenter) {

	}

	/**
	 * Draws the date, battery, weather and step slots, plus the divider art for each pair. A
	 * divider appears only when both members of its pair are enabled, either built-in or
	 * third-party.
	 */
	private void drawDigital(Canvas canvas) {

		// The slots are drawn before the dividers, so the divider art sits on top of them.
		drawComplications(COMPLICATION_DATE, canvas);

		drawComplications(COMPLICATION_WATCH, canvas);

		drawComplications(COMPLICATION_PHONE, canvas);

		drawComplications(COMPLICATION_WEATHER, canvas);

		drawComplications(COMPLICATION_STEP, canvas);

		// The color path draws a shadow and a tinted layer for each divider; ambient draws only
		// the color layer in the ambient color.
		if (!drawAmbient) {

			// Top-pair divider, shown only when both watch and phone are on.
			if ((sharedPrefs.getBoolean("isWatchSwitch", false)
					|| sharedPrefs.getBoolean("isThirdPartyCompWatch", false))
					&& (sharedPrefs.getBoolean("isPhoneSwitch", false)
					|| sharedPrefs.getBoolean("isThirdPartyCompPhone",
					false))) {
				// The divider is placed by fixed fractions of its own size, measured from the face
				// center and the phone slot's y.
				canvas.drawBitmap(compSmallShadowBitmap, mCenterX - compSmallShadowBitmap.getWidth() * 0.085365854f, compYCenterArray.get(COMPLICATION_PHONE) - compSmallShadowBitmap.getHeight() * 0.38513514f, backgroundBitmapPaint);
				canvas.drawBitmap(compSmallColorBitmap, mCenterX - compSmallColorBitmap.getWidth() * 0.085365854f, compYCenterArray.get(COMPLICATION_PHONE) - compSmallColorBitmap.getHeight() * 0.38513514f, colorHighlightTintBitmapPaint);
			}

			if ((sharedPrefs.getBoolean("isWeatherSwitch", false)
					|| sharedPrefs.getBoolean("isThirdPartyCompWeather",
					false))
					&& (sharedPrefs.getBoolean("isStepSwitch", false)
					|| sharedPrefs.getBoolean("isThirdPartyCompStep",
					false))) {
				canvas.drawBitmap(compLargeShadowBitmap, mCenterX - compLargeShadowBitmap.getWidth() * 0.074074075f, compYCenterArray.get(COMPLICATION_WEATHER) - compLargeShadowBitmap.getHeight() * 0.41584158f, backgroundBitmapPaint);
				canvas.drawBitmap(compLargeColorBitmap, mCenterX - compLargeColorBitmap.getWidth() * 0.074074075f, compYCenterArray.get(COMPLICATION_WEATHER) - compLargeColorBitmap.getHeight() * 0.41584158f, colorHighlightTintBitmapPaint);
			}
		} else {
			// Ambient shows the same dividers under the same conditions, using only the color
			// layer.
			if ((sharedPrefs.getBoolean("isWatchSwitch", false)
					|| sharedPrefs.getBoolean("isThirdPartyCompWatch", false))
					&& (sharedPrefs.getBoolean("isPhoneSwitch", false)
					|| sharedPrefs.getBoolean("isThirdPartyCompPhone",
					false))) {
				// The ambient paint flattens the divider to the ambient color.
				canvas.drawBitmap(compSmallColorBitmap, mCenterX - compSmallColorBitmap.getWidth() * 0.085365854f, compYCenterArray.get(COMPLICATION_PHONE) - compSmallColorBitmap.getHeight() * 0.38513514f, ambientColorTintPaint);
			}

			if ((sharedPrefs.getBoolean("isWeatherSwitch", false)
					|| sharedPrefs.getBoolean("isThirdPartyCompWeather",
					false))
					&& (sharedPrefs.getBoolean("isStepSwitch", false)
					|| sharedPrefs.getBoolean("isThirdPartyCompStep",
					false))) {
				canvas.drawBitmap(compLargeColorBitmap, mCenterX - compLargeColorBitmap.getWidth() * 0.074074075f, compYCenterArray.get(COMPLICATION_WEATHER) - compLargeColorBitmap.getHeight() * 0.41584158f, ambientColorTintPaint);
			}
		}
	}

	/**
	 * Only the time is updated here; the zone was set elsewhere and is kept.
	 */
	private void setTime() {
		analogCalendar.setTimeInMillis(System.currentTimeMillis());
	}

	/**
	 * Registers the zone receiver only outside widget mode. isWatchfaceReady becomes true even
	 * when hiding, so it records that setup finished rather than visibility.
	 */
	public void onVisibilityChanged(boolean visible) {
		if (visible) {
			if (!isWidget) {
				registerReceiver();
			}

			initFormats();
		} else {
			if (!isWidget) {
				unregisterReceiver();
			}
		}
		// Both branches reach here, so any call lets onDraw draw the background.
		isWatchfaceReady = true;
	}

	/**
	 * The flag keeps registration and unregistration paired; unregistering a receiver that is not
	 * registered throws IllegalArgumentException.
	 */
	public void registerReceiver() {
		if (!isReceiverRegistered) {
			isReceiverRegistered = true;
			context.registerReceiver(digitalTimeReceiver, new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED));
		}
	}

	/**
	 * Safe to call repeatedly; only the first call after a registration unregisters.
	 */
	public void unregisterReceiver() {
		if (isReceiverRegistered) {
			isReceiverRegistered = false;
			context.unregisterReceiver(digitalTimeReceiver);
		}
	}

	/*
	 * Creates the day of week and date formats bound to the digital calendar.
	 */
	private void initFormats() {
		// Must run after digitalCalendar exists. setCalendar makes both formats use that
		// calendar's zone.
		dayOfWeekFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
		dayOfWeekFormat.setCalendar(digitalCalendar);
		dateFormat = new SimpleDateFormat("MMM, d", Locale.getDefault());
		dateFormat.setCalendar(digitalCalendar);
	}

	@Override
	public void onConnected(Bundle bundle) {
		Log.d(TAG, "connected GoogleAPI");
		stepsRequested = false;
	}

	@Override
	public void onConnectionSuspended(int cause) {
		Log.e(TAG, "suspended GoogleAPI");
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Log.e(TAG, "connectionFailed GoogleAPI");
	}

	public boolean isWatchfaceReady() {
		return isWatchfaceReady;
	}

	/**
	 * Subtracts degrees on each call and resets to 0 on reaching -360 or below. In steps of 7 from
	 * 0 it goes down to -357, and the next step gives -364, which resets to 0.
	 */
	private void setBackgroundRotateDegree(int degrees) {
		backgroundRotateDegree = backgroundRotateDegree - degrees;
		if (backgroundRotateDegree <= -360) {
			backgroundRotateDegree = 0;
		}
	}

	/**
	 * Builds the text in the unit chosen by isCelciusRadio (Celsius by default) and saves it under
	 * "temp" with a synchronous commit. 13 in Celsius gives "13°".
	 */
	public void setTemp() {
		if (sharedPrefs.getBoolean("isCelciusRadio", true)) {
			currentTemp = tempInCelcius + "°";
			prefEditor.putString("temp", currentTemp);
			prefEditor.commit();

		} else {
			currentTemp = tempInFahrenheit + "°";
			prefEditor.putString("temp", currentTemp);
			prefEditor.commit();
		}
	}

	/**
	 * Strips "%" and parses, so "85%" gives 85. Unparsable text falls back to 100.
	 */
	private int getBatteryPercent(final String batPer) {
		int integerValue = 100;
		try {
			// Only the first "%" matters in practice, though replace removes every one.
			integerValue = Integer.parseInt(batPer.replace("%", ""));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return integerValue;
	}

	public void setNumbers() {

	}

	/**
	 * Builds the date text from the "dateFormat" preference (default 2), with dateLines and
	 * isAbrev.
	 */
	public void setDateStrings() {

		DateFormatter df = new DateFormatter(dateLines,
				sharedPrefs.getInt("dateFormat", 2),
				isAbrev);

		String[] dateStringArray = df.getDateStringArray();

		// A null first entry keeps the previous date string.
		if (dateStringArray[0] != null) {
			dateString1 = dateStringArray[0];
		}
	}

	/**
	 * The stored temperature is treated as Fahrenheit: it is used directly for tempInFahrenheit
	 * and converted for tempInCelcius. The weather icon is fit to 1.2 times the weather slot
	 * height, so compHeightArray must already be filled.
	 */
	public void setWeather() {

		Log.d(TAG, "setWeather: ");

		drawClock = false;

		// Missing data reads as 0 degrees Fahrenheit before conversion.
		tempInCelcius = ConverterUtil.convertFahrenheitToCelsius(pelteraData
				.getInt("currentTemp", 0));
		tempInFahrenheit = pelteraData.getInt("currentTemp", 0);
		setTemp();

		// Condition -1, used when nothing is stored, is passed to the icon lookup like any other
		// code.
		weatherIconBitmap = scaleBitmap(
				WeatherIcons.getWeatherIcon(pelteraData.getInt(
						"weatherCondition", -1), context), compHeightArray
						.get(COMPLICATION_WEATHER) * 1.2f, true);

		drawClock = true;
	}

	/**
	 * Same scheduling as start: 80 ms on a 300-px screen, 20 ms otherwise.
	 */
	public void updateSeconds() {
		if (mHandler != null) {
			if (screenWidth == 300) {
				mHandler.postDelayed(refreshWatchRunnable, 80);
			} else {
				mHandler.postDelayed(refreshWatchRunnable, 20);
			}
		}
	}

	/**
	 * Applies the zone ids chosen in preferences, or the system zone for "default".
	 * TimeZone.getTimeZone returns GMT for an id it does not recognise.
	 */
	public void setTimeZones() {

		// The analog and digital calendars are set independently, so they can show different
		// zones.
		if (!sharedPrefs.getString("analogTimeZoneSelectedId", "default").equals("default")) {
			analogCalendar.setTimeZone(TimeZone
					.getTimeZone(sharedPrefs.getString("analogTimeZoneSelectedId", "default")));

		} else {
			analogCalendar.setTimeZone(TimeZone.getDefault());

		}

		if (!sharedPrefs.getString("digitalTimeZoneSelectedId", "default").equals("default")) {

			digitalCalendar.setTimeZone(TimeZone
					.getTimeZone(sharedPrefs.getString("digitalTimeZoneSelectedId", "default")));

		} else {
			digitalCalendar.setTimeZone(TimeZone.getDefault());
		}

	}

	/**
	 * Runs setup off the main thread and then starts drawing on the main thread.
	 */
	private class SetupTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... voids) {
			try {
				setupEverything();
				scaleAllImages();
				setPaintTextSizes();
			} catch (OutOfMemoryError e) {
				Log.d(TAG, "OutOfMemoryError");
				e.printStackTrace();
			} catch (Exception e) {
				Log.d(TAG, "Exception");
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			onVisibilityChanged(true);
			prefEditor.putBoolean("drawWatchfaceSetup", true).commit();

			// Widgets get no handler or loop; they are redrawn only through onDraw calls.
			if (!isWidget) {
				// start and updateSeconds post to this handler, and endWatchRefresh removes posts
				// from it.
				mHandler = new Handler();
				refreshWatchRunnable = new Runnable() {
					@Override
					public void run() {
						onDraw();
						start();
					}
				};
			}
			// Zones are applied before the first draw, so the first frame shows the chosen zones.
			setTimeZones();
			onDraw();
			// Running the runnable draws once more and posts the next frame, which starts the
			// loop.
			refreshWatchRunnable.run();
		}
	}

	/*
	 * Stops the repeating draw loop.
	 */
	public void endWatchRefresh() {
		if (mHandler != null) {
			mHandler.removeCallbacks(refreshWatchRunnable);
		}
	}

	public boolean isWidget() {
		return isWidget;
	}

	public void setWidget(boolean isWidget) {
		this.isWidget = isWidget;
	}

	public boolean isLiveWallpaper() {
		return isLiveWallpaper;
	}

	/**
	 * Only the flag changes; it takes effect on the next onDraw.
	 */
	public void setLiveWallpaper(boolean isLiveWallpaper) {
		this.isLiveWallpaper = isLiveWallpaper;
	}

	/**
	 * Recycled bitmaps cannot be drawn afterwards, so callers rebuild them through
	 * createWatchWidget right after this call.
	 */
	public void recycleAllBitmaps() {

		Log.d(TAG, "recycleAllBitmaps()");

		recycleBitmap(pmShadowBitmap);
		recycleBitmap(pmColorBitmap);
		recycleBitmap(amShadowBitmap);
		recycleBitmap(amColorBitmap);
		recycleBitmap(compSmallShadowBitmap);
		recycleBitmap(compSmallColorBitmap);
		recycleBitmap(compLargeShadowBitmap);
		recycleBitmap(compLargeColorBitmap);
		recycleBitmap(emptyWatch);
		recycleBitmap(watchIconBitmap);
		recycleBitmap(phoneIconBitmap);
		recycleBitmap(weatherIconBitmap);
		recycleBitmap(stepCounterBitmap);
	}
}
