/*
 * Lists every webcam of a region, across all its sub-regions, in one flat list and opens the
 * chosen one. The region comes from the intent extra, or else from the current region; an invalid
 * region opens the map download action. No webcam data, or no webcams at all, closes the screen.
 * The click handler turns the flat position back into a sub-region and webcam index, which depends
 * on the list being built in the same order it walks.
 */
package de.jalmetix.ds.main;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import de.jalmetix.ds.utils.DSUtils;
import de.jalmetix.dssbase.R;
import de.jalmetix.scarpedAPI.DSRegionWebcamDataArray;
import de.jalmetix.scarpedAPI.DSWebcamsArray;
import de.jalmetix.utils.QuickLinkFactory;

import java.util.ArrayList;

public class DSWebcamsActivity extends DSActivity {
	
	private static final String TAG = "DSWebcamsActivity";

	private int regionID;

	private ListView listView;

	@Override
	public void initialize(final Bundle savedInstanceState) {
	    super.initialize(savedInstanceState);
		setContentView(R.layout.ds_webcams);
		
		this.listView = (ListView)findViewById(R.id.list);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		this.regionID = getIntent().hasExtra("DS_REGION_ID") ?
				getIntent().getIntExtra("DS_REGION_ID", 0) : DSUtils.getCurrentRegionID();
				if (!DSUtils.isRegionIDValid(regionID)) {
					QuickLinkFactory.startActivity(this, QuickLinkFactory.IntentActionMapDownload, "");
					finish();
					return;
				}
		final DSRegionWebcamDataArray webcamDataArray = DSUtils.getRegionWebcamData(this.regionID);
		if (webcamDataArray == null || webcamDataArray.size() == 0) {
			finish();
			return;
		} else {
			// Names are added in sub-region order, then webcam order; the click handler reverses
			// exactly this order.
			ArrayList<String> items = new ArrayList<String>();
			for (int i = 0; i < webcamDataArray.size(); i++) {
				DSWebcamsArray webcams = webcamDataArray.get(i).getWebcams();
				for (int j = 0; j < webcams.size(); j++) {
					items.add(webcams.get(j).getName());
				}
			}
			// Sub-regions can exist without webcams, so a non-empty data array can still give an
			// empty list.
			if (items.size() == 0) {
				finish();
				return;
			} else {
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.webcam_list_item, items);
				this.listView.setAdapter(adapter);
				this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> adapterView, View arg1, int position, long arg3) {
						// With sub-regions holding 2, 0 and 3 webcams, position 4 becomes 2 in
						// sub-region 1, then stays 2 in sub-region 2 (0 is subtracted), which
						// gives webcam 2 of sub-region 2.
						int subRegionIndex = 0;
						DSWebcamsArray webcams = webcamDataArray.get(subRegionIndex).getWebcams();
						while (position >= webcams.size()) {
							position -= webcams.size();
							subRegionIndex++;
							webcams = webcamDataArray.get(subRegionIndex).getWebcams();
						}
						int webcamIndex = position;

						// Uses the region id resolved by the last onResume.
						de.jalmetix.external.QuickLinkFactory.showWebcamView(DSWebcamsActivity.this, regionID, subRegionIndex, webcamIndex);

					}
				});
			}
		}
	}
}
