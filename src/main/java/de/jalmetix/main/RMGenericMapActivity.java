/*
 * Base map screen built on the tabbed activity. It hides the toolbar, wires a collapsible drawer
 * and a collapsible bottom tab bar, and sets up a share-track panel, a search panel, a POI info
 * panel and a routing overlay in initViews. The share-track panel is driven by intent extras, and
 * its track id is kept in a static field so it survives after the extra is removed. Screenshot
 * subclasses later paint that panel onto the bottom of a saved image. Routing mode is re-read from
 * the intent on every resume, which decides whether GL view taps are handled here and whether the
 * toolbar and routing overlay show; onPause detaches the overlay again.
 */
package de.jalmetix.main;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import de.jalmetix.interfaces.IRoutingOverlay;
import de.jalmetix.package_placeholder.R;
import de.jalmetix.scarpedAPI.ScarpedRendererAPI;
import de.jalmetix.scarpedAPI.ShapeObject;
import de.jalmetix.scarpedAPI.TrackManagerAPI;
import de.jalmetix.tracker.RMTrackLog;
import de.jalmetix.utils.CommonUtils;
import de.jalmetix.utils.Config;
import de.jalmetix.utils.POISearcher;
import de.jalmetix.utils.PreferenceKeys;
import de.jalmetix.utils.QuickLinkFactory;
import de.jalmetix.utils.RMBaseObject;
import de.jalmetix.utils.ScarpedApp;
import de.jalmetix.utils.ShapeSearcher;
import de.jalmetix.utils.SkiAmadeUtils;
import de.jalmetix.utils.Utils;

import java.io.FileOutputStream;
import java.io.IOException;

public class RMGenericMapActivity extends RMActivityWithTabLayout {
	protected POISearcher mPOISearcher;
	protected ShapeSearcher mShapeSearcher;
	/**
	 * Static, so the shared track stays known across instances of this activity after its intent
	 * extra has been consumed; it is only overwritten by a valid id.
	 */
	private static int trackBeingSharedId;

	private RMExpandableLayout expandableLayoutBottomTabLayout;
	protected RMExpandableLayout expandableLayoutDrawer;
	private AppCompatImageView ivToggleBottomTabLayout;
	private AppCompatImageView ivToggleDrawer;
	private AppCompatImageView ivToggleToolbar;
	private View llShareTrackOverlay;
	private FrameLayout toggleBottomTabLayout;
	
	@Override
	public void initialize(Bundle savedInstanceState) {
		super.initialize(savedInstanceState);
		// Kept for the POI close button, which unhighlights shape renderables through it.
		rendererAPI = scarpedApp.getScarpedApp().getScarpedRendererAPI();
	}

	@Override
	public void initViews() {
		super.initViews();
		
		if (toolbar != null) {
			// The toolbar starts transparent, without navigation icon and hidden;
			// updateActionbarVisibility makes it visible again only in routing mode.
			toolbar.setBackgroundColor(0);
			toolbar.setNavigationIcon(null);
			toolbar.setVisibility(View.GONE);
			
			TextView tvRegionTitle = (TextView) toolbar.findViewById(R.id.TextRegionTitle);
			Utils.setVisibilityWithNullCheck(tvRegionTitle, View.GONE);
		}
		
		setupExpandableLayouts();
		setupShareTrackOverlay();
		
		setupSearchOverlay();
		setupPoiInfoOverlay();
		setupRoutingOverlay();
	}	

	@Override
	protected void onResume() {
		super.onResume();
		// Re-reads the routing extra on each resume and re-attaches the overlay that onPause
		// detached, so routing state set while paused is picked up here.
		updateRoutingUI();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Detach the routing overlay from this activity while paused
		if(mRoutingOverlay != null)
			mRoutingOverlay.setDisplayClass(null);
	}

	/**
	 * show/hide share track overlay via intent extra 'SHOW_SHARE_TRACK_OVERLAY'
	 */
	void setupShareTrackOverlay() {
		llShareTrackOverlay = findViewById(R.id.llShareTrackOverlay);
		if (llShareTrackOverlay != null) {
			// The panel is shown only while this extra is true; actionShareScreenshot removes the
			// extra, so a later call with the same intent takes the hiding branch.
			if (getIntent().getBooleanExtra("SHOW_SHARE_TRACK_OVERLAY", false)) 
			{
				Utils.setVisibilityWithNullCheck(llShareTrackOverlay, View.VISIBLE);
				TextView tvName = (TextView) findViewById(R.id.tvName);
				ImageView ivPhoto = (ImageView) findViewById(R.id.ivPhoto);
				if(Config.SKIAMADE)
					SkiAmadeUtils.loadUserNameAndPhoto(tvName, ivPhoto);
				
				TextView tvTrackName = (TextView) findViewById(R.id.tvTrackName);
				TextView tvTrackDate = (TextView) findViewById(R.id.tvTrackDate);
				TextView tvDuration = (TextView) findViewById(R.id.tvDurationSharedTrack);
				TextView tvDistance = (TextView) findViewById(R.id.tvDistanceSharedTrack);
				TextView tvAscent = (TextView) findViewById(R.id.tvAscentSharedTrack);
				TextView tvDescent = (TextView) findViewById(R.id.tvDescentSharedTrack);
				
				// A valid id from the intent replaces the stored one and the extra is removed. For
				// example, TRACK_BEING_SHARED=7 sets the static id to 7, and a later call without
				// the extra still fills the panel from track 7.
				int currentTrackId = getIntent().getIntExtra("TRACK_BEING_SHARED", TrackManagerAPI.getInvalidTrackId());
				if(isValidTrackId(currentTrackId))
				{
					trackBeingSharedId = currentTrackId;		// take new track as shared
					getIntent().removeExtra("TRACK_BEING_SHARED");
				}
				// If no valid id is known, the panel stays visible but its track fields are not
				// filled here.
				if(isValidTrackId(trackBeingSharedId))
				{
					RMTrackLog track = Utils.getTrack(trackBeingSharedId);
					if(track != null)
					{
						// Unit suffix with a leading space, appended after the formatted ascent
						// and descent only; distance relies on its own format string.
						String add = " "+CommonUtils.translateString("unit_meter");
						Utils.setTextWithNullCheck(tvTrackName, track.getName());
						Utils.setTextWithNullCheck(tvTrackDate, track.getCreationDateString());
						Utils.setTextWithNullCheck(tvDuration, track.getDurationString());
						Utils.setTextWithNullCheck(tvDistance, String.format(CommonUtils.translateString("trackingFormatDistanceInKm"), track.getDistanceInKm()));
						Utils.setTextWithNullCheck(tvAscent, String.format(CommonUtils.translateString("trackingFormatAscent"), track.getAscentInM())+add);
						Utils.setTextWithNullCheck(tvDescent, String.format(CommonUtils.translateString("trackingFormatDescent"), track.getDescentInM())+add);
					}
					else
						// disable if not existing (deleted etc)
						Utils.setVisibilityWithNullCheck(llShareTrackOverlay, View.GONE);
				}
			}
			else 
				// by default no share track overlay
				Utils.setVisibilityWithNullCheck(llShareTrackOverlay, View.GONE);
		}
	}
	
	/**
	 * share screenshot overlayed over map
	 * @param llShareTrackOverlay the share track overlay view
	 */
	public void actionShareScreenshot(final View llShareTrackOverlay) 
	{
		// The panel is hidden before either screenshot call, and the share extra is removed at the
		// end in both cases.
		Utils.setVisibilityWithNullCheck(llShareTrackOverlay, View.GONE);

		if ((this instanceof RMMapView)) 
		{
			// Posted with a 1 ms delay, so takeScreenshot runs in a later UI-thread message, after
			// this method has returned and the hide has been handled.
			llShareTrackOverlay.postDelayed(new Runnable() {
				@Override
				public void run() {
					((RMMapView)thisActivity).takeScreenshot(llShareTrackOverlay);
				}
			}, 1);
		
		}
		else if ((this instanceof RMTopoMap)) 
			((RMTopoMap)this).takeScreenshotTopoMap(llShareTrackOverlay);
		
		getIntent().removeExtra("SHOW_SHARE_TRACK_OVERLAY");
	}

	/**
	 * draw share track overlay to bottom of screenshot
	 * @param pathname path to screenshot file
	 * @return path to the edited screenshot, or the given path if nothing was drawn or written
	 */
	protected String drawShareTrackOverlayOverScreenshot(String pathname) {
		// Loaded through the image loader as a file URI; if loading fails or the panel view is
		// absent, the given path is returned unchanged.
		Bitmap screenshot = CommonUtils.getImageLoader().loadImageSync("file://"+pathname);
		View llShareTrackOverlay = findViewById(R.id.llShareTrackOverlay);
		if((screenshot != null) && (llShareTrackOverlay != null)) 
		{
			// A mutable copy is required because a Canvas can only draw into a mutable bitmap.
			Bitmap editedScreenshot = screenshot.copy(Bitmap.Config.ARGB_8888, true);	// we need a modifiable bitmap
			Canvas canvas = new Canvas(editedScreenshot);
			// Shifts drawing so the panel's bottom edge meets the image's bottom edge. For
			// example, with a 1920 px screenshot and a 300 px panel, the panel is drawn starting
			// at y = 1620, using the panel's current height.
			canvas.translate(0, canvas.getHeight() - llShareTrackOverlay.getHeight());
			llShareTrackOverlay.draw(canvas);
			// Drops the last four characters as the extension and adds "_" plus ".jpg". For
			// example, "/x/shot.png" becomes "/x/shot_.jpg".
			String editedPathname = pathname.substring(0, pathname.length()-4) + "_" + ".jpg";

			// Write out image from bitmap
			try {
				FileOutputStream fos = new FileOutputStream(editedPathname);
				// JPEG at quality 100; the new path is returned only if compress reports success.
				// After an IOException the original path is returned.
				boolean written = editedScreenshot.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.close();
				if (written)
					pathname = editedPathname;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return pathname;
	}

	/**
	 * Yields the invalid-track sentinel unless the intent carries FLYTO_TRACK_ID.
	 */
	protected int getFlyToTrackId() {
		int trackId = TrackManagerAPI.getInvalidTrackId();
		if (getIntent().hasExtra("FLYTO_TRACK_ID")) {
			trackId = getIntent().getIntExtra("FLYTO_TRACK_ID", trackId);
		}
		
		return trackId;
	}	
	
	/**
	 * Any value other than the TrackManagerAPI sentinel counts as valid; no range is checked.
	 */
	protected boolean isValidTrackId(int trackId) {
		return trackId != TrackManagerAPI.getInvalidTrackId();
	}

	ScarpedRendererAPI rendererAPI;

	/**
	 * generic expandable layout
	 * including those layout elements responsible to share screenshots etc.
	 * as this needs extra work, only use those 'generic' map activities up from this.
	 */
	protected void setupExpandableLayouts() {
		
		// Each block looks views up only while its field is still null, so calling this again does
		// not register listeners or tabs twice.
		if (expandableLayoutDrawer == null) {
			expandableLayoutDrawer = (RMExpandableLayout) findViewById(R.id.expandableLayoutDrawer);
			ivToggleToolbar = (AppCompatImageView) findViewById(R.id.appCompatImageViewToggleToolbar);
			ivToggleDrawer = (AppCompatImageView) findViewById(R.id.appCompatImageViewToggleDrawer);
		
			if ((ivToggleToolbar != null) && (expandableLayoutDrawer != null))
			{
				ivToggleToolbar.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The arrow is animated from the state before toggling. An expanded drawer
						// gets the collapse animation back to 0°, and only then is the drawer
						// toggled.
						animateToolbarArrowIcon(expandableLayoutDrawer.isExpanded());
						expandableLayoutDrawer.toggle();
					}
				});

				// normal 'up' arrow
				animateToolbarArrowIcon(false);

				// Starts expanded, matching the arrow just turned to 180°, so the first tap
				// collapses it.
				expandableLayoutDrawer.expand();
			}
			
			if (ivToggleDrawer != null) {
				ivToggleDrawer.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						toggleDrawer();
					}
				});
			}
		}

		if (expandableLayoutBottomTabLayout == null) {
			expandableLayoutBottomTabLayout = (RMExpandableLayout) findViewById(R.id.expandableLayoutBottomTabLayout);
			toggleBottomTabLayout = (FrameLayout) findViewById(R.id.toggleBottomTabLayout);
			ivToggleBottomTabLayout = (AppCompatImageView) findViewById(R.id.ivToggleBottomTabLayout);

			if ((toggleBottomTabLayout != null) && (expandableLayoutBottomTabLayout != null))
			{
				toggleBottomTabLayout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						animateTabLayoutArrowIcon(expandableLayoutBottomTabLayout.isExpanded());
						expandableLayoutBottomTabLayout.toggle();
					}
				});
			}

			// Set up only on the first call, inside the bottom tab bar guard.
			tabLayout = (TabLayout) findViewById(R.id.tabLayout);
			if (tabLayout != null) {
				// Icons and title keys pair up by index; positions 0 to 3 are the cases handled in
				// the switch below.
				setupTabLayout(new String[]{"icon_map.png", "icon_tracking.png", "icon_tourbook.png", "icon_regionselection.png" }, new String[]{"tab_map", "tab_record", "tab_tourbook", "tab_change_region"}, new OnTabSelectedListener(){
					@Override
					public void onTabSelected(TabLayout.Tab tab) {
						switch(tab.getPosition()) {
						case 0:
							// it's this activity
							break;
						case 1:
							QuickLinkFactory.startActivity(thisActivity, QuickLinkFactory.IntentActionTracking, "");
							break;
						case 2:
							QuickLinkFactory.startActivity(thisActivity, QuickLinkFactory.IntentActionSelectToursType, "LauncherToursTitle");
							break;
						case 3:
							QuickLinkFactory.startActivity(thisActivity, QuickLinkFactory.IntentActionEntry, "");
							break;
						}

						// Runs after every choice, including position 0 which starts nothing, so
						// no tab stays marked as selected.
						deselectAllTabs();
					}
				});
			}
		}
	}

	/**
	 * Panel views are looked up inside the search group; if the group is missing, every field
	 * stays null.
	 */
	private void setupSearchOverlay() {
		mGrpSearch = findViewById(R.id.grpSearch);
		if (mGrpSearch != null) {
			mEtSearch = (EditText) mGrpSearch.findViewById(R.id.etSearch);
			mLvSearchResults = (ListView) mGrpSearch.findViewById(R.id.lvSearchResults);
			mTvSearchHitInfo = (TextView) mGrpSearch.findViewById(R.id.tvSearchHitInfo);
			mSwitchListOnlyCurrentRegion = (Switch) mGrpSearch.findViewById(R.id.switchListOnlyCurrentRegion);
			mVAbort = mGrpSearch.findViewById(R.id.tvAbort);
			mIvAbort = mGrpSearch.findViewById(R.id.ivAbort);

			// Both abort views trigger the same action item as the location search menu entry.
			if (mVAbort != null) {
				mVAbort.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						selectActionItem(R.id.map_location_search);
					}
				});
			}
			if (mIvAbort != null) {
				mIvAbort.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						selectActionItem(R.id.map_location_search);
					}
				});
			}
		}
	}
	
	/**
	 * Rotates the drawer arrow about Y, to 0° for collapse or 180° for expand, over the drawer's
	 * own animation duration so both finish together.
	 */
	private void animateToolbarArrowIcon(boolean isCollapseAnimation) 
	{
		if (isCollapseAnimation) {
			ivToggleToolbar.animate().setDuration(expandableLayoutDrawer.getDuration())
					.rotationY(0.0f)
					.start();
			isCheckChangeListenerEnabled = false;
			isCheckChangeListenerEnabled = true;
		} else {
			// else, expand
			ivToggleToolbar.animate().setDuration(expandableLayoutDrawer.getDuration())
					.rotationY(180.0f)
					.start();
		}
	}

	/**
	 * Same as the toolbar arrow, but rotates about X and uses the bottom tab bar's duration.
	 */
	private void animateTabLayoutArrowIcon(boolean isCollapseAnimation) {
		if (isCollapseAnimation) {
			ivToggleBottomTabLayout.animate().setDuration(expandableLayoutBottomTabLayout.getDuration())
					.rotationX(0.0f)
					.start();
		} else {
			// else, expand
			ivToggleBottomTabLayout.animate().setDuration(expandableLayoutBottomTabLayout.getDuration())
					.rotationX(180.0f)
					.start();
		}
	}

	//
	// POI Info
	//
	/**
	 * Info Shape Overlay: Populates and handles the Shape Info Overlay
	 */
	protected LinearLayout llPoiInfo;
	protected TextView tvName, tvAddress, tvPhoneNumber, tvWebsite, tvRoute;
	protected ImageView ivPhoto;
	protected View vPoiInfoCloseButton; 
	/**
	 * Static, so a tap hint shown by any instance is cancelled when a POI panel opens.
	 */
	protected static Toast mTapToast;

	private void setupPoiInfoOverlay() {
		llPoiInfo = (LinearLayout) findViewById(R.id.llPoiInfo);
        if (llPoiInfo != null)
        {
            vPoiInfoCloseButton = llPoiInfo.findViewById(R.id.appCompactImageViewClose);
            // Only an RMMapView acts on close: it clears shape highlights, confirms the highlight
            // state with the app and hides the panel through its GL view.
            Utils.setOnClickListenerWithNullCheck(vPoiInfoCloseButton, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (thisActivity instanceof RMMapView) 
                    {
                        rendererAPI.unhighlightShapeRenderables();
                        ScarpedApp.confirmSelectedShapesHighlighting();
                        ((RMMapView)thisActivity).getGLView().hidePOIInfo();
                    }
                }
            });

            tvName = (TextView) llPoiInfo.findViewById(R.id.tvName);
            tvAddress = (TextView) llPoiInfo.findViewById(R.id.tvAddress);
            tvPhoneNumber = (TextView) llPoiInfo.findViewById(R.id.tvPhoneNumber);
            tvWebsite = (TextView) llPoiInfo.findViewById(R.id.tvWebsite);
            tvRoute = (TextView) llPoiInfo.findViewById(R.id.tvRoute);
            ivPhoto = (ImageView) llPoiInfo.findViewById(R.id.ivPhoto);
        }
	}

    /**
     * Show the POIInfo Overlay
     * 
     * @param shape
     *            The shape from which the information will be extracted
     */
	public void showPoiInfoOverlay(ShapeObject shape)
	{
		// No POI panel while the routing overlay reports an active route.
		if ((mRoutingOverlay != null) && (mRoutingOverlay.isRoutingActive()))
			return;

		RMBaseObject poi = new RMBaseObject(shape);

		// only huts get an info overlay
		String shapeClass = shapeDatabaseAPI.getClass(shape.getID());
		// A substring match, so any shape class name containing "hut" passes.
		if (!shapeClass.contains("hut"))
			return;

		if (llPoiInfo != null) {
			llPoiInfo.setVisibility(View.VISIBLE);

			// A pending tap hint is cancelled so it does not show over the panel.
			if (mTapToast != null)
				mTapToast.cancel();

			Utils.setTextWithNullCheck(tvName, poi.getName());

			if (ivPhoto != null) {
				String imagePath = poi.getImagePath();
				Utils.loadImagePath(ivPhoto, imagePath);
			}

			Utils.setTextWithNullCheck(tvAddress, poi.getAddress());

			if (tvPhoneNumber != null) {
				final String phoneNumber = poi.getPhone();
				// With no phone number, the text and listener of the previously shown POI are
				// cleared.
				if ((phoneNumber != null) && (!phoneNumber.isEmpty())) {
					tvPhoneNumber.setText(phoneNumber);
					tvPhoneNumber.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber)));
						}
					});
				} else {
					tvPhoneNumber.setText("");
					tvPhoneNumber.setOnClickListener(null);
				}
			}

			if (tvWebsite != null) {
				String website = poi.getWebsite();
				if ((website != null) && (!website.isEmpty())) {
					if (!(website.startsWith("http://") || website.startsWith("https://")))
						website = "http://" + website;
				}

				if ((website != null) && (!website.isEmpty())) {
					tvWebsite.setText(poi.getWebsite());
					final String finalWebsite = website;
					tvWebsite.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(finalWebsite)));
						}
					});
				} else {
					// As with the phone number, a missing website clears the previous POI's text
					// and listener.
					tvWebsite.setText("");
					tvWebsite.setOnClickListener(null);
				}
			}
		}
	}
	
	/**
	 * Only hides the panel; shape highlighting is left as it is.
	 */
	public void hidePoiInfoOverlay() {
		Utils.setVisibilityWithNullCheck(llPoiInfo, View.GONE);
	}


	//
	// Routing
	//

	boolean isCheckChangeListenerEnabled = true;
	boolean routingMode = false;	// set in updateRoutingUI() from the intent extra

	/**
	 * Looked up once; the view with this id must implement IRoutingOverlay and View, since it is
	 * cast to both.
	 */
	protected void setupRoutingOverlay() {
		if (mRoutingOverlay == null) {
			mRoutingOverlay = (IRoutingOverlay) findViewById(R.id.routingOverlay);
		}
	}

	public void updateRoutingUI() {
		// Read on every call, so the intent's current extra decides the mode.
		routingMode = getIntent().getBooleanExtra(PreferenceKeys.MapViewRoutingMode.key, PreferenceKeys.MapViewRoutingMode.defaultValue);
		if (mRoutingOverlay != null) {
			// Binds the overlay to this activity's runtime class; onPause sets it back to null.
			mRoutingOverlay.setDisplayClass(getClass());
			// In routing mode, map taps go to the overlay's picker instead of this activity.
			// Otherwise taps are handled here, and the overlay stays visible without its picker
			// only when a route is active and DSS is configured.
			if (routingMode) {
				// Disable the tap listener so it does not interfere
				ScarpedApp.unregisterGLViewTapListener(this);
				((View) mRoutingOverlay).setVisibility(View.VISIBLE);
				mRoutingOverlay.setShowPicker(true);
			} else {
				ScarpedApp.registerGLViewTapListener(this);
				if (mRoutingOverlay.isRoutingActive() && Config.DSS) {
					((View) mRoutingOverlay).setVisibility(View.VISIBLE);
					mRoutingOverlay.setShowPicker(false);
				} else
					((View) mRoutingOverlay).setVisibility(View.GONE);
			}
			// With DSS, the toolbar background follows the picker: the toolbar drawable while the
			// picker shows, otherwise sToolbarBackground.
			if ((vgToolbar != null) && (Config.DSS)) {
				vgToolbar.setBackgroundDrawable(mRoutingOverlay.getShowPicker() ? getResources().getDrawable(R.drawable.background_toolbar) : sToolbarBackground);
			}

			// Must come after routingMode and the picker state are updated, because it reads both.
			updateActionbarVisibility();
		}
	}

	/**
	 * Also depends on the overlay's own shouldShowActionBar, so routing mode alone does not show
	 * the toolbar.
	 */
	public void updateActionbarVisibility() {
		// Show toolbar only in routing mode
		if ((mRoutingOverlay == null) || (!routingMode) || (!mRoutingOverlay.shouldShowActionBar()))
			Utils.setVisibilityWithNullCheck(toolbar, View.GONE);
		else
			Utils.setVisibilityWithNullCheck(toolbar, View.VISIBLE);
	}


	//
	// Searcher Overlay
	//


	protected EditText mEtSearch;
	protected ListView mLvSearchResults;
	protected Switch mSwitchListOnlyCurrentRegion;
	protected TextView mTvSearchHitInfo;
	protected View mGrpSearch;
	protected View mVAbort, mIvAbort;
	
	/**
	 * Forwards the switch state to the shape searcher as a region filter; without a searcher,
	 * nothing changes.
	 */
	public void updateFilterExpression(View button)
	{
		boolean limitToRegion = mSwitchListOnlyCurrentRegion.isChecked();
		if (mShapeSearcher != null)
			mShapeSearcher.updateFilterByRegion(limitToRegion);
	}
}
