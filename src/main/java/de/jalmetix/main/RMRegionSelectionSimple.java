package de.jalmetix.main;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import de.jalmetix.package_placeholder.R;
import de.jalmetix.scarpedAPI.DynamicRegionsAPI;
import de.jalmetix.utils.CommonUtils;
import de.jalmetix.utils.PurchaseCompletedListener;
import de.jalmetix.utils.QuickLinkFactory;
import de.jalmetix.utils.RMRegionAdapter;
import de.jalmetix.utils.ScarpedApp;
import de.jalmetix.utils.TaskCompletionDelegate;
import de.jalmetix.utils.Utils;

import java.util.List;

/**
 * List of all regions (RMRegionAdapter). A region that may be activated is activated and the menu
 * opens; any other region opens its purchase page (RMDynamicRegion). The map overview row, when
 * the adapter shows one, opens the topo map with the region selection.
 */
public class RMRegionSelectionSimple extends RMActivity implements PurchaseCompletedListener {

	protected ListView mListView;
	protected RMRegionAdapter mRegionAdapter;

	@Override
	public void initialize(Bundle savedInstanceState) {
		super.initialize(savedInstanceState);
		setContentView(R.layout.rm_downloads);

		mListView = (ListView) findViewById(android.R.id.list);
		mRegionAdapter = new RMRegionAdapter(this, R.layout.rm_dynamic_region_row, R.id.regionTextView);
		mListView.setAdapter(mRegionAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectListedRegion(mRegionAdapter.getItem(position));
			}
		});
		showRegions(getRegionIndices());
	}

	/** The regions this screen lists. */
	protected List<Long> getRegionIndices() {
		return Utils.getSortedRegionList();
	}

	protected void showRegions(List<Long> regions) {
		mRegionAdapter.clear();
		mRegionAdapter.addAll(regions);
		mRegionAdapter.setSelection(dynamicRegionsAPI.getActiveRegion());
	}

	protected void selectListedRegion(final long region) {
		if (region == DynamicRegionsAPI.getInvalidRegionIndex()) {
			QuickLinkFactory.startActivity(this, QuickLinkFactory.IntentActionOSMRegionSelection, CommonUtils.translateString("open_map_overview"));
		} else if (scarpedApp.isRegionActivateable(region)) {
			selectRegion(region, false, new TaskCompletionDelegate() {
				@Override
				public void onTaskCompleted(AsyncTask<?, ?, ?> task) {
					if (dynamicRegionsAPI.getActiveRegion() == region) {
						QuickLinkFactory.showRootView(RMRegionSelectionSimple.this);
						finish();
					}
				}
			});
		} else {
			QuickLinkFactory.startDynamicRegionActivity(this, region);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Purchase state and the active region may have changed on the region page.
		ScarpedApp.registerPurchaseCompletedListener(this);
		updateUI();
	}

	@Override
	protected void onPause() {
		super.onPause();
		ScarpedApp.unregisterPurchaseCompletedListener(this);
	}

	@Override
	public void updateUI() {
		super.updateUI();
		if (mRegionAdapter != null) {
			mRegionAdapter.setSelection(dynamicRegionsAPI.getActiveRegion());
			mRegionAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onCompleted(boolean newPurchase) {
		updateUI();
	}

	@Override
	public void onCancelled() {
	}
}
