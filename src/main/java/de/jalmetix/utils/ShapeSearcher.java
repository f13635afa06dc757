/*
 * Connects a search text field to a list of shapes. Each text change cancels the previous filter
 * task and starts a new FilterShapesTask with the current query and region flag; that task fills
 * the shared adapter, list and hit-info view. Tapping a row records that shape as the last
 * selected one and, if the flight check passes, ends the search and flies to it. The keyboard is
 * shown on construction and hidden on the DONE action, and the abort view is hidden while the
 * query is empty.
 */
package de.jalmetix.utils;

import android.content.Context;
import android.os.Handler;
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

import de.jalmetix.interfaces.IShapeSearchActivity;
import de.jalmetix.package_placeholder.R;
import de.jalmetix.scarpedAPI.ShapeDatabaseAPI;
import de.jalmetix.scarpedAPI.ShapeIDArray;
import de.jalmetix.scarpedAPI.ShapeObject;

import java.util.ArrayList;

public class ShapeSearcher implements OnEditorActionListener, TextWatcher {
	
	static final String TAG = ShapeSearcher.class.getName();	
	
	/** This is where shape-images are stored on the device. */
	private final String imagesDir;
	
	/** Database API. */
	private ShapeDatabaseAPI shapeDatabaseAPI;
	
	private IShapeSearchActivity mShapeSearchCallback;

	private ListView mListView;
	private RMSearchAdapter mSearchAdapter;
	
    private ArrayList<SearchData> mData;
	private ShapeIDArray mSearchIds;
	private final TextView mHitInfo;

	private Handler mUIHandler;
	
	/**
	 * Holds the most recently started filter task, so the next text change can cancel it before
	 * starting a new one.
	 */
	private FilterShapesTask filterTask;
	
	private final View mVAbort;
	private final boolean mHideListViewWhenEmpty;
	private EditText mSearchField;

	/** The current search text. */
	private String mQuery;

	/** Flag indicating if the search should only consider shapes in the current user region */
	private boolean mFilterByRegion;
	
	private ScarpedApp scarpedApp;
	
	/**
	 * Delegates with hideListViewWhenEmpty set to true.
	 */
	public ShapeSearcher(IShapeSearchActivity callback, EditText vSearchField, ListView listView, TextView hitInfo,
			View vAbort, int listViewRowId, boolean filterByRegion) {
		this(callback, vSearchField, listView, hitInfo, vAbort, listViewRowId, true, filterByRegion);		
	}
	
	public ShapeSearcher(IShapeSearchActivity callback, EditText vSearchField, ListView listView, TextView hitInfo,
			View vAbort, int listViewRowId, boolean hideListViewWhenEmpty, boolean filterByRegion) {
		mData = new ArrayList<SearchData>();
		scarpedApp = ScarpedApp.getInstance();
		
		mShapeSearchCallback = callback;
        
        imagesDir = scarpedApp.getScarpedApp().getPersistentsPath() + "/images/";
        
		shapeDatabaseAPI = ScarpedApp.getInstance().getScarpedApp().getShapeDatabaseAPI();
		 
		mHideListViewWhenEmpty = hideListViewWhenEmpty;
		mUIHandler = new Handler();
		
		
		// The adapter wraps mData, which starts empty.
		mSearchAdapter = new RMSearchAdapter(scarpedApp, listViewRowId, R.id.text, mData);
		mSearchAdapter.notifyDataSetChanged();
		mListView = listView;
		mListView.setAdapter(mSearchAdapter);
		
		mHitInfo = hitInfo;
		mFilterByRegion = filterByRegion;
		mVAbort = vAbort;
		
		// The nested ifs hide the abort view only when it exists and the field starts empty;
		// otherwise its visibility is left unchanged.
		if (mVAbort != null)
		if (vSearchField.getText().toString().isEmpty())
			mVAbort.setVisibility(View.GONE);
		
		mSearchField = vSearchField;
		
		// The listeners are registered only after the fields they use are assigned, so a text
		// change never finds them unset.
		mSearchField.setOnEditorActionListener(ShapeSearcher.this);
		mSearchField.addTextChangedListener(ShapeSearcher.this);
		
		mListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				// Adapter items are SearchData wrappers around the ShapeObject to select.
				final ShapeObject o = ((SearchData) parent.getItemAtPosition(position))
						.getShapeObject();
				
				// set ShapeObject as last selected object
				ScarpedApp.getInstance().setLastShapeObject( o.getID() );
				
				//try to fly to it directly
				//check if the flight would be possible -> get flight data and check success
				if(shapeDatabaseAPI.getFlyToInformation(o.getID(),ScarpedApp.getInstance().getScarpedApp().getNavigationAPI().getCamera() ).getDistance()>=0){
					// A negative distance means no flight is possible. In that case the search
					// stays open, and only the last-selected shape has been updated.
					mShapeSearchCallback.endSearch();
					mShapeSearchCallback.flyToShape(o.getID());
				}
			}
		});
		
		 showSoftInput();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}
	
	@Override
	public void afterTextChanged(final Editable finalSearch) {
		// Reads the field itself rather than the argument, so a direct call with any Editable
		// still filters on the current text.
		mQuery = mSearchField.getText().toString();
		// Update adapter data

		if (filterTask != null) {
			// TODO: Manchmal dauert das laenger, daher: UI-Feedback, dass etwas
			// passiert!
			filterTask.cancel(false);
			// Asks the database API to stop its own filtering as well, because the task was
			// cancelled without interrupting it.
			shapeDatabaseAPI.cancelFilterShapes();
			
		}
		
		// A fresh task is needed for every query, and it always takes the current region flag.
		filterTask = new FilterShapesTask(mSearchAdapter, mQuery, mListView, mHitInfo, mHideListViewWhenEmpty, mFilterByRegion);
		// Start threaded filtering of shapes
		filterTask.execute(mQuery);

		if (mVAbort != null)
		mVAbort.setVisibility(mQuery.isEmpty() ? View.GONE : View.VISIBLE);
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		Log.d(TAG, "Action ID: " + actionId);
		// Only DONE is consumed; other actions return false so default handling still applies.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			Log.d(TAG, "DONE clicked.");
			hideSoftInput();
			return true;
		}

		return false;
	}
	
	public void showSoftInput() {
		// Focus is requested first, because the input method shows the keyboard for the focused
		// view.
		mSearchField.requestFocus();
		InputMethodManager inputManager = 
			      (InputMethodManager)
			         scarpedApp.getSystemService(
			                   Context.INPUT_METHOD_SERVICE
			         );

		inputManager.showSoftInput(mSearchField, InputMethodManager.SHOW_IMPLICIT);
	}

	public void hideSoftInput() {
		InputMethodManager imm = (InputMethodManager) scarpedApp.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mSearchField.getWindowToken(), 0);
	}
	
	public void updateFilterByRegion(boolean filterByRegion) {
		// Reruns the current query with the new region flag by calling afterTextChanged directly;
		// the old task is cancelled as with typing.
		mFilterByRegion = filterByRegion;
		Editable editable = mSearchField.getEditableText();
		afterTextChanged(editable);
	}
	
}
