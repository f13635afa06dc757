package de.jalmetix.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaScannerConnection;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;
import android.text.TextUtils;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.Collator;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import de.jalmetix.package_placeholder.R;
import de.jalmetix.scarpedAPI.DynamicRegionsAPI;
import de.jalmetix.scarpedAPI.FilterExpression;
import de.jalmetix.scarpedAPI.IntArray;
import de.jalmetix.scarpedAPI.ShapeDatabaseAPI;
import de.jalmetix.scarpedAPI.ShapeIDArray;
import de.jalmetix.scarpedAPI.StringArray;
import de.jalmetix.scarpedAPI.TrackManagerAPI;
import de.jalmetix.scarpedAPI.UIntArray;
import de.jalmetix.scarpedAPI.XLContentFileArray;
import de.jalmetix.tracker.RMTrackLog;

/**
 * General helpers for views, images, regions, the cached track lists and 2D vector math. Not to be
 * confused with de.jalmetix.tracker.Utils (time formats and the track edit dialogs).
 */
public final class Utils {

	private Utils() {
	}

	// ------------------------------------------------------------------ small types

	public static class Vector2Df {
		public float x;
		public float y;

		public Vector2Df(float x, float y) {
			this.x = x;
			this.y = y;
		}
	}

	/**
	 * A pair ordered by first, then second (both must be Comparable to be ordered).
	 */
	public static class Pair<A, B> implements Comparable<Pair<A, B>> {
		public final A first;
		public final B second;

		public Pair(A first, B second) {
			this.first = first;
			this.second = second;
		}

		@SuppressWarnings("unchecked")
		@Override
		public int compareTo(Pair<A, B> other) {
			int result = ((Comparable<Object>) first).compareTo(other.first);
			if (result == 0) {
				result = ((Comparable<Object>) second).compareTo(other.second);
			}
			return result;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof Pair)) {
				return false;
			}
			Pair<?, ?> p = (Pair<?, ?>) o;
			return (first == null ? p.first == null : first.equals(p.first))
					&& (second == null ? p.second == null : second.equals(p.second));
		}

		@Override
		public int hashCode() {
			return 31 * (first == null ? 0 : first.hashCode()) + (second == null ? 0 : second.hashCode());
		}
	}

	/**
	 * Content of tabs whose content is shown elsewhere: an empty view.
	 */
	public static class EmptyTabFactory implements TabHost.TabContentFactory {
		@Override
		public View createTabContent(String tag) {
			return new View(ScarpedApp.getInstance());
		}
	}

	// ------------------------------------------------------------------ vector math

	public static Vector2Df add(Vector2Df a, Vector2Df b) {
		return new Vector2Df(a.x + b.x, a.y + b.y);
	}

	public static Vector2Df sub(Vector2Df a, Vector2Df b) {
		return new Vector2Df(a.x - b.x, a.y - b.y);
	}

	public static float dotProd(Vector2Df a, Vector2Df b) {
		return a.x * b.x + a.y * b.y;
	}

	public static float length(Vector2Df v) {
		return (float) Math.sqrt(v.x * v.x + v.y * v.y);
	}

	/**
	 * Angle between the vectors in degrees (0..180); 0 when one of them has no length.
	 */
	public static float angle(Vector2Df a, Vector2Df b) {
		float lengths = length(a) * length(b);
		if (lengths == 0) {
			return 0;
		}
		double cos = Math.max(-1.0, Math.min(1.0, dotProd(a, b) / lengths));
		return (float) Math.toDegrees(Math.acos(cos));
	}

	/**
	 * Index of the value nearest to value in the ascending list; -1 for an empty list.
	 */
	public static int closestIndex(ArrayList<Double> list, double value) {
		if (list.isEmpty()) {
			return -1;
		}
		int low = 0;
		int high = list.size() - 1;
		while (low < high) {
			int mid = (low + high) / 2;
			if (list.get(mid) < value) {
				low = mid + 1;
			} else {
				high = mid;
			}
		}
		if (low > 0 && Math.abs(list.get(low - 1) - value) <= Math.abs(list.get(low) - value)) {
			return low - 1;
		}
		return low;
	}

	// ------------------------------------------------------------------ null-safe view setters

	public static void setVisibilityWithNullCheck(View view, int visibility) {
		if (view != null) {
			view.setVisibility(visibility);
		}
	}

	/** Sets the text only when it differs: setText fires text watchers, which may set it again. */
	public static void setTextWithNullCheck(TextView view, CharSequence text) {
		if (view != null && !TextUtils.equals(view.getText(), text)) {
			view.setText(text);
		}
	}

	public static void setOnClickListenerWithNullCheck(View view, View.OnClickListener listener) {
		if (view != null) {
			view.setOnClickListener(listener);
		}
	}

	/**
	 * Drops the drawables and listeners of the view and everything below it, so that a closed
	 * screen frees its bitmaps.
	 */
	public static void cleanUpRecursive(View view) {
		if (view == null) {
			return;
		}
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
			view.setBackground(null);
		}
		if (view instanceof ImageView) {
			((ImageView) view).setImageDrawable(null);
		}
		if (view instanceof ViewGroup && !(view instanceof android.widget.AdapterView)) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				cleanUpRecursive(group.getChildAt(i));
			}
		}
	}

	// ------------------------------------------------------------------ text input

	/**
	 * An empty field is set to "0", now and whenever it loses the focus.
	 */
	public static void ensureZero(final EditText editText) {
		if (editText == null) {
			return;
		}
		if (editText.getText().length() == 0) {
			editText.setText("0");
		}
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus && editText.getText().length() == 0) {
					editText.setText("0");
				}
			}
		});
	}

	/**
	 * Lets the user type '.' or ',' as decimal separator: both become the separator of the
	 * device's language, which the number parsing expects.
	 */
	public static void fixDecimalSeperatorInput(EditText editText) {
		if (editText == null) {
			return;
		}
		final char separator = DecimalFormatSymbols.getInstance().getDecimalSeparator();
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				for (int i = 0; i < s.length(); i++) {
					char c = s.charAt(i);
					if ((c == '.' || c == ',') && c != separator) {
						s.replace(i, i + 1, String.valueOf(separator));
					}
				}
			}
		});
	}

	// ------------------------------------------------------------------ strings and files

	public static String getLanguageCode() {
		return Locale.getDefault().getLanguage();
	}

	/** The stream's text, or null when it can't be read. */
	public static String inputStreamToString(InputStream inputStream) {
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] chunk = new byte[8192];
			int n;
			while ((n = inputStream.read(chunk)) > 0) {
				buffer.write(chunk, 0, n);
			}
			return buffer.toString("UTF-8");
		} catch (IOException e) {
			return null;
		} finally {
			try {
				inputStream.close();
			} catch (IOException e) {
				// nothing more to do
			}
		}
	}

	public static boolean fileExists(String path) {
		return path != null && !path.isEmpty() && new File(path).isFile();
	}

	/**
	 * The engine's log file (log.txt in the persistents), or null when there is none.
	 */
	public static File getLogFile() {
		File file = new File(ScarpedApp.getInstance().getScarpedApp().getPersistentsPath(), "log.txt");
		return file.isFile() ? file : null;
	}

	/**
	 * h:mm, or h:mm:ss when withoutSeconds is false.
	 */
	public static String secondsToTimeString(long seconds, boolean withoutSeconds) {
		long hours = seconds / 3600;
		long minutes = (seconds % 3600) / 60;
		if (withoutSeconds) {
			return String.format(Locale.US, "%d:%02d", hours, minutes);
		}
		return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
	}

	/**
	 * Sorts the names alphabetically; indices receives each sorted name's former position.
	 */
	public static void sortStrings(ArrayList<String> names, ArrayList<Integer> indices) {
		final ArrayList<String> original = new ArrayList<String>(names);
		ArrayList<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < original.size(); i++) {
			order.add(i);
		}
		final Collator collator = Collator.getInstance();
		Collections.sort(order, new Comparator<Integer>() {
			@Override
			public int compare(Integer a, Integer b) {
				return collator.compare(original.get(a), original.get(b));
			}
		});
		names.clear();
		indices.clear();
		for (Integer i : order) {
			names.add(original.get(i));
			indices.add(i);
		}
	}

	/**
	 * Days of a subscription SKU suffix: a number with an optional unit d, w, m or y ("30" and
	 * "30d" are 30 days, "12m" is 365); 0 when it can't be read.
	 */
	public static int convertSKUSuffixToDays(String suffix) {
		if (suffix == null) {
			return 0;
		}
		String s = suffix.trim().toLowerCase(Locale.ROOT);
		char unit = s.isEmpty() ? 'd' : s.charAt(s.length() - 1);
		String number = Character.isDigit(unit) ? s : s.substring(0, s.length() - 1);
		int n;
		try {
			n = Integer.parseInt(number);
		} catch (NumberFormatException e) {
			return 0;
		}
		switch (unit) {
			case 'w':
				return n * 7;
			case 'm':
				return (int) Math.round(n * 365.0 / 12.0);
			case 'y':
				return n * 365;
			default:
				return n;
		}
	}

	/**
	 * Gravity flags from names joined by '|', e.g. "left|center_vertical"; 0 for none.
	 */
	public static int parseGravityString(String gravity) {
		int result = 0;
		if (gravity == null) {
			return result;
		}
		for (String part : gravity.split("\\|")) {
			String name = part.trim().toLowerCase(Locale.ROOT);
			if (name.equals("left")) {
				result |= Gravity.LEFT;
			} else if (name.equals("right")) {
				result |= Gravity.RIGHT;
			} else if (name.equals("top")) {
				result |= Gravity.TOP;
			} else if (name.equals("bottom")) {
				result |= Gravity.BOTTOM;
			} else if (name.equals("center")) {
				result |= Gravity.CENTER;
			} else if (name.equals("center_vertical")) {
				result |= Gravity.CENTER_VERTICAL;
			} else if (name.equals("center_horizontal")) {
				result |= Gravity.CENTER_HORIZONTAL;
			} else if (name.equals("start")) {
				result |= Gravity.START;
			} else if (name.equals("end")) {
				result |= Gravity.END;
			}
		}
		return result;
	}

	/**
	 * Translates the titles and summaries of the preferences below the group (they are
	 * translation keys).
	 */
	public static void translatePreferences(PreferenceGroup group) {
		if (group == null) {
			return;
		}
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference preference = group.getPreference(i);
			if (preference.getTitle() != null) {
				preference.setTitle(CommonUtils.translateString(preference.getTitle().toString()));
			}
			if (preference.getSummary() != null) {
				preference.setSummary(CommonUtils.translateString(preference.getSummary().toString()));
			}
			if (preference instanceof PreferenceGroup) {
				translatePreferences((PreferenceGroup) preference);
			}
		}
	}

	// ------------------------------------------------------------------ engine arrays

	public static ArrayList<String> toStringArrayList(StringArray array) {
		ArrayList<String> list = new ArrayList<String>();
		for (int i = 0; i < array.size(); i++) {
			list.add(array.get(i));
		}
		return list;
	}

	public static StringArray toStringArray(ArrayList<String> list) {
		StringArray array = new StringArray();
		for (String s : list) {
			array.add(s);
		}
		return array;
	}

	public static ArrayList<String> castArray(StringArray array) {
		return toStringArrayList(array);
	}

	public static UIntArray castArray(ArrayList<Long> list) {
		UIntArray array = new UIntArray();
		for (Long value : list) {
			array.add(value);
		}
		return array;
	}

	/**
	 * The shapes of the ids, in order.
	 */
	public static ArrayList<RMBaseObject> toShapeList(ShapeIDArray ids) {
		ShapeDatabaseAPI shapeDatabaseAPI = ScarpedApp.getInstance().getScarpedApp().getShapeDatabaseAPI();
		ArrayList<RMBaseObject> list = new ArrayList<RMBaseObject>();
		for (int i = 0; i < ids.size(); i++) {
			list.add(new RMBaseObject(shapeDatabaseAPI.getShapeObject(ids.get(i))));
		}
		return list;
	}

	/**
	 * Whether both hold the same strings in the same order (both null counts as equal).
	 */
	public static boolean equals(StringArray a, StringArray b) {
		if (a == null || b == null) {
			return a == b;
		}
		if (a.size() != b.size()) {
			return false;
		}
		for (int i = 0; i < a.size(); i++) {
			String s = a.get(i);
			if (s == null ? b.get(i) != null : !s.equals(b.get(i))) {
				return false;
			}
		}
		return true;
	}

	// ------------------------------------------------------------------ shape filters

	/**
	 * Shapes of the classes in the search category.
	 */
	public static FilterExpression createFilterExpressionForCategory(String category) {
		ShapeDatabaseAPI shapeDatabaseAPI = ScarpedApp.getInstance().getScarpedApp().getShapeDatabaseAPI();
		return shapeDatabaseAPI.filterByClassNameIn(shapeDatabaseAPI.listClassesInCategory(category));
	}

	/**
	 * Shapes whose "region" attribute names the active region.
	 */
	public static FilterExpression createFilterByRegionExpression() {
		ShapeDatabaseAPI shapeDatabaseAPI = ScarpedApp.getInstance().getScarpedApp().getShapeDatabaseAPI();
		return shapeDatabaseAPI.filterByAttributeValueEquals("region", getCurrentRegionName());
	}

	// ------------------------------------------------------------------ regions

	private static DynamicRegionsAPI regions() {
		return ScarpedApp.getInstance().getScarpedApp().getDynamicRegionsAPI();
	}

	public static long getCurrentRegionId() {
		return regions().getActiveRegion();
	}

	public static boolean isValidRegion(long regionID) {
		return regionID != DynamicRegionsAPI.getInvalidRegionIndex() && regionID >= 0 && regionID < regions().getRegionCount();
	}

	public static boolean isCurrentRegionValid() {
		return isValidRegion(getCurrentRegionId());
	}

	/**
	 * The active region's name as shapes name it in their "region" attribute; "" without one.
	 */
	public static String getCurrentRegionName() {
		return isCurrentRegionValid() ? regions().getRegionName(getCurrentRegionId()) : "";
	}

	public static String getCurrentRegionDisplayName() {
		return isCurrentRegionValid() ? regions().getRegionDisplayName(getCurrentRegionId()) : "";
	}

	public static CharSequence getRegionDisplayName(long regionID) {
		return getRegionDisplayName(regionID, false);
	}

	/**
	 * The region's display name; with fromHtml its markup is rendered.
	 */
	@SuppressWarnings("deprecation")
	public static CharSequence getRegionDisplayName(long regionID, boolean fromHtml) {
		String name = regions().getRegionDisplayName(regionID);
		if (name == null) {
			return "";
		}
		return fromHtml ? Html.fromHtml(name) : name;
	}

	/**
	 * All regions, ordered by display name.
	 */
	public static ArrayList<Long> getSortedRegionList() {
		ArrayList<Long> list = new ArrayList<Long>();
		long count = regions().getRegionCount();
		for (long i = 0; i < count; i++) {
			list.add(i);
		}
		sortByDisplayName(list);
		return list;
	}

	/**
	 * The regions by category (in order of first appearance), each ordered by display name.
	 */
	public static LinkedHashMap<String, ArrayList<Long>> getSortedRegionLists() {
		LinkedHashMap<String, ArrayList<Long>> lists = new LinkedHashMap<String, ArrayList<Long>>();
		DynamicRegionsAPI regions = regions();
		long count = regions.getRegionCount();
		for (long i = 0; i < count; i++) {
			String category = regions.getRegionCategory(i);
			if (category == null) {
				category = "";
			}
			ArrayList<Long> list = lists.get(category);
			if (list == null) {
				list = new ArrayList<Long>();
				lists.put(category, list);
			}
			list.add(i);
		}
		for (ArrayList<Long> list : lists.values()) {
			sortByDisplayName(list);
		}
		return lists;
	}

	private static void sortByDisplayName(ArrayList<Long> regionIndices) {
		final DynamicRegionsAPI regions = regions();
		final Collator collator = Collator.getInstance();
		Collections.sort(regionIndices, new Comparator<Long>() {
			@Override
			public int compare(Long a, Long b) {
				return collator.compare(String.valueOf(regions.getRegionDisplayName(a)), String.valueOf(regions.getRegionDisplayName(b)));
			}
		});
	}

	// ------------------------------------------------------------------ track lists

	/**
	 * Guards the cached track lists (and the lists callers keep from them).
	 */
	public static final Object trackListsMutex = new Object();

	/** Origin group -> (track id -> track); built at first use. */
	private static HashMap<String, HashMap<Integer, RMTrackLog>> sGroupedTrackLists = null;

	private static TrackManagerAPI tracks() {
		return ScarpedApp.getInstance().getScarpedApp().getTrackManagerAPI();
	}

	private static HashMap<String, HashMap<Integer, RMTrackLog>> groupedTrackLists() {
		synchronized (trackListsMutex) {
			if (sGroupedTrackLists == null) {
				sGroupedTrackLists = new HashMap<String, HashMap<Integer, RMTrackLog>>();
				IntArray ids = tracks().getTrackIds();
				for (int i = 0; i < ids.size(); i++) {
					putTrack(sGroupedTrackLists, ids.get(i));
				}
			}
			return sGroupedTrackLists;
		}
	}

	private static void putTrack(Map<String, HashMap<Integer, RMTrackLog>> lists, int trackId) {
		String group = tracks().getOriginGroup(trackId);
		HashMap<Integer, RMTrackLog> list = lists.get(group);
		if (list == null) {
			list = new HashMap<Integer, RMTrackLog>();
			lists.put(group, list);
		}
		list.put(trackId, new RMTrackLog(trackId));
	}

	/**
	 * All tracks by origin group.
	 */
	public static Map<String, HashMap<Integer, RMTrackLog>> getGroupedTrackLists() {
		return groupedTrackLists();
	}

	/**
	 * The tracks of one origin group, read afresh from the track store; with onlyTemporary just
	 * those not yet kept (e.g. an import waiting for confirmation).
	 */
	public static Map<String, HashMap<Integer, RMTrackLog>> getOriginGroupTrackList(String originGroup, boolean onlyTemporary) {
		HashMap<String, HashMap<Integer, RMTrackLog>> lists = new HashMap<String, HashMap<Integer, RMTrackLog>>();
		TrackManagerAPI trackManagerAPI = tracks();
		IntArray ids = trackManagerAPI.getTrackIds();
		synchronized (trackListsMutex) {
			for (int i = 0; i < ids.size(); i++) {
				int trackId = ids.get(i);
				if (originGroup.equals(trackManagerAPI.getOriginGroup(trackId))
						&& (!onlyTemporary || trackManagerAPI.isTemporaryTrack(trackId))) {
					putTrack(lists, trackId);
				}
			}
		}
		return lists;
	}

	/**
	 * The cached track, or null when the list doesn't hold it.
	 */
	public static RMTrackLog getTrack(int trackId) {
		synchronized (trackListsMutex) {
			for (HashMap<Integer, RMTrackLog> list : groupedTrackLists().values()) {
				RMTrackLog track = list.get(trackId);
				if (track != null) {
					return track;
				}
			}
			return null;
		}
	}

	public static void addTrackToTrackLists(int trackId) {
		synchronized (trackListsMutex) {
			removeTrackFromTrackList(trackId);
			if (tracks().trackExists(trackId)) {
				putTrack(groupedTrackLists(), trackId);
			}
		}
	}

	public static void removeTrackFromTrackList(int trackId) {
		synchronized (trackListsMutex) {
			for (HashMap<Integer, RMTrackLog> list : groupedTrackLists().values()) {
				list.remove(trackId);
			}
		}
	}

	/**
	 * Reloads the track's data (name, group ...) into the lists.
	 */
	public static void refreshTrack(int trackId) {
		addTrackToTrackLists(trackId);
	}

	/**
	 * The readable name of an origin group (its translation).
	 */
	public static String getOriginGroupString(String originGroup) {
		return CommonUtils.translateString(originGroup);
	}

	// ------------------------------------------------------------------ tabs

	public static TabHost.TabSpec setIndicator(TabHost.TabSpec spec, String originGroup) {
		return spec.setIndicator(getOriginGroupString(originGroup));
	}

	/**
	 * Tab view (layout tabwidget_tab) for a shape class: its translated name and its icon.
	 */
	public static View createClassTabView(Context context, String className) {
		String title = ScarpedApp.getInstance().getScarpedApp().getShapeDatabaseAPI().translateClassName(className);
		return createClassTabView(context, className, title, R.layout.tabwidget_tab);
	}

	/**
	 * Tab view from the layout: title in its view R.id.Text, the icon "icon_tab_" + name in R.id.Image.
	 */
	public static View createClassTabView(Context context, String name, String title, int layoutResId) {
		return createClassTabView(context, name, title, layoutResId, "icon_tab_" + name);
	}

	public static View createClassTabView(Context context, String name, String title, int layoutResId, String iconBaseName) {
		View view = RMLayoutInflater.from(context).inflate(layoutResId, null, false);
		TextView text = (TextView) view.findViewById(R.id.Text);
		if (text != null) {
			text.setText(title);
		}
		ImageView image = (ImageView) view.findViewById(R.id.Image);
		if (image != null && iconBaseName != null && !iconBaseName.isEmpty()) {
			image.setImageDrawable(createStateListDrawable(iconBaseName));
		}
		return view;
	}

	/**
	 * Drawable showing images/<baseName>_active.png when pressed, selected or checked (if that
	 * image exists) and images/<baseName>.png otherwise.
	 */
	public static StateListDrawable createStateListDrawable(String baseName) {
		StateListDrawable drawable = new StateListDrawable();
		Drawable active = Drawable.createFromPath(getImagesDir() + baseName + "_active.png");
		Drawable normal = Drawable.createFromPath(getImagesDir() + baseName + ".png");
		if (active != null) {
			drawable.addState(new int[]{android.R.attr.state_pressed}, active);
			drawable.addState(new int[]{android.R.attr.state_selected}, active);
			drawable.addState(new int[]{android.R.attr.state_checked}, active);
		}
		if (normal != null) {
			drawable.addState(new int[]{}, normal);
		}
		return drawable;
	}

	// ------------------------------------------------------------------ images

	/** The persistents' images folder, ending with "/" (null until the engine exists). */
	public static String imagesDir = null;

	static {
		try {
			getImagesDir();
		} catch (RuntimeException e) {
			// the engine is not there yet; getImagesDir() sets it later
		}
	}

	public static String getImagesDir() {
		imagesDir = ScarpedApp.getInstance().getScarpedApp().getPersistentsPath() + "images/";
		return imagesDir;
	}

	/**
	 * URI for the image loader: http(s) and file:// stay as they are, an absolute path becomes a
	 * file URI, and a name ("file:" prefix allowed, ".png" added when it has no extension) is
	 * taken from the images folder.
	 */
	public static String imageFileStringToUri(String image) {
		if (image == null || image.isEmpty()) {
			return "";
		}
		if (image.startsWith("http://") || image.startsWith("https://") || image.startsWith("file://")) {
			return image;
		}
		String name = image.startsWith("file:") ? image.substring("file:".length()) : image;
		if (name.startsWith("/")) {
			return "file://" + name;
		}
		if (name.lastIndexOf('.') <= name.lastIndexOf('/')) {
			name = name + ".png";
		}
		return "file://" + getImagesDir() + name;
	}

	/**
	 * Shows the image of the name (see imageFileStringToUri).
	 */
	public static void loadImage(ImageView imageView, String image) {
		if (imageView == null) {
			return;
		}
		if (image == null || image.isEmpty()) {
			imageView.setImageDrawable(null);
			return;
		}
		CommonUtils.getImageLoader().displayImage(imageFileStringToUri(image), imageView);
	}

	/**
	 * Shows images/<baseName><extension>, or images/<fallbackBaseName><extension> when the first
	 * doesn't exist; nothing when neither does.
	 */
	public static void loadImage(ImageView imageView, String baseName, String fallbackBaseName, String extension) {
		if (imageView == null) {
			return;
		}
		String path = getImagesDir() + baseName + extension;
		if (!fileExists(path)) {
			path = (fallbackBaseName == null || fallbackBaseName.isEmpty()) ? null : getImagesDir() + fallbackBaseName + extension;
		}
		if (path == null || !fileExists(path)) {
			imageView.setImageDrawable(null);
			return;
		}
		CommonUtils.getImageLoader().displayImage("file://" + path, imageView);
	}

	/**
	 * Shows the image at the path or URL.
	 */
	public static void loadImagePath(ImageView imageView, String path) {
		loadImagePath(imageView, path, null);
	}

	/**
	 * Shows the image at the path or URL; the fallback path when it is empty or a local file that
	 * doesn't exist.
	 */
	public static void loadImagePath(ImageView imageView, String path, String fallbackPath) {
		if (imageView == null) {
			return;
		}
		boolean remote = path != null && (path.startsWith("http://") || path.startsWith("https://"));
		String chosen = path;
		if (!remote && (path == null || !fileExists(path.startsWith("file://") ? path.substring(7) : path))) {
			chosen = fallbackPath;
		}
		if (chosen == null || chosen.isEmpty()) {
			imageView.setImageDrawable(null);
			return;
		}
		if (!chosen.startsWith("http://") && !chosen.startsWith("https://") && !chosen.startsWith("file://")) {
			chosen = "file://" + chosen;
		}
		CommonUtils.getImageLoader().displayImage(chosen, imageView);
	}

	/**
	 * Open status icon: images/icon_status_<status>.png.
	 */
	public static void loadIconStatusImage(ImageView imageView, short openStatus) {
		loadImage(imageView, "icon_status_" + openStatus, null, ".png");
	}

	/**
	 * Makes the picture visible in the device's gallery.
	 */
	public static void addPicToGallery(File picture) {
		if (picture == null) {
			return;
		}
		MediaScannerConnection.scanFile(ScarpedApp.getInstance(), new String[]{picture.getAbsolutePath()}, null, null);
	}

	/**
	 * Makes the photos of all tracks visible in the device's gallery.
	 */
	public static void addTrackImagesToGallery() {
		TrackManagerAPI trackManagerAPI = tracks();
		IntArray ids = trackManagerAPI.getTrackIds();
		ArrayList<String> paths = new ArrayList<String>();
		for (int i = 0; i < ids.size(); i++) {
			XLContentFileArray images = trackManagerAPI.getImages(ids.get(i));
			for (int j = 0; j < images.size(); j++) {
				String path = images.get(j).getPathString();
				if (fileExists(path)) {
					paths.add(path);
				}
			}
		}
		if (!paths.isEmpty()) {
			MediaScannerConnection.scanFile(ScarpedApp.getInstance(), paths.toArray(new String[paths.size()]), null, null);
		}
	}

	// ------------------------------------------------------------------ bitmaps

	private static float dp(float dp) {
		return CommonUtils.convertDpToPixel(dp);
	}

	/**
	 * Filled circle of the colour, 20 dp wide.
	 */
	public static Bitmap generateCircleBitmap(int alpha, int red, int green, int blue) {
		int size = Math.max(1, Math.round(dp(20)));
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.argb(alpha, red, green, blue));
		new Canvas(bitmap).drawCircle(size / 2.0f, size / 2.0f, size / 2.0f, paint);
		return bitmap;
	}

	/**
	 * Ring of the colour: sizeDp wide, strokeWidthDp thick.
	 */
	public static Bitmap getCircleBitmap(float sizeDp, float strokeWidthDp, int color) {
		int size = Math.max(1, Math.round(dp(sizeDp)));
		float stroke = dp(strokeWidthDp);
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(stroke);
		new Canvas(bitmap).drawCircle(size / 2.0f, size / 2.0f, (size - stroke) / 2.0f, paint);
		return bitmap;
	}

	/**
	 * Two bitmaps of size px: first a ring of ringColor strokeWidth px thick, second the disc
	 * inside the ring filled with fillColor.
	 */
	public static android.util.Pair<Bitmap, Bitmap> getCircleBitmapPair(float size, float strokeWidth, int ringColor, int fillColor) {
		int px = Math.max(1, Math.round(size));
		Bitmap ring = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
		Bitmap fill = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		if (strokeWidth > 0) {
			paint.setColor(ringColor);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(strokeWidth);
			new Canvas(ring).drawCircle(px / 2.0f, px / 2.0f, (px - strokeWidth) / 2.0f, paint);
		}
		paint.setColor(fillColor);
		paint.setStyle(Paint.Style.FILL);
		new Canvas(fill).drawCircle(px / 2.0f, px / 2.0f, px / 2.0f - strokeWidth, paint);
		return new android.util.Pair<Bitmap, Bitmap>(ring, fill);
	}

	/**
	 * Square of widthDp with corners of cornerDp radius in the colour, with a white disc in the
	 * middle (a third of the width).
	 */
	public static Bitmap getCircleInRoundedRectBitmap(float widthDp, float cornerDp, int color) {
		Bitmap bitmap = getRoundedRectBitmap(widthDp, cornerDp, color);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		new Canvas(bitmap).drawCircle(bitmap.getWidth() / 2.0f, bitmap.getHeight() / 2.0f, bitmap.getWidth() / 6.0f, paint);
		return bitmap;
	}

	/**
	 * Square of widthDp with corners of cornerDp radius, filled with the colour.
	 */
	public static Bitmap getRoundedRectBitmap(float widthDp, float cornerDp, int color) {
		int size = Math.max(1, Math.round(dp(widthDp)));
		float corner = dp(cornerDp);
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		new Canvas(bitmap).drawRoundRect(new RectF(0, 0, size, size), corner, corner, paint);
		return bitmap;
	}

	/**
	 * The bitmap's visible pixels in the colour (alpha kept).
	 */
	public static Bitmap tintBitmap(Bitmap bitmap, int color) {
		Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
		new Canvas(result).drawBitmap(bitmap, 0, 0, paint);
		return result;
	}

	/**
	 * Piste colours: easy blue, medium red, hard black, unknown grey.
	 */
	public static int getDifficultyColor(ShapeDatabaseAPI.Difficulty difficulty) {
		if (difficulty == null) {
			return Color.GRAY;
		}
		switch (difficulty) {
			case easy:
				return Color.rgb(0x1e, 0x64, 0xc8);
			case medium:
				return Color.rgb(0xd2, 0x1e, 0x1e);
			case hard:
				return Color.BLACK;
			default:
				return Color.GRAY;
		}
	}

	/**
	 * Circle in the difficulty's colour for a shape's "difficulty" attribute: a name (easy,
	 * medium, hard) or a level 1..3.
	 */
	public static Bitmap getDifficultyBitmap(String difficulty) {
		ShapeDatabaseAPI.Difficulty level = ShapeDatabaseAPI.Difficulty.unknown;
		String value = (difficulty == null) ? "" : difficulty.trim().toLowerCase(Locale.ROOT);
		if (value.equals("1") || value.equals("easy")) {
			level = ShapeDatabaseAPI.Difficulty.easy;
		} else if (value.equals("2") || value.equals("medium")) {
			level = ShapeDatabaseAPI.Difficulty.medium;
		} else if (value.equals("3") || value.equals("hard")) {
			level = ShapeDatabaseAPI.Difficulty.hard;
		}
		int color = getDifficultyColor(level);
		return generateCircleBitmap(Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color));
	}
}
