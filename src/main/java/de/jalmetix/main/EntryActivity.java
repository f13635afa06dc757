/*
 * Start screen that shows the active region's name over a session splash image, with buttons for
 * search, an overview map, the region list, the last active region and the user's position. Each
 * action method hands off to QuickLinkFactory, to region selection or to the app's user-following
 * toggle. The outcome of the toggle returns through the ICallbackFollowUserPos methods. Both
 * activation and an invalid position lead to goToUserPos, which can first switch to the region
 * containing the user and then flies the camera there.
 */
package de.jalmetix.main;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import de.jalmetix.interfaces.ICallbackFollowUserPos;
import de.jalmetix.package_placeholder.R;
import de.jalmetix.scarpedAPI.DynamicRegionsAPI;
import de.jalmetix.scarpedAPI.FlyToInformation;
import de.jalmetix.scarpedAPI.GeoProcessingAPI;
import de.jalmetix.scarpedAPI.GeodCoordFloat;
import de.jalmetix.scarpedAPI.NavigationAPI;
import de.jalmetix.scarpedAPI.UIntArray;
import de.jalmetix.utils.CommonUtils;
import de.jalmetix.utils.ImageViewExtended;
import de.jalmetix.utils.PreferenceKeys;
import de.jalmetix.utils.QuickLinkFactory;
import de.jalmetix.utils.ScarpedApp;
import de.jalmetix.utils.TaskCompletionDelegate;

import java.util.Locale;

public class EntryActivity
	extends RMActivity
    implements ICallbackFollowUserPos
{
    private static final String TAG = "de.jalmetix.main.EntryActivity";

    /**
     * Index of the region stored as last active. It starts invalid and is re-read from preferences
     * on every resume, so actionLastActiveRegion uses the latest stored value.
     */
    private long mLastActiveRegionIndex = DynamicRegionsAPI.getInvalidRegionIndex();

    private DynamicRegionsAPI dynamicRegionsAPI;
    private NavigationAPI navigationAPI;
    private GeoProcessingAPI geoProcessingAPI;
    
    private ImageViewExtended background;
    private TextView mTVRegionTitle;
      

    
    @Override
    public void initialize(Bundle savedInstanceState) 
    {
        super.initialize(savedInstanceState);
        
        // The three APIs are fetched once here and reused by onResume and goToUserPos, so
        // initialize must run before those.
        dynamicRegionsAPI = scarpedApp.getScarpedApp().getDynamicRegionsAPI();	        
        navigationAPI = scarpedApp.getScarpedApp().getNavigationAPI();	
        geoProcessingAPI = scarpedApp.getScarpedApp().getGeoProcessingAPI();	        

        setContentView( R.layout.rm_activity_entry );
        
        mTVRegionTitle = (TextView) findViewById( R.id.tvRegionTitle );
        // The shared toolbar, when present, is hidden on this screen; onResume hides it again.
        if (toolbar != null)
        {
        	toolbar.setVisibility(View.GONE);
        }
        
        background = (ImageViewExtended) findViewById( R.id.background );
        background.setOffset(0.5f, 1.0f);
        
        ScarpedApp.loadSplashImageForSession(background, null);
        
        ImageButton b = (ImageButton) findViewById( R.id.btnLogo );
        
        // Looks up a localized variant of the logo file for the device's language code, for
        // example "de".
        String urlname = ScarpedApp.getInstance().getScarpedApp().getInternationalizationAPI().findBestFittingFileLocalization(ScarpedApp.getInstance().getPersistentsPath() + "/images/start_map_logo.png", Locale.getDefault().getLanguage());
		CommonUtils.getImageLoader().displayImage("file://" + urlname, b);
        
        b = (ImageButton) findViewById( R.id.btnCurPos );
		CommonUtils.getImageLoader().displayImage("file://" + ScarpedApp.getInstance().getPersistentsPath() + "/images/icon_tab_marker_highlight.png", b);        
        
        b = (ImageButton) findViewById( R.id.btnOverview );
		CommonUtils.getImageLoader().displayImage("file://" + ScarpedApp.getInstance().getPersistentsPath() + "/images/icon_tab_maposm_highlight.png", b);        

        b = (ImageButton) findViewById( R.id.btnSearch );
		CommonUtils.getImageLoader().displayImage("file://" + ScarpedApp.getInstance().getPersistentsPath() + "/images/icon_tab_search_highlight.png", b);        

        b = (ImageButton) findViewById( R.id.btnRegionList );
		CommonUtils.getImageLoader().displayImage("file://" + ScarpedApp.getInstance().getPersistentsPath() + "/images/icon_tab_tour_alphabetic_highlight.png", b);        
    }


    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
    	super.onCreate( savedInstanceState );
    }

    
    @Override
    protected void onResume() 
    {
    	super.onResume();

    	// The title is refreshed on every resume because the active region may have changed while
    	// another screen was shown.
    	mTVRegionTitle.setText( dynamicRegionsAPI.getRegionDisplayName( dynamicRegionsAPI.getActiveRegion() ) );
        
        String lastActive = PreferenceKeys.get(PreferenceKeys.LastActiveRegion);
        mLastActiveRegionIndex = dynamicRegionsAPI.getRegionIndex(lastActive);

        if (toolbar != null)
        {
        	ScarpedApp.isAnyRegionActive();
         	toolbar.setVisibility( View.GONE );
        }
        
        updateUI();
    }


    @Override
    public void updateUI() 
    {
    	super.updateUI();
    }
    
    
    
    public void actionSearch(View view) 
    {
    	Bundle extras = new Bundle();
    	// Sets the USE_POI_SEARCHER extra to true for the search activity.
    	extras.putBoolean("USE_POI_SEARCHER", true);

    	QuickLinkFactory.startActivity(this, QuickLinkFactory.IntentActionSearch, "", extras);
    }

    
    
    public void actionOverview(View view) 
    {
    	QuickLinkFactory.showOSMView(this, true, "trekking", true);
    }
    
    
    
    public void actionRegionlist(View view) 
    {
    	// display region list
    	QuickLinkFactory.startActivity(this, QuickLinkFactory.IntentActionMapDownload);
    }


    public void actionToGPSPosition(View view) 
    {
    	// Only toggles the mode. The results arrive later through onFollowUserPosActivated,
    	// onFollowUserPosFailedUserPosInvalid or onFollowUserPosFailedNoGPS.
    	ScarpedApp.getInstance().toggleUserNavigationMode(this, true);
    }
    

    
    public void actionLastActiveRegion(View view)
    {
        // Uses the index read in the latest onResume.
        selectRegion(mLastActiveRegionIndex);
    }

    
    @Override
    public void onFollowUserPosFailedUserPosInvalid() 
    {
    	// An invalid position still triggers the fly-to, using whatever position the navigation
    	// API reports.
    	goToUserPos();
    }


    private void goToUserPos() 
    {
    	// Builds a fly-to target at the user's position and terrain height with distance 4000. It
    	// first activates the region containing the user when that region can be activated and is
    	// not already active.
    	GeodCoordFloat userpos = CommonUtils.castGeodCoord( navigationAPI.getUserPosition() );
    	
    	final UIntArray containingRegions = dynamicRegionsAPI.getContainingRegions( userpos );

    	final FlyToInformation flyTo = new FlyToInformation();
    	
    	flyTo.setTargetPosition( userpos );

    	// The single-element array serves as an output parameter for the height sample; when
    	// sampling fails, the height falls back to 0.
    	float [] height = new float[1];
    	if ( !geoProcessingAPI.getHeightFieldSample(userpos, height) )
    	{
    		height[0] = 0.0f;
    	}
    	flyTo.setTargetHeight( height[0] );

    	flyTo.setDistance( 4000.0f );

    	// assure that new location is in a region that is on the device
    	TaskCompletionDelegate complete = new TaskCompletionDelegate()
    	{
			// Runs after any region switch and opens the map activity with the prepared fly-to
			// target.
			@Override
			public void onTaskCompleted(AsyncTask<?, ?, ?> source) 
			{
		    	QuickLinkFactory.startActivityWithFlyTo(
		    			EntryActivity.this,
		    			flyTo,
		    			null,
		    			null);
			}    		
    	};    	

    	// Only the first containing region is considered. If there is none, or it cannot be
    	// activated, the fly-to starts without a region change.
    	if ( !containingRegions.isEmpty() && scarpedApp.isRegionActivateable( containingRegions.get(0) ) ) 
    	{
    		if ( containingRegions.get(0) != dynamicRegionsAPI.getActiveRegion()  ) 
    		{
    			selectRegion( containingRegions.get(0), true, complete );
    		}
    		else 
    		{
    			// The source is null because no task ran; the delegate is called directly.
    			complete.onTaskCompleted( null );
    		}
    	}
    	else 
    	{
    		complete.onTaskCompleted( null );
    	}
    }


	@Override
	public void onFollowUserPosFailedNoGPS() 
	{
        CommonUtils.showStyledToast(this, CommonUtils.translateString("followUserPosNoPosition"), Toast.LENGTH_LONG );
	}


	@Override
	public void onFollowUserPosActivated() 
	{
		goToUserPos();
	}


	/**
	 * No action is needed when following ends or while a position is being requested.
	 */
	@Override
	public void onFollowUserPosDeactivated() 
	{
	}


	@Override
	public void onRequestingUserPos() 
	{
	}
    
}
