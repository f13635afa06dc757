package de.jalmetix.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import de.jalmetix.interfaces.IOperationDone;
import de.jalmetix.main.RMActivity;
import de.jalmetix.scarpedAPI.GeodCoordDouble;
import de.jalmetix.scarpedAPI.GeodCoordFloat;
import de.jalmetix.scarpedAPI.FloatArray;
import de.jalmetix.scarpedAPI.IntArray;
import de.jalmetix.scarpedAPI.ScarpedApplication;
import de.jalmetix.scarpedAPI.ShapeObject;
import de.jalmetix.scarpedAPI.SizeTypeArray;
import de.jalmetix.scarpedAPI.SwigVector;
import de.jalmetix.scarpedAPI.UCharArray;
import de.jalmetix.scarpedAPI.Vector4f;

/**
 * Helpers shared by all parts of the app: translations, the image loader, toasts and messages,
 * dp/px conversion, main and background thread runners, colours and conversions of the engine's
 * array types.
 */
public final class CommonUtils {

	private CommonUtils() {
	}

	/**
	 * Ground resolution in metres per pixel of the OSM (256 px) tiles at the equator, by zoom level
	 * 0..22: 156543.03 m at zoom 0, halved with each level.
	 */
	public static final double[] OSM_ZOOM_LEVEL_RESOLUTIONS = new double[23];

	static {
		for (int zoom = 0; zoom < OSM_ZOOM_LEVEL_RESOLUTIONS.length; zoom++) {
			OSM_ZOOM_LEVEL_RESOLUTIONS[zoom] = 2 * Math.PI * 6378137.0 / 256.0 / Math.pow(2, zoom);
		}
	}

	/**
	 * A size in bytes in the largest unit that keeps the value at 1 or above (1024 steps), e.g.
	 * 2,500,000 gives value 2 and unit "MB". The value is rounded down.
	 */
	public static class DisplayableSize {
		private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};
		private static final BigInteger STEP = BigInteger.valueOf(1024);

		public int value;
		public String unit;

		public DisplayableSize(BigInteger size) {
			BigInteger rest = (size == null) ? BigInteger.ZERO : size;
			int unitIndex = 0;
			while (rest.compareTo(STEP) >= 0 && unitIndex < UNITS.length - 1) {
				rest = rest.divide(STEP);
				unitIndex++;
			}
			value = rest.intValue();
			unit = UNITS[unitIndex];
		}
	}

	public static class Triplet<A, B, C> {
		public final A first;
		public final B second;
		public final C third;

		public Triplet(A first, B second, C third) {
			this.first = first;
			this.second = second;
			this.third = third;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof Triplet)) {
				return false;
			}
			Triplet<?, ?, ?> t = (Triplet<?, ?, ?>) o;
			return equal(first, t.first) && equal(second, t.second) && equal(third, t.third);
		}

		private static boolean equal(Object a, Object b) {
			return a == null ? b == null : a.equals(b);
		}

		@Override
		public int hashCode() {
			return 31 * (31 * (first == null ? 0 : first.hashCode()) + (second == null ? 0 : second.hashCode()))
					+ (third == null ? 0 : third.hashCode());
		}
	}

	// ------------------------------------------------------------------ translations

	/**
	 * The text for the key in the current language, from the engine's translations. Without a
	 * translation (or before the engine exists) the key itself is returned; null gives "".
	 */
	public static String translateString(String key) {
		if (key == null) {
			return "";
		}
		ScarpedApplication app = scarpedApplication();
		if (app == null || app.getInternationalizationAPI() == null) {
			return key;
		}
		return app.getInternationalizationAPI().translateString(key);
	}

	private static ScarpedApplication scarpedApplication() {
		ScarpedApp scarpedApp = ScarpedApp.getInstance();
		return (scarpedApp == null) ? null : scarpedApp.getScarpedApp();
	}

	/**
	 * Translates the texts of all TextViews below the view (their layout text is a translation key)
	 * and loads the image of every ImageView whose tag is an image name from the persistents'
	 * images folder.
	 */
	public static void translateTextViewsAndLoadImages(View view) {
		if (view == null) {
			return;
		}
		if (view instanceof TextView) {
			TextView textView = (TextView) view;
			if (!(view instanceof EditText) && textView.getText() != null && textView.getText().length() > 0) {
				textView.setText(translateString(textView.getText().toString()));
			}
			if (textView.getHint() != null && textView.getHint().length() > 0) {
				textView.setHint(translateString(textView.getHint().toString()));
			}
		} else if (view instanceof ImageView && view.getTag() instanceof String) {
			String name = (String) view.getTag();
			if (!name.isEmpty()) {
				if (name.indexOf('.') < 0) {
					name = name + ".png";
				}
				getImageLoader().displayImage("file://" + getImagesDir() + name, (ImageView) view);
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				translateTextViewsAndLoadImages(group.getChildAt(i));
			}
		}
	}

	// ------------------------------------------------------------------ images

	/**
	 * The app's image loader, set up with the default configuration at first use.
	 */
	public static RMImageLoader getImageLoader() {
		RMImageLoader loader = RMImageLoader.getInstance();
		if (!loader.isInited()) {
			synchronized (CommonUtils.class) {
				if (!loader.isInited()) {
					loader.init(ImageLoaderConfiguration.createDefault(ScarpedApp.getInstance()));
				}
			}
		}
		return loader;
	}

	/**
	 * The images folder of the persistents, ending with "/".
	 */
	public static String getImagesDir() {
		return ScarpedApp.getInstance().getScarpedApp().getPersistentsPath() + "images/";
	}

	/**
	 * Image names given by the shape's attribute "name_icons" (comma separated), shown in place of
	 * its name; empty when the shape has none.
	 */
	public static ArrayList<String> getIconNames(ShapeObject shape) {
		ArrayList<String> names = new ArrayList<String>();
		if (shape == null) {
			return names;
		}
		String value = shape.getAttributeValue("name_icons");
		if (value == null) {
			return names;
		}
		for (String name : value.split(",")) {
			if (!name.trim().isEmpty()) {
				names.add(name.trim());
			}
		}
		return names;
	}

	/**
	 * The drawable resource with the text drawn centred on it (white, bold, sized to the image).
	 */
	public static BitmapDrawable getDrawableWithText(Context context, int drawableId, String text) {
		Bitmap source = BitmapFactory.decodeResource(context.getResources(), drawableId);
		if (source == null) {
			int size = (int) convertDpToPixel(32);
			source = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		}
		Bitmap bitmap = source.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		paint.setFakeBoldText(true);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(bitmap.getHeight() / 2.0f);
		Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);
		canvas.drawText(text, bitmap.getWidth() / 2.0f, (bitmap.getHeight() + bounds.height()) / 2.0f, paint);
		return new BitmapDrawable(context.getResources(), bitmap);
	}

	// ------------------------------------------------------------------ toasts and messages

	public static void showStyledToast(final Context context, final String text, final int duration) {
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, text, duration).show();
			}
		});
	}

	public static void showStyledToast(Context context, int textResId, int duration) {
		showStyledToast(context, context.getString(textResId), duration);
	}

	/**
	 * Shows the text in the given toast, so that a new text replaces the one still shown.
	 */
	public static void showStyledToast(Context context, final Toast toast, final String text) {
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				toast.setText(text);
				toast.show();
			}
		});
	}

	public static void presentMessage(String message) {
		presentMessage(null, message, false, null);
	}

	public static void presentMessage(String title, String message) {
		presentMessage(title, message, false, null);
	}

	public static void presentMessage(String message, boolean isError) {
		presentMessage(null, message, isError, null);
	}

	public static void presentMessage(String message, boolean isError, IOperationDone done) {
		presentMessage(null, message, isError, done);
	}

	/**
	 * Shows the message in a dialog over the foreground activity (on the main thread); without
	 * one, as a toast. done runs when the dialog is closed, or at once after a toast. Errors get
	 * no other look than messages.
	 */
	public static void presentMessage(final String title, final String message, final boolean isError, final IOperationDone done) {
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				Activity activity = RMActivity.getForegroundActivity();
				if (activity == null || activity.isFinishing()) {
					Toast.makeText(ScarpedApp.getInstance(), message, Toast.LENGTH_LONG).show();
					if (done != null) {
						done.operationDone();
					}
					return;
				}
				android.app.AlertDialog.Builder builder = new de.jalmetix.utils.AlertDialog.Builder(activity);
				if (title != null) {
					builder.setTitle(title);
				}
				builder.setMessage(message);
				builder.setPositiveButton(translateString("okLabel"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				// the wrapper's Builder refuses a dismiss listener: it goes on the shown dialog
				builder.show().setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						if (done != null) {
							done.operationDone();
						}
					}
				});
			}
		});
	}

	/**
	 * Sizes a shown dialog's window to 90 % of the screen width, at most 480 dp.
	 */
	public static void adjustDialogWindow(Dialog dialog) {
		if (dialog == null) {
			return;
		}
		Window window = dialog.getWindow();
		if (window == null) {
			return;
		}
		DisplayMetrics metrics = dialog.getContext().getResources().getDisplayMetrics();
		int width = (int) Math.min(metrics.widthPixels * 0.9f, convertDpToPixel(480));
		window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
	}

	// ------------------------------------------------------------------ dp / px

	public static float convertDpToPixel(float dp) {
		return dp * ScarpedApp.getInstance().getResources().getDisplayMetrics().density;
	}

	public static float convertPixelsToDp(float px) {
		return px / ScarpedApp.getInstance().getResources().getDisplayMetrics().density;
	}

	// ------------------------------------------------------------------ threads

	private static Handler sUiHandler;
	private static final HashMap<String, Handler> sBackgroundHandlers = new HashMap<String, Handler>();
	private static final String DEFAULT_BACKGROUND_THREAD = "CommonUtilsBackgroundThread";

	public static synchronized Handler uiHandler() {
		if (sUiHandler == null) {
			sUiHandler = new Handler(Looper.getMainLooper());
		}
		return sUiHandler;
	}

	/**
	 * The handler of the default background thread.
	 */
	public static Handler bgHandler() {
		return bgHandler(DEFAULT_BACKGROUND_THREAD);
	}

	/**
	 * The handler of the background thread with that name, started at first use.
	 */
	private static Handler bgHandler(String name) {
		synchronized (sBackgroundHandlers) {
			Handler handler = sBackgroundHandlers.get(name);
			if (handler == null || !handler.getLooper().getThread().isAlive()) {
				HandlerThread thread = new HandlerThread(name);
				thread.start();
				handler = new Handler(thread.getLooper());
				sBackgroundHandlers.put(name, handler);
			}
			return handler;
		}
	}

	/**
	 * Runs at once when called on the main thread, otherwise posts to it.
	 */
	public static void runOnMainThread(Runnable runnable) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			runnable.run();
		} else {
			uiHandler().post(runnable);
		}
	}

	public static void runOnMainThread(Runnable runnable, long delayMillis) {
		uiHandler().postDelayed(runnable, delayMillis);
	}

	public static void runOnBackgroundThread(Runnable runnable) {
		bgHandler().post(runnable);
	}

	public static void runOnBackgroundThread(long delayMillis, Runnable runnable) {
		bgHandler().postDelayed(runnable, delayMillis);
	}

	public static void runOnBackgroundThread(String threadName, Runnable runnable) {
		bgHandler(threadName).post(runnable);
	}

	public static void runOnBackgroundThread(String threadName, long delayMillis, Runnable runnable) {
		bgHandler(threadName).postDelayed(runnable, delayMillis);
	}

	/**
	 * Index of the reference that holds the object, or -1.
	 */
	public static <T> int findInWeakRefArray(T object, List<WeakReference<T>> references) {
		for (int i = 0; i < references.size(); i++) {
			if (references.get(i).get() == object) {
				return i;
			}
		}
		return -1;
	}

	// ------------------------------------------------------------------ colours

	/**
	 * An engine colour (RGBA 0..1) as an Android colour int.
	 */
	public static int getColor(Vector4f color) {
		return Color.argb(toByte(color.getW()), toByte(color.getX()), toByte(color.getY()), toByte(color.getZ()));
	}

	/**
	 * An Android colour int as an engine colour (RGBA 0..1).
	 */
	public static Vector4f getColor(int color) {
		return new Vector4f(Color.red(color) / 255.0f, Color.green(color) / 255.0f, Color.blue(color) / 255.0f,
				Color.alpha(color) / 255.0f);
	}

	private static int toByte(float component) {
		return Math.max(0, Math.min(255, Math.round(component * 255.0f)));
	}

	/**
	 * Whether the engine colour is set: all components within 0..1 and not fully transparent.
	 */
	public static boolean isColor(Vector4f color) {
		if (color == null) {
			return false;
		}
		float[] components = {color.getX(), color.getY(), color.getZ(), color.getW()};
		for (float c : components) {
			if (!(c >= 0.0f && c <= 1.0f)) {
				return false;
			}
		}
		return color.getW() > 0.0f;
	}

	// ------------------------------------------------------------------ engine types

	public static GeodCoordFloat castGeodCoord(GeodCoordDouble coord) {
		if (coord == null || !coord.isValid()) {
			return new GeodCoordFloat();
		}
		return new GeodCoordFloat((float) coord.getLat(), (float) coord.getLon());
	}

	public static ArrayList<Long> toArrayList(SizeTypeArray array) {
		ArrayList<Long> list = new ArrayList<Long>();
		for (int i = 0; i < array.size(); i++) {
			list.add(array.get(i));
		}
		return list;
	}

	/**
	 * Appends the array's values to the list.
	 */
	public static void toArrayList(FloatArray array, ArrayList<Float> list) {
		for (int i = 0; i < array.size(); i++) {
			list.add(array.get(i));
		}
	}

	/**
	 * Appends the array's values to the list.
	 */
	public static void toArrayList(UCharArray array, ArrayList<Short> list) {
		for (int i = 0; i < array.size(); i++) {
			list.add(array.get(i));
		}
	}

	public static IntArray toArray(List<Integer> list) {
		IntArray array = new IntArray();
		for (Integer value : list) {
			array.add(value);
		}
		return array;
	}

	public static ArrayList<BigInteger> toShapeRenderableList(SwigVector<BigInteger> array) {
		ArrayList<BigInteger> list = new ArrayList<BigInteger>();
		for (int i = 0; i < array.size(); i++) {
			list.add(array.get(i));
		}
		return list;
	}

	// ------------------------------------------------------------------ regions

	private static final Pattern NUMBER = Pattern.compile("-?\\d+(?:\\.\\d+)?(?:[eE][-+]?\\d+)?");

	/**
	 * The outline rectangle of each region from the files in the folder: the file name without
	 * extension is the region name, the numbers in the file are taken in pairs as longitude,
	 * latitude (so GeoJSON coordinates and plain "lon lat" lists both work). The rectangle is
	 * left = west, top = north, right = east, bottom = south. Files without a pair are skipped; a
	 * missing folder gives an empty map.
	 */
	public static HashMap<String, RectF> getRegionNameToRegionRectMap(File folder) {
		HashMap<String, RectF> map = new HashMap<String, RectF>();
		File[] files = (folder == null) ? null : folder.listFiles();
		if (files == null) {
			return map;
		}
		for (File file : files) {
			if (!file.isFile()) {
				continue;
			}
			String content;
			try {
				content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
			} catch (Exception e) {
				continue;
			}
			Matcher matcher = NUMBER.matcher(content);
			RectF rect = null;
			while (matcher.find()) {
				float lon = Float.parseFloat(matcher.group());
				if (!matcher.find()) {
					break;
				}
				float lat = Float.parseFloat(matcher.group());
				if (rect == null) {
					rect = new RectF(lon, lat, lon, lat);
				} else {
					rect.left = Math.min(rect.left, lon);
					rect.right = Math.max(rect.right, lon);
					rect.top = Math.max(rect.top, lat);
					rect.bottom = Math.min(rect.bottom, lat);
				}
			}
			if (rect != null) {
				String name = file.getName();
				int dot = name.lastIndexOf('.');
				map.put(dot > 0 ? name.substring(0, dot) : name, rect);
			}
		}
		return map;
	}
}
