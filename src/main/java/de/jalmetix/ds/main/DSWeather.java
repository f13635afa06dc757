/*
 * Shows the current and forecast weather for one sub-region. initialize finds the widgets once,
 * including three forecast slots whose view ids are looked up by name with a numeric suffix.
 * onResume fills them each time the screen becomes visible. The region comes from the intent
 * extra, or else from the current region. An invalid region opens the map download action and
 * closes the screen, and missing data or an out-of-range sub-region index also closes it.
 * actionWebcamButton passes on the region id that the last onResume resolved.
 */
package de.jalmetix.ds.main;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.jalmetix.ds.utils.DSUtils;
import de.jalmetix.dssbase.R;
import de.jalmetix.scarpedAPI.DSForecastDateCode;
import de.jalmetix.scarpedAPI.DSForecastDateCodesArray;
import de.jalmetix.scarpedAPI.DSRegionWeatherData;
import de.jalmetix.scarpedAPI.DSRegionWeatherDataArray;
import de.jalmetix.utils.QuickLinkFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class DSWeather extends DSActivity {
	
	/**
	 * Set in onResume and read again by actionWebcamButton, so it always holds the region from the
	 * most recent resume.
	 */
	private int							mRegionID;
	/**
	 * Position in the region's weather data array; it is 0 when the intent carries no
	 * DS_SUBREGION_INDEX extra.
	 */
	private int							mSubRegionIndex;
	private DSRegionWeatherData			mWeatherData;
	
	private static String				TAG = "DSWeather";
	private View						mViewTopGroup;
	private TextView					mTextRegionTitle;
	private TextView					mTextCurrentDate;
	private ImageView					mIconCurrentWeather;
	private TextView					mTextMountainTemperature;
	private TextView					mTextMountainWindSpeed;
	private TextView					mTextMountainSnowHeight;
	private TextView					mTextValleyTemperature;
	private TextView					mTextValleyWindSpeed;
	private TextView					mTextValleySnowHeight;
	/**
	 * Holds one entry per forecast slot, added in slot order 0 to 2 by initialize; onResume walks
	 * this list, not the data, so every slot is either filled or blanked.
	 */
	private ArrayList<ForecastViews>	mForecastViews = new ArrayList<ForecastViews>(3);
	
	/**
	 * Both patterns use the default locale for day names; "d" has no leading zero while "MM"
	 * always has two digits.
	 */
	private static SimpleDateFormat		forecastDateFormat = new SimpleDateFormat("EEE, d/MM");
	private static SimpleDateFormat		currentDateFormat = new SimpleDateFormat("E d/MM/yyyy");
	
	/**
	 * Groups the date, icon and temperature widgets of one forecast slot.
	 */
	protected static class ForecastViews {
		private TextView	mTextForecastDate;
		private ImageView	mIconForecastWeather;
		private TextView	mTextForecastTemperature;
	}

	@Override
	public void initialize(Bundle savedInstanceState) {
	    super.initialize(savedInstanceState);
		setContentView(R.layout.ds_weather_view);
		mViewTopGroup = findViewById(R.id.ViewGroupTop);
		mTextRegionTitle = (TextView)findViewById(R.id.TextRegionTitle);
		mTextCurrentDate = (TextView)findViewById(R.id.TextCurrentDate);
		mIconCurrentWeather = (ImageView)findViewById(R.id.IconWeatherMountain);
		mTextMountainTemperature = (TextView)findViewById(R.id.TextMountainTemperature);
		mTextMountainWindSpeed = (TextView)findViewById(R.id.TextMountainWindSpeed);
		mTextMountainSnowHeight = (TextView)findViewById(R.id.TextMountainSnowHeight);
		mTextValleyTemperature = (TextView)findViewById(R.id.TextValleyTemperature);
		mTextValleyWindSpeed = (TextView)findViewById(R.id.TextValleyWindSpeed);
		mTextValleySnowHeight = (TextView)findViewById(R.id.TextValleySnowHeight);
		// The layout must define TextForecastDate0..2, IconForecastWeather0..2 and
		// TextForecastTemp0..2; getIdentifier returns 0 for a name it cannot find.
		for (int i = 0; i < 3; i++) {
			ForecastViews forecastViews = new ForecastViews();
			forecastViews.mTextForecastDate = (TextView)findViewById(
					getResources().getIdentifier("TextForecastDate" + i, "id", getPackageName()));
			forecastViews.mIconForecastWeather = (ImageView)findViewById(
					getResources().getIdentifier("IconForecastWeather" + i, "id", getPackageName()));
			forecastViews.mTextForecastTemperature = (TextView)findViewById(
					getResources().getIdentifier("TextForecastTemp" + i, "id", getPackageName()));
			mForecastViews.add(forecastViews);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A present extra wins over the current region, even when its value is 0.
		mRegionID = getIntent().hasExtra("DS_REGION_ID") ? 
			getIntent().getIntExtra("DS_REGION_ID", 0) : 
			DSUtils.getCurrentRegionID();
		// The return stops the rest of onResume from reading data for a region that has been
		// rejected.
		if (!DSUtils.isRegionIDValid(mRegionID)) {
			QuickLinkFactory.startActivity(this, QuickLinkFactory.IntentActionMapDownload, "");
			finish();
			return;
		}		
		mSubRegionIndex = getIntent().hasExtra("DS_SUBREGION_INDEX") ? 
			getIntent().getIntExtra("DS_SUBREGION_INDEX", 0) : 0;
		DSRegionWeatherDataArray regionWeatherDataArray = DSUtils.getRegionWeatherData(mRegionID);
		// An index equal to the size is already out of range: with 2 entries, index 2 closes the
		// screen.
		if ((regionWeatherDataArray == null) || (regionWeatherDataArray.size() <= mSubRegionIndex)) {
			finish();
			return;
		} else {
			mWeatherData = regionWeatherDataArray.get(mSubRegionIndex);
		}
		DSUtils.setBackgroundBitmapDrawable(mViewTopGroup, DSUtils.getRegionIndex(mRegionID));
		mTextRegionTitle.setText(mWeatherData.getName());
		mTextCurrentDate.setText(currentDateFormat.format(new Date()));
		mIconCurrentWeather.setImageResource(
			DSUtils.getWeatherIconResId(mWeatherData.getMountainWeatherCode(), true));
		// Math.round on a float gives an int rounded half up, so 3.5 shows "4" and -2.5 shows
		// "-2"; the temperature gets no unit.
		mTextMountainTemperature.setText(Integer.valueOf(
			Math.round(mWeatherData.getMountainTemperature())).toString());
		mTextMountainWindSpeed.setText(Integer.valueOf(Math.round(
			mWeatherData.getMountainWindSpeed())).toString() + " " + getString(R.string.unit_km_h));
		// The depth is shown as a whole number followed by a space and the centimetre unit string,
		// e.g. 120 becomes "120 " plus that unit.
		mTextMountainSnowHeight.setText(
			Long.valueOf(mWeatherData.getMountainSnowDepthCentiMeters()).toString() + " " + 
			getString(R.string.unit_centimeter));
		mTextValleyTemperature.setText(Integer.valueOf(
			Math.round(mWeatherData.getValleyTemperature())).toString());
		mTextValleyWindSpeed.setText(Integer.valueOf(Math.round(
			mWeatherData.getValleyWindSpeed())).toString() + " " + getString(R.string.unit_km_h));
		mTextValleySnowHeight.setText(
			Long.valueOf(mWeatherData.getValleySnowDepthCentiMeters()).toString() + " " + 
			getString(R.string.unit_centimeter));		
		// With two date codes, slots 0 and 1 are filled, and slot 2 gets "---" and no icon.
		DSForecastDateCodesArray forecastDateCodesArray = mWeatherData.getForecastDateCodes();
		for (int i = 0; i < mForecastViews.size(); i++) {
			ForecastViews forecastViews = mForecastViews.get(i);
			if (i < forecastDateCodesArray.size()) {
				DSForecastDateCode forecastDateCode = forecastDateCodesArray.get(i);
				// getFirst supplies the date to format and getSecond the weather code for the icon
				// lookup.
				forecastViews.mTextForecastDate.setText(forecastDateFormat.format(forecastDateCode.getFirst()));
				forecastViews.mIconForecastWeather.setImageResource(
					DSUtils.getWeatherIconResId(forecastDateCode.getSecond()));
			} else {
				forecastViews.mTextForecastDate.setText("---");
				// Resource id 0 clears the image left over from an earlier resume.
				forecastViews.mIconForecastWeather.setImageResource(0);
			}
			// Every slot's temperature is cleared, whether or not the slot has data.
			forecastViews.mTextForecastTemperature.setText("");
		}
	}

	/**
	 * Onclick method that shows the webcams of the current region.
	 */
	public void actionWebcamButton(View view) {
		de.jalmetix.external.QuickLinkFactory.showWebcamsView(this, mRegionID);
	}

}
