package de.jalmetix.main;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import de.jalmetix.package_placeholder.R;
import de.jalmetix.scarpedAPI.OfflineCoverageAPI;
import de.jalmetix.scarpedAPI.UIntArray;
import de.jalmetix.utils.AlertDialog.Builder;
import de.jalmetix.utils.CommonUtils;
import de.jalmetix.utils.Config;
import de.jalmetix.utils.CoverageAdapterSingleRow;
import de.jalmetix.utils.CoveragesAdapter;
import de.jalmetix.utils.DownloadUpdateListener;
import de.jalmetix.utils.ScarpedApp;
import de.jalmetix.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Offline coverage downloads, one entry per region that may download coverages. With
 * USE_DYNAMIC_REGIONS_API_COVERAGE_DOWNLOADS a row stands for all coverages of its region (tap:
 * download, stop or delete them); otherwise a row expands to the region's single coverages.
 */
public class RMCoverages extends RMActivity implements DownloadUpdateListener {

	private ListView mListView;
	private ArrayAdapter<CoverageRegion> mAdapter;
	private final ArrayList<CoverageRegion> mCoverageRegions = new ArrayList<CoverageRegion>();
	private OfflineCoverageAPI offlineCoverageAPI;

	/**
	 * The coverages of one region, as the coverage adapters show them. title may hold HTML.
	 */
	public class CoverageRegion {
		public final String title;
		public final String regionName;
		private final long mRegionIndex;

		CoverageRegion(long regionIndex) {
			mRegionIndex = regionIndex;
			title = dynamicRegionsAPI.getRegionTitle(regionIndex);
			regionName = dynamicRegionsAPI.getName(regionIndex);
		}

		/** The region is bought (or free) or in its trial. */
		public boolean isPurchase() {
			return scarpedApp.isRegionPurchased(mRegionIndex) || scarpedApp.isTrialRegion(mRegionIndex);
		}

		public boolean qualifiesForDownload() {
			return isPurchase() || Config.COVERAGE_FOR_NON_PURCHASE_ALLOWED || Config.ALWAYS_ALLOW_COVERAGE_DOWNLOAD;
		}

		/** The coverage indices of the region. */
		public List<Long> getCoverageIDs() {
			UIntArray indices = offlineCoverageAPI.getCoverageIndicesForAssociatedRegion(regionName);
			ArrayList<Long> result = new ArrayList<Long>();
			for (int i = 0; i < indices.size(); i++) {
				result.add(indices.get(i));
			}
			return result;
		}

		/** Every coverage of the region is on the device. */
		public boolean isDownloaded() {
			List<Long> ids = getCoverageIDs();
			for (long id : ids) {
				if (!offlineCoverageAPI.isCoverageAvailable(id)) {
					return false;
				}
			}
			return !ids.isEmpty();
		}

		public long getTotalSize() {
			long size = 0;
			for (long id : getCoverageIDs()) {
				size += offlineCoverageAPI.getCoverageSize(id).longValue();
			}
			return size;
		}

		public long getTotalSizeDownloaded() {
			long size = 0;
			for (long id : getCoverageIDs()) {
				size += offlineCoverageAPI.getCoverageBytesDownloaded(id).longValue();
			}
			return size;
		}

		/**
		 * Downloading if any coverage downloads; else NotDownloaded if any is missing; else
		 * Outdated if any is outdated; else UpToDate.
		 */
		public OfflineCoverageAPI.CoverageStatus getCombinedStatus() {
			boolean missing = false;
			boolean outdated = false;
			for (long id : getCoverageIDs()) {
				OfflineCoverageAPI.CoverageStatus status = offlineCoverageAPI.getCoverageStatus(id);
				if (status == OfflineCoverageAPI.CoverageStatus.Downloading) {
					return status;
				}
				if (!offlineCoverageAPI.isCoverageAvailable(id)) {
					missing = true;
				} else if (status == OfflineCoverageAPI.CoverageStatus.Outdated) {
					outdated = true;
				}
			}
			if (missing) {
				return OfflineCoverageAPI.CoverageStatus.NotDownloaded;
			}
			return outdated ? OfflineCoverageAPI.CoverageStatus.Outdated : OfflineCoverageAPI.CoverageStatus.UpToDate;
		}

		/** Running download: ask to stop it; all on the device: ask to delete; else download. */
		public void handleClick() {
			if (getCoverageIDs().isEmpty()) {
				return;
			}
			if (getCombinedStatus() == OfflineCoverageAPI.CoverageStatus.Downloading) {
				confirm("coverage_stop_download_question", new Runnable() {
					@Override
					public void run() {
						stopDownload();
					}
				});
			} else if (isDownloaded()) {
				if (Config.COVERAGE_DELETION_ALLOWED) {
					confirm("coverage_delete_question", new Runnable() {
						@Override
						public void run() {
							delete();
						}
					});
				}
			} else {
				download();
			}
		}

		private void download() {
			ScarpedApp.registerCoverageDownloadUpdateListener(RMCoverages.this);
			for (long id : getCoverageIDs()) {
				if (!offlineCoverageAPI.isCoverageAvailable(id)
						&& offlineCoverageAPI.getCoverageStatus(id) != OfflineCoverageAPI.CoverageStatus.Downloading) {
					ScarpedApp.getDownloadCoverageObject(offlineCoverageAPI.getCoverageID(id)).execute(RMCoverages.this);
				}
			}
		}

		/**
		 * Drops the partial packages: the running copy then cannot complete its package and ends
		 * as not downloaded.
		 */
		private void stopDownload() {
			for (long id : getCoverageIDs()) {
				if (offlineCoverageAPI.getCoverageStatus(id) == OfflineCoverageAPI.CoverageStatus.Downloading) {
					offlineCoverageAPI.getCoverageDownloadFile(id).delete();
				}
			}
			updateUI();
		}

		private void delete() {
			for (long id : getCoverageIDs()) {
				offlineCoverageAPI.getCoverageFile(id).delete();
			}
			updateUI();
		}

		private void confirm(String messageKey, final Runnable action) {
			Builder builder = new Builder(RMCoverages.this);
			builder.setTitle(Utils.getRegionDisplayName(mRegionIndex, true))
					.setMessage(CommonUtils.translateString(messageKey))
					.setPositiveButton(CommonUtils.translateString("okLabel"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							action.run();
						}
					})
					.setNegativeButton(CommonUtils.translateString("abort"), null);
			builder.show();
		}
	}

	@Override
	public void initialize(Bundle savedInstanceState) {
		super.initialize(savedInstanceState);
		setContentView(R.layout.rm_downloads);
		offlineCoverageAPI = scarpedApp.getScarpedApp().getOfflineCoverageAPI();

		mListView = (ListView) findViewById(android.R.id.list);
		if (Config.USE_DYNAMIC_REGIONS_API_COVERAGE_DOWNLOADS) {
			mAdapter = new CoverageAdapterSingleRow(this, mCoverageRegions);
		} else {
			mAdapter = new CoveragesAdapter(this, mCoverageRegions);
			// A tap on a region row opens or closes its coverage rows.
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					((CoveragesAdapter.ViewHolder) view.getTag()).onClick();
				}
			});
		}
		mListView.setAdapter(mAdapter);
	}

	@Override
	protected void onResume() {
		// Purchases and trials may have changed while away, so the regions are collected anew.
		mCoverageRegions.clear();
		for (long region : Utils.getSortedRegionList()) {
			CoverageRegion coverageRegion = new CoverageRegion(region);
			if (coverageRegion.qualifiesForDownload()
					&& (coverageRegion.isPurchase() || !coverageRegion.getCoverageIDs().isEmpty())) {
				mCoverageRegions.add(coverageRegion);
			}
		}
		super.onResume();
		ScarpedApp.registerCoverageDownloadUpdateListener(this);
		updateUI();
	}

	@Override
	protected void onStop() {
		super.onStop();
		ScarpedApp.unregisterCoverageDownloadUpdateListener(this);
	}

	@Override
	public void updateUI() {
		super.updateUI();
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onStarted(long coverageIndex) {
		updateUI();
	}

	@Override
	public void onStopped(long coverageIndex) {
		updateUI();
	}

	@Override
	public void onUpdate() {
		updateUI();
	}
}
