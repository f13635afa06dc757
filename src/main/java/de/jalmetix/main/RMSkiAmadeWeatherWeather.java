/*
 * Lists each region in Utils.getSortedRegionList order whose weather passes
 * SkiAmadeUtils.isValidWeatherData, one row per region with an icon and three text lines. The
 * adapter holds only region indices, and each row looks up its weather again when drawn, so a row
 * shows the data current at draw time. updateUI rebuilds the whole list and runs on every resume,
 * after SkiAmadeUtils.start.
 */
package de.jalmetix.main;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.jalmetix.package_placeholder.R;
import de.jalmetix.scarpedAPI.SkiAmadeServerRequests;
import de.jalmetix.utils.CommonUtils;
import de.jalmetix.utils.SkiAmadeUtils;
import de.jalmetix.utils.Utils;

/**
 * Current weather of every region that has some: weather icon, region, temperature, snow height
 * and the time of the data. Weather updates reach the screen through updateUI
 * (ScarpedApp.onWeatherUpdatedForRegion).
 */
public class RMSkiAmadeWeatherWeather extends RMActivity {

	private ListView mListView;
	private ArrayAdapter<Long> mAdapter;

	@Override
	public void initialize(Bundle savedInstanceState) {
		super.initialize(savedInstanceState);
		setContentView(R.layout.rm_downloads);
		mListView = (ListView) findViewById(android.R.id.list);
		// activity_list_item supplies the text1 and icon views the row code fills; super.getView
		// inflates or reuses the row and writes the Long into text1, which the lines below
		// overwrite.
		mAdapter = new ArrayAdapter<Long>(this, android.R.layout.activity_list_item, android.R.id.text1) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = super.getView(position, convertView, parent);
				long region = getItem(position);
				SkiAmadeServerRequests.SkiAmadeCurrentWeatherData weather = SkiAmadeUtils.getWeatherData(region);
				((TextView) row.findViewById(android.R.id.text1)).setText(Utils.getRegionDisplayName(region)
						+ "\n" + SkiAmadeUtils.getFormatedTemperature(weather.getTemperature())
						+ "  " + SkiAmadeUtils.getFormatedSnowHeight(weather.getSnowHeight())
						+ "\n" + SkiAmadeUtils.getFormatedDateTime(weather.getDate()));
				// The icon path is a local file path, so it gets the file scheme prefix for the
				// image loader.
				CommonUtils.getImageLoader().displayImage("file://" + SkiAmadeUtils.getWeatherIconPathForWeatherCode(weather.getWeatherCode()),
						(ImageView) row.findViewById(android.R.id.icon));
				return row;
			}
		};
		mListView.setAdapter(mAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// registers for the weather updates (once per process)
		SkiAmadeUtils.start();
		updateUI();
	}

	@Override
	public void updateUI() {
		super.updateUI();
		// Guards calls to updateUI that arrive before initialize has built the adapter.
		if (mAdapter == null) {
			return;
		}
		// Cleared and refilled, so a region whose data has turned invalid drops out and a region
		// with new data appears.
		mAdapter.clear();
		for (long region : Utils.getSortedRegionList()) {
			if (SkiAmadeUtils.isValidWeatherData(SkiAmadeUtils.getWeatherData(region))) {
				mAdapter.add(region);
			}
		}
	}
}
