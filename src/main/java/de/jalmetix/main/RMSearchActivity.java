/*
 * Runs a type-ahead search screen, passing the typing and result listing to either a POISearcher
 * or a ShapeSearcher chosen on resume, and at most one of them is kept. The helpers call back into
 * flyToShape or pickedPOI when a hit is picked. Both callbacks look up the regions containing the
 * target and take the first one. If that region can be activated and is not active, they switch to
 * it through selectRegion. A completion delegate then flies to the target, either after the switch
 * or at once when no switch is needed.
 */
package de.jalmetix.main;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import de.jalmetix.interfaces.IPOISearchCallback;
import de.jalmetix.interfaces.IShapeSearchActivity;
import de.jalmetix.package_placeholder.R;
import de.jalmetix.scarpedAPI.DynamicRegionsAPI;
import de.jalmetix.scarpedAPI.FlyToInformation;
import de.jalmetix.scarpedAPI.GeoProcessingAPI;
import de.jalmetix.scarpedAPI.GeodCoordHArray;
import de.jalmetix.scarpedAPI.ShapeDatabaseAPI;
import de.jalmetix.scarpedAPI.UIntArray;
import de.jalmetix.utils.Config;
import de.jalmetix.utils.POISearcher;
import de.jalmetix.utils.QuickLinkFactory;
import de.jalmetix.utils.ScarpedApp;
import de.jalmetix.utils.ShapeSearcher;
import de.jalmetix.utils.TaskCompletionDelegate;

import java.math.BigInteger;

/**
 * Search mask for shapes and points of interest.
 *
 */
public class RMSearchActivity extends RMActivity implements IShapeSearchActivity, IPOISearchCallback
{
	private final String TAG = RMSearchActivity.class.getName();
	private ListView mListView;
	private Switch mSwitchListOnlyCurrentRegion;
	private TextView mTvHitInfo;
	private TextView mTVSearchTutorial;
	private View mTVSearchAbort;
	private EditText mSearchField;
	private ShapeDatabaseAPI shapeDatabaseAPI;
	private DynamicRegionsAPI dynamicRegionsAPI;
	private GeoProcessingAPI geoProcessingAPI;
	
	private ShapeSearcher mShapeSearcher;
	private POISearcher mPOISearcher;

	@Override
	public void initialize(Bundle savedInstanceState)
	{
		// Views may be missing from a given layout, so each optional view is checked for null
		// before it is used.
		super.initialize(savedInstanceState);

		setContentView(R.layout.rm_activity_search);

		shapeDatabaseAPI = scarpedApp.getScarpedApp().getShapeDatabaseAPI();
		dynamicRegionsAPI = scarpedApp.getScarpedApp().getDynamicRegionsAPI();
		geoProcessingAPI = scarpedApp.getScarpedApp().getGeoProcessingAPI();

		mListView = (ListView)findViewById(R.id.lvSearchResults);
		mSwitchListOnlyCurrentRegion = (Switch)findViewById(R.id.switchListOnlyCurrentRegion);


		mTvHitInfo = (TextView)findViewById(R.id.tvSearchHitInfo);
		if (mTvHitInfo != null)
		{
			mTvHitInfo.setVisibility(View.GONE);
		}
		
		mSearchField = (EditText)findViewById(R.id.etSearch);
		
		mTVSearchAbort = findViewById(R.id.tvAbort);
		if (mTVSearchAbort != null)
		{
			mTVSearchAbort.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// discard search query
					mSearchField.setText("");
				}
			});
		}
		
		mTVSearchTutorial = (TextView)findViewById(R.id.tvSearchTutorial);
		// The tutorial is touched only when the layout already shows it, and then stays visible
		// only if it has text.
		if(mTVSearchTutorial != null && mTVSearchTutorial.getVisibility() == View.VISIBLE)
		{
			if(mTVSearchTutorial.getText().length() > 0)
			{
				mTVSearchTutorial.setVisibility(View.VISIBLE);
			}
			else
			{
				mTVSearchTutorial.setVisibility(View.GONE);
			}
		
		}
		

		
	}


	@Override
	protected void onResume()
	{
		super.onResume();

	
		
		// POI mode is used when the intent extra or the config flag asks for it. An existing
		// helper of the right kind is reused across resumes, and creating one nulls the other.
		if(getIntent().getBooleanExtra("USE_POI_SEARCHER", false) == true || Config.USE_POI_SEARCHER) {
			if (mPOISearcher == null)
			{
				mShapeSearcher = null;
				mPOISearcher = new POISearcher(this, mSearchField, mListView, mTvHitInfo, mTVSearchAbort, R.layout.list_item_search);
			}
		} else {
			if (mShapeSearcher == null)
			{
				mPOISearcher = null;
				// The region-only switch is read once when the shape searcher is created. Later
				// changes arrive through updateFilterExpression.
				boolean current = false;
				if (mSwitchListOnlyCurrentRegion != null)
				{
					current = mSwitchListOnlyCurrentRegion.isChecked();
				}
				mShapeSearcher = new ShapeSearcher (this, mSearchField, mListView, mTvHitInfo, mTVSearchAbort, R.layout.list_item_search, current);
			}
		}
		
	}


	/**
	 * Shows the soft keyboard for whichever searcher exists each time the window regains focus.
	 */
	public void onWindowFocusChanged(boolean hasFocus)
	{
		if (hasFocus)
		{
			if(mShapeSearcher != null)
				mShapeSearcher.showSoftInput();
			if(mPOISearcher != null)
				mPOISearcher.showSoftInput();
		}
	}
	
	
	@Override
	public void flyToShape(final BigInteger shapeID)
	{
		mShapeSearcher.hideSoftInput();
		// Only the first coordinate of the shape geometry is used to find the containing regions.
		GeodCoordHArray geodCoordHArray = shapeDatabaseAPI.getShapeGeometryInGeodCoordinates(shapeID);
		// The first point of the shape geometry decides the region
		final UIntArray containingRegions = dynamicRegionsAPI.getContainingRegions(geodCoordHArray.get(0).getGeodCoord());
		
		
		if (containingRegions.isEmpty()){ // No region contains the shape, fly there directly
			ScarpedApp.flyToShape(RMSearchActivity.this, shapeID, null);
			
		} else {

		// Records the picked shape as the last one, then flies to it. It runs directly with a null
		// task when no region switch is needed, otherwise it is passed to selectRegion.
		TaskCompletionDelegate completionDelegate = new TaskCompletionDelegate()
		{
			@Override
			public void onTaskCompleted(AsyncTask<?, ?, ?> task)
			{
				ScarpedApp.getInstance().setLastShapeObject(shapeID);
				ScarpedApp.flyToShape(RMSearchActivity.this, shapeID, null);
			}
		};
		
		//If it is not possible to activate the region, do not try it
		if(!scarpedApp.isRegionActivateable(containingRegions.get(0))) {
			completionDelegate.onTaskCompleted(null);
		} else if(containingRegions.get(0) != dynamicRegionsAPI.getActiveRegion()) {
        	selectRegion(containingRegions.get(0), true, completionDelegate);    		     
		}
		else{
			completionDelegate.onTaskCompleted(null);
		}
		
		}
	
	}

	public void pickedPOI(POISearcher.SearchData sd) {
		mPOISearcher.hideSoftInput();
		final UIntArray containingRegions = dynamicRegionsAPI.getContainingRegions(sd.coordinate);
		
		
		// The fly-to target is the POI coordinate, at a fixed distance of 4000, and at the terrain
		// height there when a height sample is available, otherwise 0.
		FlyToInformation flyToInformation = new FlyToInformation();
		flyToInformation.setTargetPosition(sd.coordinate);

		// One-element array used as the out parameter of getHeightFieldSample.
		float[] height = new float[1];
		if(geoProcessingAPI.getHeightFieldSample(sd.coordinate, height) == false) {
			height[0] = 0f;
		}
		flyToInformation.setTargetHeight(height[0]);
		flyToInformation.setDistance(4000);
		
		
		TaskCompletionDelegate completionDelegate = new TaskCompletionDelegate()
		{
			@Override
			public void onTaskCompleted(AsyncTask<?, ?, ?> task)
			{
				QuickLinkFactory.startActivityWithFlyTo(RMSearchActivity.this, flyToInformation, null, null);
			}
		};
		
		//In case that we have no fitting region or that we can not activate this region, do not try to activate the region
        if(containingRegions.isEmpty() || !scarpedApp.isRegionActivateable(containingRegions.get(0))) {
			completionDelegate.onTaskCompleted(null);
		} else if(containingRegions.get(0) != dynamicRegionsAPI.getActiveRegion()) {
        	selectRegion(containingRegions.get(0), true, completionDelegate);    		     
		}
		else{
			completionDelegate.onTaskCompleted(null);
		}
	}
	
	/**
	 * Forwards the switch state to the shape searcher only, so in POI mode the switch has no
	 * effect.
	 */
	public void updateFilterExpression(View view)
	{
		boolean bEnableFilter = mSwitchListOnlyCurrentRegion.isChecked();
		if(mShapeSearcher != null)
			mShapeSearcher.updateFilterByRegion(bEnableFilter);
	}

	public void endSearch()
	{
	}
	
	
}
