package de.jalmetix.utils;

import java.math.BigInteger;

import de.jalmetix.scarpedAPI.DynamicRegionsAPI;
import de.jalmetix.scarpedAPI.OfflineCoverageAPI;
import de.jalmetix.scarpedAPI.UIntArray;

/**
 * Size of what activating a region still has to download: the missing bytes of the region's
 * offline coverages. Computed in the background and stored per region (size, whether the region
 * is active or needs nothing, time) for the region lists.
 */
public final class ActivateRegionSyncSizeUtils {

	private ActivateRegionSyncSizeUtils() {
	}

	public static void getSyncSizeForRegionAsync(final long regionID) {
		CommonUtils.runOnBackgroundThread(new Runnable() {
			@Override
			public void run() {
				ScarpedApp app = ScarpedApp.getInstance();
				if (app.getScarpedApp() == null) {
					return;
				}
				DynamicRegionsAPI regions = app.getScarpedApp().getDynamicRegionsAPI();
				OfflineCoverageAPI coverages = app.getScarpedApp().getOfflineCoverageAPI();

				long missing = 0;
				UIntArray indices = coverages.getCoverageIndicesForAssociatedRegion(regions.getName(regionID));
				for (int i = 0; i < indices.size(); i++) {
					long coverage = indices.get(i);
					if (!coverages.isCoverageAvailable(coverage)) {
						BigInteger size = coverages.getCoverageSize(coverage);
						BigInteger done = coverages.getCoverageBytesDownloaded(coverage);
						missing += size.subtract(done).max(BigInteger.ZERO).longValue();
					}
				}

				String key = Long.toString(regionID);
				boolean activeOrNothingToLoad = regions.getActiveRegion() == regionID || missing == 0;
				PreferenceKeys.put(PreferenceKeys.LastSyncSizeForRegionIndex, key, missing);
				PreferenceKeys.put(PreferenceKeys.LastSyncSizeForRegionIndexActivateable, key, activeOrNothingToLoad);
				PreferenceKeys.put(PreferenceKeys.LastSyncSizeForRegionIndexTimestamp, key, System.currentTimeMillis());
			}
		});
	}
}
