/*
 * Lists the users followed by multi-live tracking, except the user's own ID, each with the time of
 * their last position, and flies the map to a friend when tapped. onResume starts tracking if
 * needed, registers for position updates and fills the list. Each update then reruns updateUI,
 * which rebuilds the adapter from the tracked IDs. Rows look up the name and the last-update time
 * per user when drawn, so they always show the tracking state at draw time. The listener
 * registration in onResume is undone in onPause.
 */
package de.jalmetix.main;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.jalmetix.package_placeholder.R;
import de.jalmetix.scarpedAPI.FlyToInformation;
import de.jalmetix.scarpedAPI.GeodCoordFloat;
import de.jalmetix.scarpedAPI.MLTIDArray;
import de.jalmetix.utils.CommonUtils;
import de.jalmetix.utils.QuickLinkFactory;
import de.jalmetix.utils.ScarpedApp;
import de.jalmetix.utils.SkiAmadeUtils;
import de.jalmetix.utils.UserPositionsUpdateListener;
import de.jalmetix.utils.XLContentUtils;

import java.util.Date;

/**
 * Friend tracker (ski amadé): starts multi-live-tracking for the logged-in user and lists the
 * friends it follows with the time of their last position. A tap flies the map to that position.
 */
public class RMFriendTracker extends RMActivity implements UserPositionsUpdateListener {

	private ListView mListView;
	private ArrayAdapter<Long> mAdapter;

	@Override
	public void initialize(Bundle savedInstanceState) {
		super.initialize(savedInstanceState);
		setContentView(R.layout.rm_downloads);
		mListView = (ListView) findViewById(android.R.id.list);
		// super.getView fills text1 with the Long's own text, which is overwritten below by the
		// user's name.
		mAdapter = new ArrayAdapter<Long>(this, android.R.layout.simple_list_item_2, android.R.id.text1) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = super.getView(position, convertView, parent);
				long uid = getItem(position);
				// Only the time is used here, and the position written into the throwaway
				// coordinate is ignored; a negative time means no position is known.
				long lastUpdate = trackManagerAPI.getMultiLiveTrackingLastUpdate(uid, new GeodCoordFloat());
				((TextView) row.findViewById(android.R.id.text1)).setText(XLContentUtils.getUserFullname(uid));
				((TextView) row.findViewById(android.R.id.text2)).setText(lastUpdate < 0
						? CommonUtils.translateString("noGPSPosition")
						: SkiAmadeUtils.getFormatedDateTime(new Date(lastUpdate)));
				return row;
			}
		};
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				flyToFriend(mAdapter.getItem(position));
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Tracking is started before registering and before updateUI, so the list reads tracking
		// data that exists.
		if (!ScarpedApp.isMultiLiveTrackingActive()) {
			SkiAmadeUtils.startMLT(trackManagerAPI);
		}
		// This stays paired with the unregister call in onPause, so updates reach only a visible
		// screen.
		scarpedApp.registerUserPositionsUpdateListener(this);
		updateUI();
	}

	@Override
	protected void onPause() {
		super.onPause();
		scarpedApp.unregisterUserPositionsUpdateListener(this);
	}

	@Override
	public void updateUI() {
		super.updateUI();
		// This returns while initialize has not yet built the adapter.
		if (mAdapter == null) {
			return;
		}
		mAdapter.clear();
		long ownUid = trackManagerAPI.getMultiLiveTrackingUID();
		MLTIDArray ids = trackManagerAPI.getMultiLiveTrackingTrackIds();
		for (int i = 0; i < ids.size(); i++) {
			long uid = ids.get(i).getUid();
			// The user's own track is among the tracked IDs and is left out of the list.
			if (uid != ownUid) {
				mAdapter.add(uid);
			}
		}
	}

	@Override
	public void onUserPositionsUpdate() {
		updateUI();
	}

	private void flyToFriend(long uid) {
		GeodCoordFloat position = new GeodCoordFloat();
		// With a negative last-update time no position is known, so nothing is flown to.
		if (trackManagerAPI.getMultiLiveTrackingLastUpdate(uid, position) < 0) {
			return;
		}
		float[] height = new float[1];
		// If the terrain cannot be sampled at the position, the target height falls back to 0.
		if (!scarpedApp.getScarpedApp().getGeoProcessingAPI().getHeightFieldSample(position, height)) {
			height[0] = 0.0f;
		}
		FlyToInformation flyTo = new FlyToInformation();
		flyTo.setTargetPosition(position);
		flyTo.setTargetHeight(height[0]);
		// This is the same viewing distance the map screen uses when flying to a picked POI.
		flyTo.setDistance(4000.0f);
		QuickLinkFactory.startActivityWithFlyTo(this, flyTo, null, null);
	}
}
