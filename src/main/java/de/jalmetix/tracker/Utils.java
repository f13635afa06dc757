/*
 * Static helpers for tracks: time and duration text, degree-minute-second coordinate text,
 * great-circle distance on a sphere, rounding and angle conversion. It also provides the dialogs
 * that rename a track, edit its comment or pick its type. The dialogs report back through a
 * TrackChangeListener. The text dialogs call onNameChanged or onCommentChanged depending on their
 * title, and the spinner dialog calls onTypeChanged with the chosen index. Labels and formats come
 * from CommonUtils.translateString, and the shared ScarpedApp instance supplies resources and the
 * input method service.
 */
package de.jalmetix.tracker;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.location.Location;
import android.text.Editable;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import de.jalmetix.package_placeholder.R;
import de.jalmetix.scarpedAPI.StringArray;
import de.jalmetix.utils.AlertDialog.Builder;
import de.jalmetix.utils.CommonUtils;
import de.jalmetix.utils.PreferenceKeys;
import de.jalmetix.utils.ScarpedApp;
import de.jalmetix.utils.TrackChangeListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class Utils {

	/**
	 * Resolved when the class loads, so ScarpedApp must exist before any helper here is first
	 * called.
	 */
	private static final ScarpedApp scarpedApp = ScarpedApp.getInstance();
	private static final Resources res = scarpedApp.getResources();
	private static final int undefinedIdentifier = scarpedApp.getResources().getIdentifier("TypeUndefined", "string",
			scarpedApp.getPackageName());

	/**
	 * The equatorial radius of the WGS84 ellipsoid, used as the sphere radius in distance.
	 */
	public static final double EARTH_RADIUS_KM = 6378.137;

	/**
	 * Formats the current instant as UTC wall-clock text, then parses that text in the default
	 * time zone. The result is a Date whose local fields read as the UTC time. Returns null if
	 * parsing fails.
	 */
	public static Date utcNow() {
		SimpleDateFormat utcFormatter = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");
		utcFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));

		SimpleDateFormat currentDateFormatter = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");
		try {
			return currentDateFormatter.parse(utcFormatter.format(new Date()));
		} catch (ParseException e) {
			Log.e("Utils", "Error on datetime parse", e);
			return null;
		}
	}

	public static String timespan(Date date1, Date date2) {
		// The order of the dates does not matter, and milliseconds are dropped by integer
		// division.
		long difference = Math.abs(date1.getTime() - date2.getTime()) / 1000;
		return formatSecondsToHHMMSS(difference);
	}

	/**
	 * Example: 3725 gives seconds 5, minutes (3720 % 3600) / 60 = 2, and hours 3718 / 3600 = 1 by
	 * integer division, so the translated duration pattern receives 1, 2 and 5.
	 */
	public static String formatSecondsToHHMMSS(long difference) {
		long seconds = difference % 60;
		difference = difference - seconds;
		long minutes = difference % 3600 / 60;
		difference = difference - minutes;
		long hours = difference / 3600;
		return String.format(CommonUtils.translateString("trackingFormatDuration"), hours, minutes, seconds);
	}

	public static String decLatToDegMinSec(double degree) {
		return decLatLngToDegMinSec(degree, true);
	}

	public static String decLngToDegMinSec(double degree) {
		return decLatLngToDegMinSec(degree, false);
	}

	/**
	 * The sign is removed up front, so the parts are computed on the absolute value and the
	 * hemisphere letter carries the sign. Example: latitude -12.5 gives 12 degrees, 30 minutes, 0
	 * seconds and S.
	 */
	private static String decLatLngToDegMinSec(double degree, boolean latitude) {
		boolean negative = false;
		if (degree < 0) {
			degree *= -1;
			negative = true;
		}

		int degreeInt = (int) degree;
		double restAfterDegrees = degree - degreeInt;
		double minutes = 60 * restAfterDegrees;
		int minutesInt = (int) minutes;
		double restAfterMinutes = minutes - minutesInt;
		// Seconds are rounded to hundredths before formatting.
		double seconds = Math.round((60 * restAfterMinutes) * 100) / 100.0;

		int degreeSign = 'd';
		if (latitude) {
			if (negative) {
				degreeSign = 'S';
			} else {
				degreeSign = 'N';
			}
		} else {
			if (negative) {
				degreeSign = 'W';
			} else {
				degreeSign = 'E';
			}
		}

		// Locale.US keeps a dot as the decimal separator whatever the device language is.
		return String.format(Locale.US, "%d\u00B0%d'%6.4f\"%s", degreeInt, minutesInt, seconds,
				(char) degreeSign);
	}

	public static double distance(Location position1, Location position2) {
		return distance(position1.getLatitude(), position1.getLongitude(), position2.getLatitude(),
				position2.getLongitude());
	}

	/**
	 * Returns distance in km between two coordinates.
	 */
	public static double distance(double lat1, double lng1, double lat2, double lng2) {
		// Haversine formula. Example: from (0, 0) to (1, 0), dLat is 0.017453 rad, a is about
		// 7.615e-5 and c is about 0.017453, so the result is about 111.32 km.
		double dLat = toRadian(lat2 - lat1);
		double dLon = toRadian(lng2 - lng1);
		double lat1rad = toRadian(lat1);
		double lat2rad = toRadian(lat2);

		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.sin(dLon / 2) * Math.sin(dLon / 2) * Math.cos(lat1rad)
				* Math.cos(lat2rad);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		return EARTH_RADIUS_KM * c;
	}

	/**
	 * Example: round(3.14159, 2) scales to 314.159, rounds to 314 and divides back to 3.14.
	 * Math.round rounds halves toward positive infinity.
	 */
	public static double round(double value, int places) {
		double mathPow = Math.pow(10, places);
		return Math.round(value * mathPow) / mathPow;
	}
	
	public static void showTrackRenameDialog(final String currentName, Context ctx, TrackChangeListener _dialogListener){
		// The title passed here is the translated "change_track_name", and showTextInputDialog
		// compares against it to route the result to onNameChanged.
		showTextInputDialog(currentName, CommonUtils.translateString("change_track_name"), ctx, _dialogListener);
		
	}
	
	public static void showTrackChangeCommentDialog(final String currentComment, Activity activity, TrackChangeListener _dialogListener){
		// The title differs from the rename title, so the entered text reaches onCommentChanged.
		showTextInputDialog(currentComment, CommonUtils.translateString("change_track_comment"), activity, _dialogListener);
	}
	
	public static void showTrackSelectTypeDialog(final StringArray trackTypes, final String currentType, final Activity activity, final TrackChangeListener _changeListener){
		// index stays -1 when currentType is not in the list, and the spinner dialog then
		// preselects the first entry. Labels are translated, but positions still match trackTypes
		// because one label is added per type, in order.
		int index = -1;
		ArrayList<String> _trackTypes = new ArrayList<String>();
		for(int i = 0; i < trackTypes.size(); ++i){
			String trackType = trackTypes.get(i);
			if(trackType.equals(currentType))
				index = i;
			_trackTypes.add(Utils.translateTrackType(trackType));
		}
		
		showSpinnerInputDialog(_trackTypes, index, CommonUtils.translateString("change_track_type"), activity, _changeListener);
	}
	
	public static void showTextInputDialog(String prefill, String title, Context ctx, final TrackChangeListener _dialogListener){
		final EditText input = new EditText(new ContextThemeWrapper(ctx, R.style.MyAlertDialogTheme));
		input.setText(prefill);
		input.setFocusable(true);
		input.setFocusableInTouchMode(true); // user touches widget on phone
											 // with touch screen
		input.setClickable(true);
		input.setCursorVisible(true);
		// The prefilled text is fully selected on focus, so typing replaces it.
		input.setSelectAllOnFocus(true);
		
		final String _title = title;
		
		Dialog dialog = new Builder(new ContextThemeWrapper(ctx, R.style.MyAlertDialogTheme))
		.setTitle(title)
		.setView(input)
		.setPositiveButton(CommonUtils.translateString("okLabel"),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Editable value = input.getText();
						// Any other title, including the comment title, sends the text to
						// onCommentChanged.
						if(_title.equals(CommonUtils.translateString("change_track_name"))){
							_dialogListener.onNameChanged(value.toString());
						}else{
							_dialogListener.onCommentChanged(value.toString());
						}
						
						// The keyboard is hidden on OK, on Cancel and when the dialog is
						// cancelled, because each of these closes it.
						InputMethodManager imm = (InputMethodManager) scarpedApp.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
					}
				}).setNegativeButton(CommonUtils.translateString("Cancel"),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						InputMethodManager imm = (InputMethodManager) scarpedApp.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						InputMethodManager imm = (InputMethodManager) scarpedApp.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(input.getWindowToken(), 0);

					}
				})
		.create();
		
		// Focus and the soft keyboard are requested only after the dialog is shown, posted through
		// CommonUtils.runOnMainThread with a delay of 50.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				CommonUtils.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						input.requestFocus();
						InputMethodManager imm = (InputMethodManager) scarpedApp.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
					}
				}, 50);
				
			}
		});
		dialog.show();
	}
	
	public static void showTextInputDialog(String prefill, int titleId, Activity activity, final TrackChangeListener _dialogListener) {
		// A resource string equal to the translated rename title still routes to onNameChanged.
		showTextInputDialog(prefill, PreferenceKeys.getStringFromResources(titleId), activity, _dialogListener);
	}
	
	public static void showSpinnerInputDialog(ArrayList<String> _trackTypes, int currentSelectedIndex, int titleId, Activity activity, final TrackChangeListener _dialogListener) {
		showSpinnerInputDialog(_trackTypes, currentSelectedIndex, PreferenceKeys.getStringFromResources(titleId), activity, _dialogListener);
	}
	
	public static void showSpinnerInputDialog(ArrayList<String> _trackTypes, int currentSelectedIndex, String title, final Activity activity, final TrackChangeListener _dialogListener) {
		// A negative index is clamped to 0. An empty list or an index past the end returns without
		// showing any dialog.
		currentSelectedIndex = Math.max(0, currentSelectedIndex);
		if(currentSelectedIndex >= _trackTypes.size())
			return;
		
		final Spinner spinner = new Spinner(activity);
		

		// The adapter uses the application instance as its context.
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(ScarpedApp.getInstance(),	android.R.layout.simple_spinner_item);
		for(int i = 0; i < _trackTypes.size(); ++i)
			spinnerArrayAdapter.add(_trackTypes.get(i));

		spinnerArrayAdapter.setDropDownViewResource(R.layout.rm_spinner_item);
		spinner.setAdapter(spinnerArrayAdapter);

		// Preselect current track type
		spinner.setSelection(currentSelectedIndex);

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				// Workaround to fix default text color of
				// spinner
				if (parent.getChildAt(0) != null) {
					((TextView) parent.getChildAt(0)).setTextColor(activity.getResources().getColor(R.color.standard_text));
				}
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		// Only a positive button is offered, and it reports the selected position to
		// onTypeChanged, not the label. Closing the dialog any other way reports nothing.
		new Builder(activity).setTitle(title)
				.setView(spinner)
				.setPositiveButton(CommonUtils.translateString("okLabel"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						_dialogListener.onTypeChanged(spinner.getSelectedItemPosition());
					}
				})
				.show();
	}
	
	
	
	/**
	 * Builds the translation key from "Type" plus the raw type, so the raw type "Bike" looks up
	 * "TypeBike".
	 */
	public static String translateTrackType(String type) {
		return CommonUtils.translateString("Type" + type);
	}

	public static double toDegree(double radians) {
		return radians * (180 / Math.PI);
	}

	public static double toRadian(double degree) {
		return degree * (Math.PI / 180);
	}

}
