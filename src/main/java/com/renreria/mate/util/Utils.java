/*
 * Static helpers for the app: dp and screen queries, checks for location, Bluetooth and resolvable
 * intents, bitmap rotation, date and version text, and seeding of bundled sample data. Sample
 * notes are read from raw resources, deserialized into layers and stored through DatabaseManager,
 * while other raw files are copied byte for byte into the raw files folder. The methods are mostly
 * independent; getBambooPaperApplicationIntent relies on getAppIntent, and getDateStringFromMillis
 * relies on one shared Calendar.
 */
package com.renreria.mate.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.location.LocationManager;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.renreria.mate.BuildConfig;
import com.renreria.mate.R;
import com.renreria.mate.cloud.manager.Layer;
import com.renreria.mate.cloud.manager.Note;
import com.renreria.mate.model.StrokeSerializer;
import com.renreria.mate.persistence.DatabaseManager;
import com.renreria.mate.persistence.PathResolver;
import com.renreria.mate.preferences.MateConfiguration;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Locale;

public class Utils {

	private static final String TAG = "Utils";
	private static final boolean DEBUG = false;

	public static float convertDpToPixel(float dp, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// Scales by densityDpi over the 160 dpi baseline with float division, so 10 dp at 480 dpi
		// gives 30 px.
		return dp * (metrics.densityDpi / 160f);
	}

	/**
	 * Returns an intent to open Bamboo Paper, or null if no activity can handle any of its links.
	 */
	public static Intent getBambooPaperApplicationIntent(Context context) {
		PackageManager packageManager = context.getPackageManager();

		String bambooPaperMarketLink = context.getResources().getString(R.string.settings_other_apps_bamboo_paper_market_link);
		String bambooPaperWebLink = context.getResources().getString(R.string.settings_other_apps_bamboo_paper_web_link);

		Intent intent = null;
		// The market link is tried first and the web link second; the first link some installed
		// activity can open wins, otherwise the result stays null.
		for (String link : new String[]{bambooPaperMarketLink, bambooPaperWebLink}) {
			intent = getAppIntent(packageManager, link);
			if (intent != null) {
				break;
			}
		}

		return intent;
	}

	public static Intent getAppIntent(PackageManager packageManager, String link) {
		Uri uri = Uri.parse(link);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// Returning null when no activity matches lets callers check before startActivity, which
		// would otherwise throw.
		if (packageManager.queryIntentActivities(intent, 0).size() <= 0) {
			intent = null;
		}
		return intent;
	}

	/**
	 * Returns true if the location is enabled, false otherwise.
	 */
	public static boolean isLocationEnabled(Context context) {
		final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Either the GPS or the network provider being on counts as enabled.
		return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
				manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	public enum DisplayAttr {
		WIDTH, HEIGHT;
	}

	/**
	 * Returns the requested dimension of the default display in pixels.
	 */
	public static int getScreenAttributes(Context context, Utils.DisplayAttr attr) {
		int attrValue = 0;
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		display.getMetrics(metrics);
		// With only two enum values one branch always sets the result; the initial 0 is only a
		// default.
		if (attr.equals(DisplayAttr.HEIGHT)) {
			attrValue = metrics.heightPixels;
		} else if (attr.equals(DisplayAttr.WIDTH)) {
			attrValue = metrics.widthPixels;
		}
		return attrValue;
	}

	/**
	 * Checks if the app is a BraveTec variant.
	 */
	public static boolean isBravetecVariant() {
		// A substring, case-sensitive check, so any flavor whose name contains "bravetec" matches.
		return BuildConfig.FLAVOR.contains(BRAVETEC_VARIANT);
	}

	private static final String BRAVETEC_VARIANT = "bravetec";

	public static boolean isBluetoothEnabled(Context context) {
		boolean wasEnableSuccessful = false;
		BluetoothManager mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter != null) {
			// Only reads the adapter state and enables nothing; a device with no adapter reports
			// false.
			wasEnableSuccessful = mBluetoothAdapter.isEnabled();
		}
		return wasEnableSuccessful;
	}

	public static Bitmap rotateBitmap(Bitmap bitmap, float degrees) {
		Matrix mtx = new Matrix();
		mtx.postRotate(degrees);
		// Filtering smooths the rotated pixels; for 90 or 270 degrees the output width and height
		// swap.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mtx, true);
	}

	/**
	 * One instance is shared by every call, so each call sets its time before reading fields.
	 */
	private static final Calendar calendar = Calendar.getInstance();

	public static String getDateStringFromMillis(long millis) {
		calendar.setTimeInMillis(millis);
		// Builds "day shortMonth year" with the month name in the default locale and the day not
		// zero-padded.
		return calendar.get(Calendar.DAY_OF_MONTH) + " " +
				calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + " " +
				calendar.get(Calendar.YEAR);
	}

	private static final int[] dummyVG = {R.raw.note_1, R.raw.note_2, R.raw.note_3, R.raw.note_4, R.raw.note_5, R.raw.note_6,
			R.raw.note_7, R.raw.note_8, R.raw.note_9, R.raw.note_10};

	public static void initDummyDataInDb(final Context context) {
		long currentTimeMillis = System.currentTimeMillis();
		final DatabaseManager databaseManager = DatabaseManager.getInstance(context);

		// Each resource becomes its own note with one layer, and all notes share the timestamp
		// taken once above; an unreadable resource is skipped.
		for (int id : dummyVG) {
			byte[] drawableBytes = null;
			try {
				final InputStream inputStream = context.getResources().openRawResource(id);
				drawableBytes = FileUtils.readFully(inputStream);
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (drawableBytes != null) {
				Note dummyNote = new Note(currentTimeMillis, 0, 592, 864,
						MateConfiguration.getAppStream());
				Layer dummyLayer = new Layer(dummyNote, currentTimeMillis);
				dummyNote.addLayer(dummyLayer);
				// The bytes are copied into a native ByteBuffer, the form
				// StrokeSerializer.deserialize takes.
				ByteBuffer byteBuffer = com.renreria.ink.utils.Utils.createNativeByteBuffer(drawableBytes);
				dummyLayer.setStrokes(new StrokeSerializer().deserialize(byteBuffer, dummyLayer));
				databaseManager.addNote(dummyNote, null);
			}
		}
	}

	/**
	 * Copies the bundled raw files into the raw files folder.
	 */
	public static void copyRawFiles(final Context context) {
		// rawIds and rawNames are parallel arrays matched by index and must stay the same length;
		// a failed copy is printed and the loop goes on.
		for (int i = 0; i < rawIds.length; i++) {
			try {
				copyFilesToSDCard(context, rawIds[i], PathResolver.getInstance(context).getRawFilesFolder().getAbsolutePath() + "/" + rawNames[i]);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private static int[] rawIds = {R.raw.r_1467991588238_1, R.raw.r_1467991668919_1, R.raw.r_1467991676181_1};
	private static String[] rawNames = {"1467991588238_1.raw", "1467991668919_1.raw", "1467991676181_1.raw"};

	private static void copyFilesToSDCard(final Context context, final int srcFileId, final String targetFileName) throws IOException {
		final int BUF_SIZE = 1024;
		// read the contents of the file in to a buffer

		byte[] buffer = new byte[BUF_SIZE];
		int readCount = 0;
		// Try-with-resources closes both streams even when reading or writing fails.
		try (final InputStream inputStream = context.getResources().openRawResource(srcFileId)) {
			try (final FileOutputStream output = new FileOutputStream(targetFileName)) {
				readCount = inputStream.read(buffer);
				// read returns -1 at end of stream, which ends the loop.
				while (readCount > 0) {
					output.write(buffer, 0, readCount);
					readCount = inputStream.read(buffer);
				}
			}
		}
	}

	public static int getDeviceDisplayRefreshRate(Context context) {
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		// Falls back to 60 when no WindowManager is available.
		if (windowManager == null) return 60;
		Display display = windowManager.getDefaultDisplay();
		// The float rate is truncated, so 59.94 becomes 59.
		return (int) display.getRefreshRate();
	}

	public static boolean isAppForeground() {
		// True while the process lifecycle is STARTED or RESUMED.
		return (ProcessLifecycleOwner.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED));
	}

	public static String getAppVersion(Context context) {
		// An empty string is returned when the package lookup fails.
		String versionName = "";
		try {
			versionName = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	public static double getStorageInGB(final long amountBytes) {
		// Divides by 2^30, which still fits in an int, as a double so fractions survive;
		// 1073741824 bytes gives 1.0 and 536870912 gives 0.5.
		return amountBytes / (double) (1024 * 1024 * 1024);
	}
}
