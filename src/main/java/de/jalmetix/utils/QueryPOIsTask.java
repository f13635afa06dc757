/*
 * Runs one POI search against the server on a background thread and streams the hits into a
 * POISearchAdapter. onPreExecute clears the adapter and shows a running notice. doInBackground
 * fetches the POI list and publishes it in batches of SearchData, and onProgressUpdate appends
 * each batch on the UI thread. onPostExecute then sets the hit text and the list visibility. The
 * adapter, list view and hit text view are shared with the caller, and a search is only made when
 * exactly one query string is passed to execute.
 */
package de.jalmetix.utils;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import de.jalmetix.scarpedAPI.GeodCoordFloat;
import de.jalmetix.scarpedAPI.POIArray;
import de.jalmetix.scarpedAPI.POISearchServerRequests;
import de.jalmetix.scarpedAPI.POISearchServerRequests.POI;
import de.jalmetix.scarpedAPI.POISearchServerRequests.ResultQueryPOIs;
import de.jalmetix.utils.POISearcher.SearchData;

import java.util.ArrayList;
import java.util.List;

import static de.jalmetix.utils.CommonUtils.translateString;

public class QueryPOIsTask extends AsyncTask<String, POISearcher.SearchData, POIArray>
{

	private static final String TAG = QueryPOIsTask.class.getCanonicalName();

	private ScarpedApp scarpedApp;

	private String mQuery;

	private POISearchAdapter mSearchAdapter;
	private ListView mListView;
	/**
	 * When true, the task shows or hides the list view depending on whether there is a query and
	 * whether it found hits; when false, list visibility is left to the caller.
	 */
	private final boolean mHideListViewWhenEmpty;
	TextView mTVHitInfo;

	private POISearchServerRequests poiSearchServerRequests;

	public QueryPOIsTask(POISearchAdapter searchAdapter, String query, ListView listView, TextView TVHitInfo, boolean hideListViewWhenEmpty) {

		scarpedApp = ScarpedApp.getInstance();
		poiSearchServerRequests = scarpedApp.getScarpedApp().getServerCommunicationAPI().getPOISearchServerRequests();

		mSearchAdapter = searchAdapter;
		mListView = listView;
		mQuery = query;
		mTVHitInfo = TVHitInfo;
		mHideListViewWhenEmpty = hideListViewWhenEmpty;
	}

	/**
	 * Defaults to hiding the list view when the query is empty or yields no hits.
	 */
	public QueryPOIsTask(POISearchAdapter searchAdapter, String query, ListView listView, TextView TVHitInfo) {
		this(searchAdapter, query, listView, TVHitInfo, true);
	}

	@Override
	protected void onPreExecute() {

		super.onPreExecute();

		mSearchAdapter.clear();
		mSearchAdapter.setQueryString(mQuery);

		// Without a list view, the hit text view is not touched here either, even if one was
		// passed.
		if (mListView != null) {
			if (mQuery != null && !mQuery.isEmpty()) {
				if (mHideListViewWhenEmpty) {
					mListView.setVisibility(View.VISIBLE);
				}
				if (mTVHitInfo != null) {
					mTVHitInfo.setVisibility(View.VISIBLE);
					mTVHitInfo.setText(translateString("Search_running"));
				}
			} else {
				if (mHideListViewWhenEmpty) {
					mListView.setVisibility(View.GONE);
				}
				if (mTVHitInfo != null) {
					mTVHitInfo.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	protected POIArray doInBackground(String... query) {

		POIArray poiArray = null;

		// Any other argument count skips the search and returns null.
		if (query.length == 1) {

			String queryString = query[0];

			try {
				// An empty query cancels the task, so AsyncTask calls onCancelled instead of
				// onPostExecute and no failure text is shown.
				if (queryString.isEmpty())
					cancel(true);

				if (isCancelled()) {
					return null;
				}

				ResultQueryPOIs resultQueryPOIs = poiSearchServerRequests.queryPOIs(mQuery);

				// A status code of 400 or above counts as a failed request and yields null.
				if (isCancelled() || resultQueryPOIs.getCode() >= 400) {
					return null;
				}

				poiArray = resultQueryPOIs.getPois();

				// Send progress after every 10 read pois
				try {
					List<SearchData> searchDataList = new ArrayList<SearchData>();
					for (int i = 0; i < poiArray.size(); ++i) {

						// Batches are flushed before item i is added. With 25 POIs, progress goes
						// out at i = 0 (empty), at 10 (items 0 to 9) and at 20 (items 10 to 19),
						// and the final publish after the loop carries items 20 to 24.
						if (i % 10 == 0) {
							SearchData[] searchDataArray = new SearchData[searchDataList.size()];
							searchDataArray = searchDataList.toArray(searchDataArray);
							publishProgress(searchDataArray);
							searchDataList = new ArrayList<SearchData>();
						}

						POI poi = poiArray.get(i);
						searchDataList.add(new SearchData(poi.getName(), poi.getIcon(), new GeodCoordFloat(poi.getCoordinate().getLat(), poi.getCoordinate().getLon())));

						if (isCancelled()) {
							return null;
						}
					}

					SearchData[] searchDataArray = new SearchData[searchDataList.size()];
					searchDataArray = searchDataList.toArray(searchDataArray);
					publishProgress(searchDataArray);

				} catch (Throwable e) {

				}
			} catch (Throwable e) {
			}
		}

		return poiArray;
	}

	@Override
	protected void onPostExecute(POIArray result) {

		if (result == null) {

			// search failed or was aborted
			if (mTVHitInfo != null) {
				mTVHitInfo.setText(translateString("RequestFailed"));
			}

		} else {

			// detect how much results in total
			long resultCount = result.size();
			boolean hits = resultCount > 0L;

			if (mTVHitInfo != null) {
				if (!hits) {
					mTVHitInfo.setVisibility(View.VISIBLE);
					mTVHitInfo.setText(translateString("no_hits"));
				} else {
					mTVHitInfo.setVisibility(View.INVISIBLE);
				}
			}

			if (mListView != null && mHideListViewWhenEmpty) {
				if (!hits) {
					mListView.setVisibility(View.GONE);
				} else {
					mListView.setVisibility(View.VISIBLE);
				}
			}

			// Refresh adapter
			mSearchAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onProgressUpdate(SearchData... values) {

		Log.d(TAG, hashCode() + ": cancelled = " + isCancelled());
		// Batches queued before a cancel can still arrive here, so checking again keeps them out
		// of the adapter.
		if (!isCancelled()) {
			super.onProgressUpdate(values);
			mSearchAdapter.addAll(values);
		}
	}

}
