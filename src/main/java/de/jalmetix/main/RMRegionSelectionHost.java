package de.jalmetix.main;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.view.ViewGroup;

import de.jalmetix.utils.CommonUtils;
import de.jalmetix.utils.QuickLinkFactory;
import de.jalmetix.utils.Utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Region list with one tab per region category (tabs only when there is more than one category).
 * With no region, or a single one and no FORCE_ACTIVITY, the menu opens instead.
 */
public class RMRegionSelectionHost extends RMRegionSelectionSimple {

	private LinkedHashMap<String, ArrayList<Long>> mRegionLists;

	@Override
	public void initialize(Bundle savedInstanceState) {
		super.initialize(savedInstanceState);
		long regionCount = dynamicRegionsAPI.getRegionCount();
		if (regionCount == 0 || (regionCount == 1 && !getIntent().getBooleanExtra("FORCE_ACTIVITY", false))) {
			QuickLinkFactory.showRootView(this);
			finish();
			return;
		}

		if (mRegionLists.size() > 1) {
			TabLayout tabs = new TabLayout(this);
			tabs.setTabMode(TabLayout.MODE_SCROLLABLE);
			for (String category : mRegionLists.keySet()) {
				tabs.addTab(tabs.newTab().setText(CommonUtils.translateString(category)).setTag(category));
			}
			tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
				@Override
				public void onTabSelected(TabLayout.Tab tab) {
					showRegions(mRegionLists.get((String) tab.getTag()));
				}

				@Override
				public void onTabUnselected(TabLayout.Tab tab) {
				}

				@Override
				public void onTabReselected(TabLayout.Tab tab) {
				}
			});
			((ViewGroup) mListView.getParent()).addView(tabs, 0);
		}
	}

	/** The regions of the first category; the tabs show the others. */
	@Override
	protected List<Long> getRegionIndices() {
		mRegionLists = Utils.getSortedRegionLists();
		if (mRegionLists.isEmpty()) {
			return new ArrayList<Long>();
		}
		return mRegionLists.values().iterator().next();
	}
}
