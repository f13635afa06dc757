package de.jalmetix.ds.main;

import android.os.Bundle;
import android.view.View;

import de.jalmetix.dssbase.R;
import de.jalmetix.scarpedAPI.TrackManagerAPI;
import de.jalmetix.tracker.RMTrackDetailsV2;
import de.jalmetix.tracker.RMTrackLog;
import de.jalmetix.utils.ScarpedApp;

import java.text.SimpleDateFormat;

public class DSTrackDetails extends DSActivity {

	private static String TAG = "DSTrackDetails";
	private TrackManagerAPI trackManagerAPI;

	/**
	 * Keeps the last valid track ID. An intent without a valid TRACK_ID leaves it unchanged.
	 */
	private int mTrackId = TrackManagerAPI.getInvalidTrackId();
	private int mTrackAdapterPosition = 0;

	@Override
	public void initialize(Bundle savedInstanceState) {
		super.initialize(savedInstanceState);
		trackManagerAPI = ScarpedApp.getInstance().getScarpedApp().getTrackManagerAPI();
		setContentView(R.layout.ds_track_details_view);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Read on every resume, so a changed intent takes effect without recreating the activity.
		int trackId = getIntent().getIntExtra("TRACK_ID", TrackManagerAPI.getInvalidTrackId());
		if (trackId != TrackManagerAPI.getInvalidTrackId()) {
			mTrackId = trackId;	
		}

		mTrackAdapterPosition = getIntent().getIntExtra("TRACK_ADAPTER_POSITION", 0);

		// Get details for selected track and pass it to our track details view:
		if (trackManagerAPI.trackExists(mTrackId)) {

			// Initialize track log with the given track ID:
			RMTrackLog trackLog = new RMTrackLog(mTrackId);
			// Make track log the currently active log for tracking details:
			RMTrackDetailsV2.setCurrentTrackLog(trackLog);
			// Update our activity title to include track name and creation time:
			setTitle(trackLog);
		}
	}

	/**
	 * Stores the title in the ACTIVITY_TITLE intent extra rather than on the window, as "<track
	 * name> (<creation time>)". The time uses the trackingDateFormatDetailed pattern.
	 */
	public void setTitle(RMTrackLog trackLog) {
		SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.trackingDateFormatDetailed));
		getIntent().putExtra("ACTIVITY_TITLE", RMTrackLog.getTrackName(trackLog.getName(), trackLog.getTrackId())
				+ " (" + sdf.format(trackLog.getUTCCreationTime()) + ")");
	}


	//
	// UI callbacks from xml layout:
	//

	public void actionWebcamButton(View v) {

	}

}
