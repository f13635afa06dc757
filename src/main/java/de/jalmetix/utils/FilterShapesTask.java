/*
 * Runs a shape search in AsyncTask's order: onPreExecute on the UI thread empties the adapter and
 * shows the running state, doInBackground queries the shape database and turns each hit into a
 * row, onProgressUpdate appends the rows, and onPostExecute sets the final hit text and list
 * visibility. The constructor's query drives only the UI side; the text searched is the one passed
 * to execute. A cancelled task has its late batches dropped, and AsyncTask then skips
 * onPostExecute.
 */
package de.jalmetix.utils;

import android.os.AsyncTask;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import de.jalmetix.scarpedAPI.DynamicRegionsAPI;
import de.jalmetix.scarpedAPI.FilterExpression;
import de.jalmetix.scarpedAPI.OrderExpression;
import de.jalmetix.scarpedAPI.ShapeDatabaseAPI;
import de.jalmetix.scarpedAPI.ShapeIDArray;
import de.jalmetix.scarpedAPI.ShapeObject;

import static de.jalmetix.utils.CommonUtils.translateString;

/**
 * Filters the shapes by the typed text off the UI thread (optionally only those of the active
 * region), feeds the hits into the adapter in batches of ten, then sets the hit-info text and the
 * list's visibility. A new query cancels the running task (ShapeSearcher also stops the database
 * filter).
 */
public class FilterShapesTask extends AsyncTask<String, SearchData, ShapeIDArray> {

	private static final String TAG = FilterShapesTask.class.getCanonicalName();
	/**
	 * With 25 hits the rows arrive as batches of 10, 10 and 5.
	 */
	private static final int BATCH_SIZE = 10;

	private final RMSearchAdapter mSearchAdapter;
	private final String mQuery;
	private final ListView mListView;
	private final TextView mTVHitInfo;
	private final boolean mHideListViewWhenEmpty;
	private final boolean mFilterByRegion;

	private final ShapeDatabaseAPI mShapeDB;
	private final DynamicRegionsAPI mDynamicRegionsAPI;

	public FilterShapesTask(RMSearchAdapter searchAdapter, String query, ListView listView, TextView TVHitInfo, boolean hideListViewWhenEmpty, boolean filterByRegion) {
		mSearchAdapter = searchAdapter;
		mQuery = query;
		mListView = listView;
		mTVHitInfo = TVHitInfo;
		mHideListViewWhenEmpty = hideListViewWhenEmpty;
		mFilterByRegion = filterByRegion;
		// Both engine APIs are fetched once, on the thread that creates the task.
		mShapeDB = ScarpedApp.getInstance().getScarpedApp().getShapeDatabaseAPI();
		mDynamicRegionsAPI = ScarpedApp.getInstance().getScarpedApp().getDynamicRegionsAPI();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		mSearchAdapter.clear();
		mSearchAdapter.setQueryString(mQuery);

		// A null or empty query hides the hit text, and the list too when asked, before any search
		// runs.
		boolean hasQuery = mQuery != null && !mQuery.isEmpty();
		if (mListView != null && mHideListViewWhenEmpty) {
			mListView.setVisibility(hasQuery ? View.VISIBLE : View.GONE);
		}
		if (mTVHitInfo != null) {
			if (hasQuery) {
				mTVHitInfo.setVisibility(View.VISIBLE);
				mTVHitInfo.setText(translateString("Search_running"));
			} else {
				mTVHitInfo.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected ShapeIDArray doInBackground(String... params) {
		if (params.length != 1 || params[0] == null || params[0].isEmpty()) {
			// Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so the
			// empty-query state set in onPreExecute stays.
			cancel(false);
			return null;
		}
		String query = params[0];

		FilterExpression filter = mShapeDB.filterByFreeformText(query);
		// Without a valid current region the region filter is left out, so shapes of all regions
		// match.
		if (mFilterByRegion && Utils.isCurrentRegionValid()) {
			filter = filter.FilterAnd(Utils.createFilterByRegionExpression());
		}
		OrderExpression order = mShapeDB.orderByFirstOccurenceOf(query, true);
		ShapeIDArray resultIDs = mShapeDB.filterShapes(filter, order, 0);

		ArrayList<SearchData> batch = new ArrayList<SearchData>();
		for (int i = 0; i < resultIDs.size(); i++) {
			// Checked before each shape, so a cancel stops within one row; rows gathered but not
			// yet published are discarded.
			if (isCancelled()) {
				return null;
			}
			batch.add(toSearchData(mShapeDB.getShapeObject(resultIDs.get(i))));
			if (batch.size() == BATCH_SIZE) {
				publishProgress(batch.toArray(new SearchData[batch.size()]));
				batch = new ArrayList<SearchData>();
			}
		}
		// Publishes the last batch when the hit count is not a multiple of ten.
		if (!batch.isEmpty()) {
			publishProgress(batch.toArray(new SearchData[batch.size()]));
		}
		return resultIDs;
	}

	/**
	 * Row of a shape: its name with the display name of its region, its category, its icon (the
	 * icon file, else the image of its "icon" attribute) and its html info.
	 */
	private SearchData toSearchData(ShapeObject shape) {
		String searchInfo = "";
		String regionString = shape.getAttributeValue("region");
		// An empty region attribute or an unknown region adds no suffix to the name.
		if (!regionString.isEmpty()) {
			long regionIdx = mDynamicRegionsAPI.getRegionIndex(regionString);
			if (regionIdx != DynamicRegionsAPI.getInvalidRegionIndex()) {
				// Line breaks in the display name become two spaces, then the html is parsed and
				// joined as plain text, e.g. "Alps<br>North" gives " (Alps  North)".
				String regionName = mDynamicRegionsAPI.getRegionDisplayName(regionIdx).replaceAll("<br>", "  ");
				searchInfo = " (" + Html.fromHtml(regionName) + ")";
			}
		}
		String icon = shape.getIconFilename();
		// The fallback path is built from the images folder and the "icon" attribute without
		// checking that the file exists.
		if (icon == null || !Utils.fileExists(icon)) {
			icon = CommonUtils.getImagesDir() + shape.getAttributeValue("icon");
		}
		return new SearchData(shape.getID(), shape.getName() + searchInfo, shape.getCategory(), icon,
				shape.getAttributeValue("html_info"));
	}

	@Override
	protected void onProgressUpdate(SearchData... values) {
		Log.d(TAG, hashCode() + ": cancelled = " + isCancelled());
		// Batches published before a cancel can still arrive here, and they are dropped so an old
		// search does not mix into the new one.
		if (!isCancelled()) {
			mSearchAdapter.addAll(values);
		}
	}

	@Override
	protected void onPostExecute(ShapeIDArray result) {
		// A null result, from a cancel or an empty query, counts as no hits, the same as zero
		// shapes found.
		boolean hits = result != null && result.size() > 0;
		if (mTVHitInfo != null) {
			if (hits) {
				// INVISIBLE hides the text but keeps its space, so the list does not shift.
				mTVHitInfo.setVisibility(View.INVISIBLE);
			} else {
				mTVHitInfo.setVisibility(View.VISIBLE);
				mTVHitInfo.setText(translateString("no_hits"));
			}
		}
		if (mListView != null && mHideListViewWhenEmpty) {
			mListView.setVisibility(hits ? View.VISIBLE : View.GONE);
		}
		mSearchAdapter.notifyDataSetChanged();
	}
}
