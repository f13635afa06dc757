package de.jalmetix.utils;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import de.jalmetix.interfaces.IPOISearchCallback;
import de.jalmetix.scarpedAPI.GeodCoordFloat;

import java.util.ArrayList;

/**
 * Online search for points of interest (POI search server): each change of the search field runs a
 * QueryPOIsTask that fills the hit list; a tapped hit goes to the IPOISearchCallback.
 */
public class POISearcher implements OnEditorActionListener, TextWatcher {

	static final String TAG = POISearcher.class.getName();

	/** A hit of the POI search: name, icon (image name or path) and position. */
	public static class SearchData {
		public final String name;
		public final String icon;
		public final GeodCoordFloat coordinate;

		public SearchData(String name, String icon, GeodCoordFloat coordinate) {
			this.name = name;
			this.icon = icon;
			this.coordinate = coordinate;
		}
	}

	private final IPOISearchCallback mCallback;
	private final EditText mSearchField;
	private final ListView mListView;
	private final TextView mHitInfo;
	private final View mVAbort;
	private final boolean mHideListViewWhenEmpty;
	private final POISearchAdapter mSearchAdapter;
	private QueryPOIsTask mQueryTask;
	private ScarpedApp scarpedApp;

	/** The current search text. */
	private String mQuery;

	public POISearcher(IPOISearchCallback callback, EditText vSearchField, ListView listView, TextView hitInfo,
			View vAbort, int listViewRowId) {
		// Defaults hideListViewWhenEmpty to true.
		this(callback, vSearchField, listView, hitInfo, vAbort, listViewRowId, true);
	}

	public POISearcher(IPOISearchCallback callback, EditText vSearchField, ListView listView, TextView hitInfo,
			View vAbort, int listViewRowId, boolean hideListViewWhenEmpty) {
		scarpedApp = ScarpedApp.getInstance();
		mCallback = callback;
		mHideListViewWhenEmpty = hideListViewWhenEmpty;

		mSearchAdapter = new POISearchAdapter(listView.getContext(), listViewRowId, new ArrayList<SearchData>());
		mListView = listView;
		mListView.setAdapter(mSearchAdapter);

		mHitInfo = hitInfo;
		mVAbort = vAbort;
		mSearchField = vSearchField;

		// The abort view starts hidden only when the field is initially empty.
		if (mVAbort != null && mSearchField.getText().toString().isEmpty()) {
			mVAbort.setVisibility(View.GONE);
		}

		mSearchField.setOnEditorActionListener(this);
		mSearchField.addTextChangedListener(this);

		mListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mCallback.pickedPOI((SearchData) parent.getItemAtPosition(position));
			}
		});

		showSoftInput();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		mQuery = mSearchField.getText().toString();

		// The running request's hits must not mix with those of the new query.
		if (mQueryTask != null) {
			mQueryTask.cancel(false);
		}
		// An AsyncTask runs only once, so each query gets its own.
		mQueryTask = new QueryPOIsTask(mSearchAdapter, mQuery, mListView, mHitInfo, mHideListViewWhenEmpty);
		mQueryTask.execute(mQuery);

		if (mVAbort != null) {
			mVAbort.setVisibility(mQuery.isEmpty() ? View.GONE : View.VISIBLE);
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		Log.d(TAG, "Action ID: " + actionId);
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			hideSoftInput();
			return true;
		}
		return false;
	}

	public void showSoftInput() {
		mSearchField.requestFocus();
		InputMethodManager inputManager = (InputMethodManager) scarpedApp.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.showSoftInput(mSearchField, InputMethodManager.SHOW_IMPLICIT);
	}

	public void hideSoftInput() {
		InputMethodManager imm = (InputMethodManager) scarpedApp.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mSearchField.getWindowToken(), 0);
	}
}
