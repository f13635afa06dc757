/*
 * Full-screen search dialog that runs a free-text query against the shape database as the user
 * types and lists the hits. Each edit in afterTextChanged cancels any running FilterTask and
 * starts a new one. The task filters and orders shape IDs in the background, turns each shape into
 * a SearchData row with its region name and icon, and publishes the rows in batches to the shared
 * RMSearchAdapter. onPostExecute stores the IDs, shows or hides the no-hits label and clears the
 * task reference. setGLView must be called before the view is created, otherwise onCreateView
 * builds nothing. Tapping a row either flies the map to that shape or opens its HTML details.
 */
package de.jalmetix.main;

import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.jalmetix.package_placeholder.R;
import de.jalmetix.scarpedAPI.DynamicRegionsAPI;
import de.jalmetix.scarpedAPI.FilterExpression;
import de.jalmetix.scarpedAPI.FlyToInformation;
import de.jalmetix.scarpedAPI.OrderExpression;
import de.jalmetix.scarpedAPI.ShapeDatabaseAPI;
import de.jalmetix.scarpedAPI.ShapeIDArray;
import de.jalmetix.scarpedAPI.ShapeObject;
import de.jalmetix.utils.AlertDialog.Builder;
import de.jalmetix.utils.CommonUtils;
import de.jalmetix.utils.GLView;
import de.jalmetix.utils.LayerListAdapter;
import de.jalmetix.utils.QuickLinkFactory;
import de.jalmetix.utils.RMBaseObject;
import de.jalmetix.utils.RMLayoutInflater;
import de.jalmetix.utils.RMSearchAdapter;
import de.jalmetix.utils.ScarpedApp;
import de.jalmetix.utils.SearchData;
import de.jalmetix.utils.Utils;

import java.util.ArrayList;
import java.util.Vector;

public class RMSearchDialog extends DialogFragment
		implements TextWatcher, TextView.OnEditorActionListener, View.OnClickListener {

	private ListView list;

	private LayerListAdapter adapter;

	private final String TAG = "RMSearchDialog";
	private View view;

	private ListView mListView;
	private EditText mSearchField;

	private ShapeDatabaseAPI mShapeDB;
	private DynamicRegionsAPI mDynamicRegionsAPI;
	private String mQuery;
	/**
	 * Backing list handed to mSearchAdapter; it is filled only through the adapter's clear and
	 * addAll calls.
	 */
	private Vector<SearchData> mData;
	private RMSearchAdapter mSearchAdapter;
	/**
	 * IDs of the last search that reached onPostExecute, or null when that search returned none.
	 */
	private ShapeIDArray mSearchIds;
	private View buttonClose;

	private int highlightColor = ScarpedApp.getInstance().getResources().getColor(R.color.highlighted_text);

	/**
	 * Runs one search. The query comes in as the single parameter, batches of rows go out through
	 * progress updates on the UI thread, and the full ID array comes back to onPostExecute.
	 */
	private class FilterTask extends AsyncTask<String, SearchData, ShapeIDArray> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Clears the old rows on the UI thread before any background work starts, so hits from
			// an earlier query are not mixed with the new ones. The adapter also receives the
			// current query string.
			mSearchAdapter.clear();
			mSearchAdapter.setQueryString(mQuery);
		}

		@Override
		protected ShapeIDArray doInBackground(String... params) {
			ShapeIDArray resultIDs = null;

			// A call with zero or several parameters skips the search and returns null.
			if (params.length == 1) {

				String query = params[0];

				try {
					// An empty query cancels the task, so the check below returns null. AsyncTask
					// then calls onCancelled instead of onPostExecute.
					if (query.isEmpty()) {
						cancel(true);
					}

					if (isCancelled()) {
						return null;
					}

					// Builds a free-text filter and an ordering by first occurrence of the query,
					// then fetches the matching IDs in that order.
					FilterExpression filter = mShapeDB.filterByFreeformText(query);
					OrderExpression order = mShapeDB.orderByFirstOccurenceOf(query, true);
					resultIDs = mShapeDB.filterShapes(filter, order, 0);
				} catch (Throwable t) {
					// If a database call throws, resultIDs may still be null, and onPostExecute
					// treats null as no hits.
					return resultIDs;
				}

				try {
					if (isCancelled()) {
						return null;
					}

					ArrayList<SearchData> resultArray = new ArrayList<SearchData>();
					int batchSize = 10;
					// A batch of the rows collected so far is published whenever x reaches a
					// multiple of ten, before shape x is handled. With 23 hits this sends an empty
					// batch at 0, rows 0 to 9 at 10, rows 10 to 19 at 20, and rows 20 to 22 after
					// the loop.
					for (int x = 0; x < resultIDs.size(); x++) {
						// publish the results in batches of ten
						if (resultArray != null && x % batchSize == 0) {
							publishProgress(resultArray.toArray(new SearchData[resultArray.size()]));
							resultArray = new ArrayList<SearchData>();
						}

						ShapeObject shapeObject = mShapeDB.getShapeObject(resultIDs.get(x));

						String searchInfo = "";
						// A non-empty region attribute that resolves to a valid index adds its
						// display name in brackets after the shape name. Each br tag becomes two
						// spaces, and concatenating the Spanned keeps only its plain text.
						String regionString = shapeObject.getAttributeValue("region");
						if (!regionString.isEmpty()) {
							long regionIdx = mDynamicRegionsAPI.getRegionIndex(regionString);
							if (regionIdx != DynamicRegionsAPI.getInvalidRegionIndex()) {
								String regionName = mDynamicRegionsAPI.getRegionDisplayName(regionIdx);

								regionName = regionName.replaceAll("<br>", "  ");
								Spanned regionSpanned = Html.fromHtml(regionName);
								searchInfo = " (" + regionSpanned + ")";
							}
						}

						String icon = shapeObject.getIconFilename();
						// Falls back to the icon attribute under the images directory when the
						// shape has no icon file name or that file does not exist.
						if (icon == null || !Utils.fileExists(icon)) {
							icon = CommonUtils.getImagesDir() + shapeObject.getAttributeValue("icon");
						}

						SearchData searchData = new SearchData(shapeObject.getID(), shapeObject.getName() + searchInfo,
								shapeObject.getCategory(), icon, shapeObject.getAttributeValue("html_info"));
						resultArray.add(searchData);

						// Checked once per shape, so a newer keystroke can stop a long result loop
						// early.
						if (isCancelled()) {
							return null;
						}
					}
					// Sends the last partial batch of fewer than ten rows. Errors while building
					// rows are swallowed, and the IDs already found are still returned.
					publishProgress(resultArray.toArray(new SearchData[resultArray.size()]));
				} catch (Throwable t) {
				}

			}

			return resultIDs;
		}

		@Override
		protected void onProgressUpdate(SearchData... values) {
			Log.d(TAG, hashCode() + ": cancelled = " + isCancelled());
			// Batches that arrive after a newer query has cancelled this task are dropped, so
			// stale rows never reach the list.
			if (!isCancelled()) {
				super.onProgressUpdate(values);
				mSearchAdapter.addAll(values);
			}

		}

		@Override
		protected void onPostExecute(ShapeIDArray result) {
			mSearchIds = result;

			// is the result list of ids empty? -> show message
			boolean hasHits = mSearchIds != null && mSearchIds.size() > 0;

			// show or hide no hits label
			TextView noHits = (TextView) view.findViewById(R.id.rm_search_noHits);
			// INVISIBLE rather than GONE keeps the label's space in the layout once a search has
			// finished.
			if (!hasHits) {
				noHits.setVisibility(View.VISIBLE);
			} else {
				noHits.setVisibility(View.INVISIBLE);
			}
			mSearchAdapter.notifyDataSetChanged();

			// Clears the reference so the next keystroke does not try to cancel a finished task.
			filterTask = null;
		}

	}

	private FilterTask filterTask = null;
	private GLView glView = null;

	public RMSearchDialog() {
	}

	/**
	 * Must be called before the dialog is shown, because onCreateView returns no view while glView
	 * is null.
	 */
	public void setGLView(GLView glView) {
		this.glView = glView;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (glView == null) {
			return null;
		}

		view = RMLayoutInflater.from(inflater.getContext()).inflate(R.layout.rm_search_dialog, container);

		mShapeDB = ScarpedApp.getInstance().getScarpedApp().getShapeDatabaseAPI();
		mDynamicRegionsAPI = ScarpedApp.getInstance().getScarpedApp().getDynamicRegionsAPI();

		mData = new Vector<SearchData>();
		mSearchAdapter = new RMSearchAdapter(ScarpedApp.getContext(), R.layout.list_item_search, R.id.custom_list_row_name, mData);

		mListView = (ListView) view.findViewById(R.id.rm_search_result_list);
		mListView.setAdapter(mSearchAdapter);

		((TextView) view.findViewById(R.id.rm_search_noHits)).setVisibility(View.GONE);
		mSearchField = (EditText) view.findViewById(R.id.rm_search_field);

		mSearchField.setOnEditorActionListener(this);
		mSearchField.addTextChangedListener(this);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View arg1, int buttonPosition, long arg3) {
				// Rows are read back as RMBaseObject. An empty HTML info string means the row is
				// shown on the map, and any other value opens the details page.
				final RMBaseObject adapterObj = (RMBaseObject) parent.getItemAtPosition(buttonPosition);
				if (adapterObj.getHTMLInfo().equals("")) {
					// Flying needs a connection. When offline, an alert with the translated
					// offline message appears instead and the dialog stays open.
					if (ScarpedApp.getInstance().isConnectionEstablished(true)) {
						ScarpedApp.getInstance().setLastShapeObject(adapterObj.getID());
						FlyToInformation flyToInfo = mShapeDB.getFlyToInformation(adapterObj.getID(),
								ScarpedApp.getInstance().getScarpedApp().getNavigationAPI().getCamera());
						// When the fly-to distance is negative, nothing happens and the dialog
						// stays open.
						if (flyToInfo.getDistance() >= 0) {
							ScarpedApp.getInstance().setFlyToInfo(flyToInfo);
							ScarpedApp.flyToShape((RMActivity) getActivity(), adapterObj.getID(), null);
							dismiss();
						}
					} else {
						final Builder builderNotificationAlert = new Builder(
								ScarpedApp.getContext());
						builderNotificationAlert
								.setMessage(CommonUtils.translateString("offline_message_mapview"))
								.setPositiveButton(CommonUtils.translateString("okLabel"),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												dialog.cancel();
											}
										});
						builderNotificationAlert.show();
					}

				} else {
					// Dismisses first, then opens the details through the hosting activity.
					dismiss();
					QuickLinkFactory.showShapeDetails((RMActivity) getActivity(),
							adapterObj.getName(), adapterObj.getHTMLInfo(), adapterObj.getID());
				}
			}

		});

		buttonClose = view.findViewById(R.id.rm_search_dialog_close);
		buttonClose.setOnClickListener(this);

		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	public void actionClose(View view) {
		dismiss();
	}

	@Override
	public void onClick(View v) {
		if (v == buttonClose) {
			actionClose(v);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Every edit, including clearing the field, restarts the search. A running task is
		// cancelled first, so its late batches are dropped in onProgressUpdate.
		final String text = ((EditText) view.findViewById(R.id.rm_search_field)).getText().toString();

		mQuery = text;

		if (filterTask != null) {
			filterTask.cancel(true);
		}
		filterTask = new FilterTask();
		filterTask.execute(text);
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		Log.d(TAG, "Action ID: " + actionId);

		// Only the Done action is consumed, and it just closes the soft keyboard; the search
		// itself already runs on every text change.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			Log.d(TAG, "DONE clicked.");
			EditText edit = ((EditText) view.findViewById(R.id.rm_search_field));
			InputMethodManager imm = (InputMethodManager) ScarpedApp.getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
			return true;
		} else {
			return false;
		}

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}


}
