/*
 * Shows an Android dialog for picking the highest zoom level, from 12 to 16, at which topo map
 * tiles are downloaded over a rectangle, which is either a named region or a free selection. The
 * constructor inflates the layout and computes first tile counts and sizes. It also looks for a
 * stored custom selection with the same rectangle and wires the listeners. Seek bar moves go
 * through OnSeekBarChange, which updates the labels at once and recounts tiles on a background
 * thread, keeping only the run for the zoom level still shown. The download button starts, resumes
 * or redoes a download, and the remove button aborts or deletes an existing selection. setup and
 * setRegionNameToRegionRectMap must run before any dialog is built, because they fill the static
 * context, region API and region map.
 */
package de.jalmetix.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import de.jalmetix.package_placeholder.R;
import de.jalmetix.scarpedAPI.DynamicRegionsAPI;
import de.jalmetix.scarpedAPI.ScarpedApplication;
import de.jalmetix.scarpedAPI.UIntArray;
import de.jalmetix.utils.AlertDialog.Builder;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;

/**
 * The instance built by the five-argument constructor owns the views and counts that its listeners
 * and OnSeekBarChange share.
 */
public class DialogTopoCoverageDownload {


	static final private String TAG = DialogTopoCoverageDownload.class.getName();

	/**
	 * Callback type for a confirmed dialog, carrying the chosen selection name.
	 */
	public interface IDownloadTopoCoverageDialogListener {
		void onDownloadTopoCoverageDialogPositiveClick(String customSelectionName);
	}

	/**
	 * Filled by setup, not by the constructor parameter of the same name; the name toasts and the
	 * Download label read it.
	 */
	private static Context context;

	private RectF regionRectF;

	IDownloadTopoCoverageDialogListener mListener;

	private boolean alreadyExists = false;

	/**
	 * tileCalculationLock guards the target level and the counts and sizes written by background
	 * runs. The target always holds the zoom level the seek bar last showed.
	 */
	private Integer tileCalculationLevelCurrent = 0;
	private final Object tileCalculationLock = new Object();
	private int tileCalculationLevelTarget;
	private long countprecise;

	private long totalCount;
	private long count;
	/**
	 * One list of uncovered rectangles per zoom level, as returned by the sweep count; it is
	 * passed on to the download.
	 */
	private List<List<Rect>> uncoveredRectList;

	/**
	 * Seek bar progress 0 maps to this zoom level, so progress p means zoom 12 + p.
	 */
	private static final int SEEKBAR_MIN_ZOOMLEVEL = 12;

	private EditText customSelectionNameEditText;

	private RMTopoDownloadsManager downloadsManager = RMTopoDownloadsManager.Companion.getInstance();
	private RMTopoManager manager = RMTopoManager.Companion.getInstance();

	private final double [] sizeValues = {0.0, 0.0}; // total size, exclusive size
	/**
	 * Formatted versions of sizeValues, null until the first updateSize; the size getters need
	 * them set.
	 */
	private final CommonUtils.DisplayableSize [] sizeDisplay = {null, null};

	private TextView seekBarValue;
	private TextView estimatedSize;
	private TextView resolutionValue;
	private Button downloadButton;
	private Button removeCancelButton;

	/**
	 * Position of the matching selection in the custom selection list; it only has meaning while
	 * alreadyExists is true.
	 */
	private int existsAtIndex;

	/**
	 * Static and shared by every dialog; setup assigns it, and region selections use it to look up
	 * their region index.
	 */
	private static DynamicRegionsAPI dynamicRegionsAPI;

	private static HashMap<String, RectF> regionNameToRegionRectMap;

	/**
	 * Builds a second instance that shows a free selection dialog, with no coverage view and
	 * isRegionSelection false; the instance returned here keeps no views.
	 */
	public DialogTopoCoverageDownload(final Context context,
									  String regionName,
									  final RectF regionRectF) {
		new DialogTopoCoverageDownload(context, regionName, regionRectF, null, false);
	}

	public DialogTopoCoverageDownload(final Context context,
									  String regionName,
									  final RectF regionRectF,
									  final RMTopoCoveragesHelper.TopoCoverageView view,
									  boolean isRegionSelection) {

		// This is a one-element array so that the anonymous listeners below can replace the name.
		final String [] customSelectionName = {regionName};

		if (!isRegionSelection) {
			// Free selections get a numbered default, for example "Selection#8" when the last ID
			// is 7. The edit text still starts empty, so the user has to type a name.
			customSelectionName [0] = "Selection#" + (RMTopoManager.Companion.getLastID() + 1);
		}

		this.regionRectF = regionRectF;

		synchronized (this.tileCalculationLock) {
			this.tileCalculationLevelCurrent = 0;
		}

		View dialogLayout = RMLayoutInflater.from(context).inflate(R.layout.rm_topo_coverage_item_row_dialog,
				null);

		Builder builder = new Builder(context);
		builder.setView(dialogLayout);

		final AlertDialog alert = builder.show();

		final SeekBar zoomLevelSeekBar = (SeekBar) dialogLayout.findViewById(R.id.topo_coverage_dialog_zoomlevel_seekbar);
		// A maximum of 16 - 12 = 4 gives five steps, zoom 12 to 16. That top level matches the
		// estimate below, which is worked out at zoom 16.
		zoomLevelSeekBar.setMax(16 - SEEKBAR_MIN_ZOOMLEVEL);

		customSelectionNameEditText = (EditText) dialogLayout.findViewById(R.id.topo_custom_selection_name);
		customSelectionNameEditText.setText(isRegionSelection ? customSelectionName [0] : "");
		customSelectionNameEditText.setVisibility(isRegionSelection ? View.GONE : View.VISIBLE);

		seekBarValue = (TextView) dialogLayout.findViewById(R.id.topo_coverage_dialog_zoomlevel_seekbar_value);
		estimatedSize = (TextView) dialogLayout.findViewById(R.id.topo_coverage_dialog_estimatedsize_value);
		resolutionValue = (TextView) dialogLayout.findViewById(R.id.topo_coverage_dialog_resolution_value);
		downloadButton = (Button) dialogLayout.findViewById(R.id.topo_coverage_dialog_startdownload);
		removeCancelButton = (Button) dialogLayout.findViewById(R.id.topo_coverage_dialog_removeCancelDownload);


		// Remove and cancel use the same button: while a download is active it is labelled as abort,
		// otherwise it removes the selection.

		existsAtIndex = 0;

		// Lowest zoom level to download.

		final int ZOOM_LEVEL_START_DOWNLOAD = 0;


		// Total number of tiles in the region up to the selected zoom level.

		this.totalCount = RMTopoDownloadsManager.Companion.totalNumberOfTiles(regionRectF, ZOOM_LEVEL_START_DOWNLOAD,
				zoomLevelSeekBar.getProgress() + SEEKBAR_MIN_ZOOMLEVEL);



		// Progress is still 0 here, so these first counts are for zoom 12. They are replaced once
		// OnSeekBarChange runs.
		this.countprecise = RMTopoDownloadsManager.Companion.numberOfTilesToDownloadPrecise(regionRectF, ZOOM_LEVEL_START_DOWNLOAD,
				zoomLevelSeekBar.getProgress() + SEEKBAR_MIN_ZOOMLEVEL);


		Pair<Long,List<List<Rect>>> pair = RMTopoDownloadsManager.Companion.sweepCountOfTilesToDownload(regionRectF,ZOOM_LEVEL_START_DOWNLOAD,
				zoomLevelSeekBar.getProgress() + SEEKBAR_MIN_ZOOMLEVEL);

		// Number of tiles not yet covered by other selections, and the uncovered rectangles.

		this.count = pair.first;

		this.uncoveredRectList = pair.second;

		// Estimate the download size based on a zoom level of 16.

		RMTopoDownloadsManager.Companion.calculateEstimate(regionRectF, 16);

		// Byte sizes are tile counts times the average tile size. The first value covers every
		// tile; the second covers only the tiles that other selections do not already hold.
		updateSize(this.totalCount * RMTopoDownloadsManager.Companion.averageTileSize(),
				this.count * RMTopoDownloadsManager.Companion.averageTileSize());


		// Check custom selections to see if the current selection has already been made.

		List<RMCustomSelection> sel = RMCustomSelections.Companion.getListOfCustomSelections();

		for (int index = 0; index < sel.size(); index++) {

			// RectF.equals needs all four coordinates to match exactly, so a slightly different
			// rectangle counts as a new selection. The loop stops at the first match.
			if (regionRectF.equals(RMCustomSelections.Companion.getListOfCustomSelections().get(index).getRegionRectF())) {

				alreadyExists = true;
				existsAtIndex = index;
				removeCancelButton.setVisibility(View.VISIBLE);   // Make the remove button visible.

				RMCustomSelection tempSel = RMCustomSelections.Companion.getListOfCustomSelections().get(index);

				if (tempSel.getDownloadStatus().equals(RMDownloadStatus.Incomplete)) {

					seekBarValue.setTextColor(Color.YELLOW);

				} else if (tempSel.getDownloadStatus().equals(RMDownloadStatus.Completed)) {

					seekBarValue.setTextColor(Color.GREEN);
					downloadButton.setEnabled(false);

				} else if (tempSel.getDownloadStatus().equals(RMDownloadStatus.Downloading)) {
					// A selection whose download is running turns the shared button into an abort
					// button.
					removeCancelButton.setText(CommonUtils.translateString("abortDownloadCoverage"));
				}

				break;
			}
		}

		if (alreadyExists) {
			Log.d(TAG, "Same selection (" + RMCustomSelections.Companion.getListOfCustomSelections().get(existsAtIndex).getSelectionName() + ") " +
					"already exists, modifying it");

			// Alter the edit text to display the name of the selection that already exists.

			customSelectionName [0] = RMCustomSelections.Companion.getListOfCustomSelections().get(existsAtIndex).getSelectionName();
			customSelectionNameEditText.setText((customSelectionName [0]));

			// alreadyExists is true inside this block, so the name field is always hidden here and
			// the stored name is used.
			customSelectionNameEditText.setVisibility(alreadyExists ? View.GONE : View.VISIBLE);

			// Show the stored size of the existing selection.
			estimatedSize.setText(RMCustomSelections.Companion.getListOfCustomSelections().get(existsAtIndex).getTotalSize());
		}

		// Puts the cursor after any text already in the field.
		customSelectionNameEditText.setSelection(customSelectionNameEditText.getText().length());

		customSelectionNameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Runs on every focus gain or loss, so the name kept in the array follows the edit
				// text whenever focus changes.
				customSelectionName [0] = customSelectionNameEditText.getText().toString();
			}
		});

		zoomLevelSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
				OnSeekBarChange(seekBar, i, b);
			}

			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});


		// Copies taken now, which the click listeners read later.
		final boolean finalAlreadyExists = alreadyExists;
		final int finalExistsAtIndex = existsAtIndex;

		downloadButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// Clearing focus fires the focus listener above, so the name in the array matches
				// the typed text before it is used.
				customSelectionNameEditText.clearFocus();

				String selectionName = customSelectionNameEditText.getText().toString();

				// A new selection needs a name that is not empty and not already in use.
				if (!(finalAlreadyExists) && (selectionName.equals("") || RMCustomSelections.Companion.containsSelection(selectionName))) {

					// A new selection is refused when the name is empty or already in use. Both
					// toasts use the static context.
					if (selectionName.equals("")) {
						CommonUtils.showStyledToast(DialogTopoCoverageDownload.context, CommonUtils.translateString("custom_topo_coverage_name_hint"), Toast.LENGTH_SHORT);
					} else
						CommonUtils.showStyledToast(DialogTopoCoverageDownload.context, CommonUtils.translateString("custom_topo_coverage_name_already_exists"), Toast.LENGTH_SHORT);

				} else {

					// A free selection keeps the invalid index. A region selection takes the first
					// index the region API returns for its name, or the invalid index if the API
					// returns none.
					long regionIndex = DynamicRegionsAPI.getInvalidRegionIndex();

					if (isRegionSelection) {
						UIntArray regionIndices = dynamicRegionsAPI.getRegionIndicesForRegion(customSelectionName[0]);
						regionIndex = (regionIndices.size() == 0) ? DynamicRegionsAPI.getInvalidRegionIndex() : regionIndices.get(0);
					}

					if (finalAlreadyExists) {

						Log.d(TAG, "downloadButton: already exists case running.");
						RMCustomSelection tempSel = RMCustomSelections.Companion.getListOfCustomSelections().get(finalExistsAtIndex);


						if (tempSel != null) {

							// seekBarValue holds the zoom level that OnSeekBarChange wrote. A
							// running download for another zoom level is cancelled before the
							// choice below.
							if (! tempSel.isDownloadRunnableCancelled() && tempSel.getMaxZoom() != Integer.parseInt(seekBarValue.getText().toString())) {

								tempSel.cancelDownloadRunnable();
							}

							// Example: a stored selection with maximum zoom 14 that is incomplete
							// and cancelled resumes when 14 is picked. If 15 is picked, it is
							// rebuilt through the branch below with the modify flag set.
							if (tempSel.isDownloadRunnableCancelled() && tempSel.getDownloadComplete() == false && tempSel.getMaxZoom() == zoomLevelSeekBar.getProgress() + SEEKBAR_MIN_ZOOMLEVEL) {

								RMTopoDownloadsManager.Companion.resumeDownloadOnSelection(tempSel);


							} else if (Integer.parseInt(seekBarValue.getText().toString()) != tempSel.getMaxZoom()) {


								RMTopoDownloadsManager.Companion.setModifyingExistingSelection(true);


								// Passes the counts, uncovered rectangles and size strings from
								// the most recent calculation.
								downloadsManager.createNewSelectionAndDownload(true,customSelectionName[0], regionRectF, ZOOM_LEVEL_START_DOWNLOAD, zoomLevelSeekBar.getProgress() + SEEKBAR_MIN_ZOOMLEVEL, totalCount, count, getTotalSizeString(), getExclusiveSizeString(), regionIndex, uncoveredRectList);

							}

						}
					} else {
						downloadsManager.createNewSelectionAndDownload(false,customSelectionName[0], regionRectF, ZOOM_LEVEL_START_DOWNLOAD, zoomLevelSeekBar.getProgress() + SEEKBAR_MIN_ZOOMLEVEL, totalCount, count, getTotalSizeString(), getExclusiveSizeString(), regionIndex, uncoveredRectList);
					}

					if (alert.isShowing()) {
						alert.dismiss();
					}
				}

				// This check runs after both branches, so the dialog also closes after a name
				// toast.
				if (alert.isShowing()) {
					alert.dismiss();
				}

				String string = null;
				string = "left:" + String.valueOf(regionRectF.left);
				string += ", right:" + String.valueOf(regionRectF.right);
				string += ", top:" + String.valueOf(regionRectF.top);
				string += ", bottom:" + String.valueOf(regionRectF.bottom);
				Log.d(TAG, string);

			}
		});

		removeCancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {


				// Only reachable for an existing selection, since the button is only made visible
				// when a match was found.
				RMCustomSelection tempSel = RMCustomSelections.Companion.getListOfCustomSelections().get(finalExistsAtIndex);

				boolean removeDownload = false;

				// Completed and incomplete selections are deleted. Any other status, such as
				// downloading, only cancels the download and keeps the selection.
				if (! tempSel.getDownloadStatus().equals(RMDownloadStatus.Completed) && ! tempSel.getDownloadStatus().equals(RMDownloadStatus.Incomplete)) {

					removeDownload = false; // abort only
				} else {

					removeDownload = true;   // the selection and its files should be removed.
				}

				// check to make sure that the download is not already cancelled,

				if (!downloadsManager.isDownloadCancelled(tempSel)) {
					downloadsManager.cancelDownload(tempSel);
				}

				tempSel.getRegionIndex();

				if (removeDownload) {

					RMCustomSelections.Companion.deleteSelection(tempSel);

				}

				//Now update topo coverages view

				if (view != null) {
					// The coverage view is marked as deleted and its size reset in both the abort
					// and the delete cases.
					view.updateProgress(RMTopoCoveragesHelper.TopoCoverageView.Status.deleted, 0, 0);
					view.resetSize();
				}

				if (alert.isShowing()) {
					alert.dismiss();
				}

			}
		});

		// Initially calculate the default resolution and estimated size.
		OnSeekBarChange(zoomLevelSeekBar, 0, false);

		// For a stored selection, setProgress moves the bar to its maximum zoom, which starts a
		// fresh calculation through the listener when progress changes. For a new selection the
		// progress is already 0, so no second run starts.
		if (alreadyExists) {
			zoomLevelSeekBar.setProgress(RMCustomSelections.Companion.getListOfCustomSelections().get(existsAtIndex).getMaxZoom() - SEEKBAR_MIN_ZOOMLEVEL);
			seekBarValue.setText(String.valueOf(RMCustomSelections.Companion.getListOfCustomSelections().get(existsAtIndex).getMaxZoom()));
		} else {
			zoomLevelSeekBar.setProgress(0);
			seekBarValue.setText(Integer.toString(SEEKBAR_MIN_ZOOMLEVEL + 0));
		}
	}

	/**
	 * Region dialog: the rectangle is looked up by name in the static map, which
	 * setRegionNameToRegionRectMap must have filled. The actual dialog is built by the delegated
	 * call with isRegionSelection true.
	 */
	public DialogTopoCoverageDownload(final Context context,
									  String regionName,
									  final RMTopoCoveragesHelper.TopoCoverageView view) {
		synchronized (this.tileCalculationLock) {
			this.tileCalculationLevelCurrent = 0;
		}

		regionRectF = regionNameToRegionRectMap.get(regionName);

		new DialogTopoCoverageDownload(context, regionName, regionRectF, view, true);
	}

	/**
	 * Math.round turns each double into a long before formatting, for example 1234.6 into 1235.
	 */
	public void updateSize(double totalSize, double exclSize) {
		sizeValues [0] = totalSize;
		sizeDisplay [0] = new CommonUtils.DisplayableSize(new BigInteger(Long.toString(Math.round(totalSize))));
		sizeValues [1] = exclSize;
		sizeDisplay [1] = new CommonUtils.DisplayableSize(new BigInteger(Long.toString(Math.round(exclSize))));
	}

	/**
	 * Index 0 gives the total size and index 1 the exclusive size, each as a number followed by
	 * its unit.
	 */
	private String getSizeString(int idx) {
		return Integer.toString(sizeDisplay [idx].value) + " " + sizeDisplay [idx].unit;
	}

	private String getTotalSizeString() {
		return getSizeString(0);
	}

	private String getExclusiveSizeString() {
		return getSizeString(1);
	}

	/**
	 * @param seekBar_progress seek bar progress, added to the minimum zoom level.
	 */
	protected void OnSeekBarChange(SeekBar seekBar_i, int seekBar_progress, boolean b) {

		// Zoom is the minimum level plus progress, for example progress 2 gives zoom 14. That zoom
		// level is also used as the index into the resolution table.
		final int ZOOM_LEVEL_CALCULATED = SEEKBAR_MIN_ZOOMLEVEL + seekBar_progress;

		seekBarValue.setText(String.valueOf(ZOOM_LEVEL_CALCULATED));

		resolutionValue.setText(String.valueOf(Math.round(CommonUtils.OSM_ZOOM_LEVEL_RESOLUTIONS[ZOOM_LEVEL_CALCULATED])) + "m/Pixel");

		// Setting the target first marks every background run for another level as stale.
		synchronized (this.tileCalculationLock) {
			this.tileCalculationLevelTarget = ZOOM_LEVEL_CALCULATED;
		}

		// For a stored selection, the button state depends on its status and on whether the chosen
		// zoom equals its stored maximum. An incomplete selection at the same zoom offers Resume;
		// a completed one at the same zoom turns the Download button off.
		if (this.alreadyExists) {

			RMCustomSelection tempSel = RMCustomSelections.Companion.getListOfCustomSelections().get(existsAtIndex);
			if (tempSel.getDownloadStatus().equals(RMDownloadStatus.Incomplete) && ZOOM_LEVEL_CALCULATED == tempSel.getMaxZoom()) {

				seekBarValue.setTextColor(Color.YELLOW);
				downloadButton.setText("Resume");

			} else if (tempSel.getDownloadStatus().equals(RMDownloadStatus.Incomplete) && ZOOM_LEVEL_CALCULATED != tempSel.getMaxZoom()) {

				seekBarValue.setTextColor(Color.WHITE);
				downloadButton.setText(context.getResources().getString(R.string.Download));


			} else if (tempSel.getDownloadStatus().equals(RMDownloadStatus.Completed) && ZOOM_LEVEL_CALCULATED == tempSel.getMaxZoom()) {

				seekBarValue.setTextColor(Color.GREEN);
				downloadButton.setEnabled(false);

			} else {

				seekBarValue.setTextColor(Color.WHITE);
				downloadButton.setEnabled(true);
			}
		}

		final int progress = ZOOM_LEVEL_CALCULATED;
                       /*
                        Run the heavy operations in a background thread.
                        However, only change the data we reached in this
                        particular run.
                        */


		CommonUtils.runOnBackgroundThread(new Runnable() {

			@Override
			public void run() {

				// The calculation is for all tiles, cropped or not.
				final long this_total = RMTopoDownloadsManager.Companion.totalNumberOfTiles(DialogTopoCoverageDownload.this.regionRectF, 0, progress);

				final long this_countprecise = RMTopoDownloadsManager.Companion.numberOfTilesToDownloadPrecise(DialogTopoCoverageDownload.this.regionRectF, 0, progress);

				Pair<Long,List<List<Rect>>> pair = RMTopoDownloadsManager.Companion.sweepCountOfTilesToDownload(DialogTopoCoverageDownload.this.regionRectF, 0, progress);

				double area = RMTopoManager.Companion.getDiagonalDistance(DialogTopoCoverageDownload.this.regionRectF);

				// Store the results of this run under the lock, only while the seek bar still
				// shows its zoom level.

				final long this_count;
				final String this_totalSizeString;

				// Example: dragging from 12 to 13 to 14 starts three runs. Those for 12 and 13
				// find target 14 here and return without writing, unless they finished before the
				// drag moved on.
				synchronized (tileCalculationLock) {
					if (progress != tileCalculationLevelTarget) {
						return;
					}
					// Counts and sizes change together under the lock, so the values read together
					// here belong to the same zoom level.
					tileCalculationLevelCurrent = progress;
					totalCount = this_total;
					countprecise = this_countprecise;

					// count and the sizes are written from the background thread. A click uses the
					// values of the last run for the zoom level shown.
					count = pair.first;
					uncoveredRectList = pair.second;

					// Update the download estimate.

					downloadsManager.setEstimate(RMTopoDownloadsManager.Companion.getInstance().getEstimateOfDownload(0, progress, area));

					updateSize(totalCount * RMTopoDownloadsManager.Companion.averageTileSize(),
							count * RMTopoDownloadsManager.Companion.averageTileSize());

					// Copied under the lock so the main thread shows values from this run, even if
					// a later run writes the fields afterwards.
					this_count = count;
					this_totalSizeString = getTotalSizeString();
				}

				CommonUtils.runOnMainThread(new Runnable() {

					public void run() {

						// Only the run for the zoom level the seek bar currently shows updates
						// the dialog. It is ok to set the download button in the main thread.
						if (progress != tileCalculationLevelTarget) {
							return;
						}
						downloadButton.setEnabled(true);

						// A negative tile count shows fixed over-range text instead of a formatted
						// size.
						if (this_count >= 0) {

							estimatedSize.setText(this_totalSizeString);
						} else {
							estimatedSize.setText("2GB+)");

						}
					}
				});
			}
		});
	}

	/**
	 * Must run before any dialog is built; it stores the context and the region API in the static
	 * fields.
	 */
	public static void setup(Context c_i, ScarpedApplication _scarpedApplication) {

		context = c_i;
		setDynamicRegionsAPI(_scarpedApplication.getDynamicRegionsAPI());

	}

	protected static void setDynamicRegionsAPI(DynamicRegionsAPI _dynamicRegionsAPI) {
		dynamicRegionsAPI = _dynamicRegionsAPI;
	}

	/**
	 * Must run before the region-name constructor, which reads this map.
	 */
	public static void setRegionNameToRegionRectMap(HashMap<String, RectF> regionNameToRegionRectMap) {
		DialogTopoCoverageDownload.regionNameToRegionRectMap = regionNameToRegionRectMap;
	}
}
