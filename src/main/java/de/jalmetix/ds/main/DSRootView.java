/*
 * Builds and refreshes the home menu for the current region. createDSMenuEntryView turns each
 * MenuEntry into a view according to its type and link type, and keeps the top summary view and
 * the news pager so update callbacks can refresh them later. onResume reads the current region ID
 * and redirects to map download when it is invalid. JSON update listening is registered in
 * initialize and removed in onDestroy, while request callbacks are registered in onResume and
 * removed in onPause. The XML click handlers start other screens, passing the current region where
 * one is needed.
 */
package de.jalmetix.ds.main;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.jalmetix.ds.utils.DSNews;
import de.jalmetix.ds.utils.DSUtils;
import de.jalmetix.ds.utils.IDSJsonUpdatesCallback;
import de.jalmetix.dssbase.R;
import de.jalmetix.interfaces.IRequestCallbackListener;
import de.jalmetix.main.RMRootView;
import de.jalmetix.scarpedAPI.ActionResponse;
import de.jalmetix.scarpedAPI.ActionResult;
import de.jalmetix.scarpedAPI.DynamicRegionsAPI;
import de.jalmetix.scarpedAPI.GetSharesResponse;
import de.jalmetix.scarpedAPI.GroupActionResponse;
import de.jalmetix.scarpedAPI.GroupsActionResponse;
import de.jalmetix.scarpedAPI.LoggedInState;
import de.jalmetix.scarpedAPI.LoginResult;
import de.jalmetix.scarpedAPI.MenuEntry;
import de.jalmetix.scarpedAPI.RegistrationResult;
import de.jalmetix.scarpedAPI.ResetResult;
import de.jalmetix.scarpedAPI.ShareActionResponse;
import de.jalmetix.scarpedAPI.UIDActionResponse;
import de.jalmetix.scarpedAPI.UpdateShareActionResponse;
import de.jalmetix.utils.CommonUtils;
import de.jalmetix.utils.QuickLinkFactory;
import de.jalmetix.utils.RMLayoutInflater;
import de.jalmetix.utils.ScarpedApp;
import de.jalmetix.utils.ScarpedApplicationSingletonWrapper;
import de.jalmetix.utils.Utils;

public class DSRootView extends RMRootView implements IDSJsonUpdatesCallback, IRequestCallbackListener {

	/**
	 * Static, so it would survive across instances; it is only cleared in onPostResume and not
	 * read elsewhere in this class.
	 */
	private static boolean mFirstStart = true;

	/**
	 * The three entry type constants are compared with MenuEntry.getType(); any other type gets
	 * the placeholder view.
	 */
	public static final String EntryTypeView = "DS_VIEW";
	public static final String EntryTypePager = "DS_PAGER";
	public static final String EntryTypeButton = "DS_BUTTON";

	private DynamicRegionsAPI dynamicRegionsAPI;

	// Regular Views
	private DSNews mNewsView;
	private DSLauncherTopView mTopView;
	/**
	 * Set in onResume; the lifts and weather callbacks compare against it so updates for other
	 * regions are ignored.
	 */
	private int mRegionID;
	private RMLayoutInflater inflater;

	@Override
	public void initialize(Bundle savedInstanceState) {
		super.initialize(savedInstanceState);
		// Initialize our scarped application instance:
		dynamicRegionsAPI = ScarpedApp.getInstance().getScarpedApp().getDynamicRegionsAPI();
		inflater = RMLayoutInflater.from(this);
		// Add us to the list of interested instances to be notified of JSon related updates:
		DSUtils.registerDSJsonUpdatesListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Read again on every resume because the region can change elsewhere, for example through
		// DSRegionSelectionHost.actionSelectRegion.
		mRegionID = DSUtils.getCurrentRegionID();
		if (DSUtils.isRegionIDValid(mRegionID)) {
			if (mNewsView != null) mNewsView.update();
			if (mTopView != null) mTopView.updateValues(mRegionID);
		} else {
		// We should always have at least one valid region ID ...
			QuickLinkFactory.startActivity(this,QuickLinkFactory.IntentActionMapDownload, "");
			finish();
			return;
		}
		// Paired with the unregister in onPause, so login results only reach this screen while it
		// is in the foreground.
		ScarpedApp.getInstance().registerRequestCallbackListener(this);
	}

	public void onPostResume() {
		super.onPostResume();
		if (mFirstStart) {
			mFirstStart = false;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		ScarpedApp.getInstance().unregisterRequestCallbackListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Remove us from the list of interested instances to be notified of JSon related updates:
		if (ScarpedApplicationSingletonWrapper.isAPIStartupDone())
			DSUtils.unregisterDSJsonUpdatesListener(this);
	}

	/**
	 * DS_VIEW with "top" gives the top summary, and DS_PAGER with "news" gives the news pager.
	 * DS_BUTTON with the ski pass, routing or map link type gives its own layout and image, and
	 * any other button gets a generic layout with the translated label and the entry's image.
	 * Remaining view, pager or unknown types show their type string. Views are inflated with
	 * attachToRoot false, so the caller adds them to the grid.
	 */
	protected View createDSMenuEntryView(MenuEntry entry) {
		View view;
		
		String entryType = entry.getType(); 
		// Final so the button click listener below can capture it.
		final String entryLinkType = entry.getLinkType();

		if (entryType.equals(EntryTypeView)) {
			if (entryLinkType.equals("top")) {
				view = inflater.inflate(R.layout.ds_menu_entry_top, mMenuGrid, false);
				mTopView = new DSLauncherTopView(this, view);
				// Uses DSUtils.getCurrentRegionID() directly because mRegionID is only set in
				// onResume.
				mTopView.updateValues(DSUtils.getCurrentRegionID());
			}
			else {
				view = inflater.inflate(R.layout.ds_unknown_menu_entry, mMenuGrid, false);
				TextView text = (TextView)view.findViewById(R.id.text);
				text.setText(entryType);
			}
		}
		else if (entryType.equals(EntryTypePager)) {

			if (entryLinkType.equals("news")) {

				// Clean up possible former news view:
				if (mNewsView != null) {
					// The previous DSNews is cleared before the reference is replaced, since
					// update callbacks only reach the instance held in mNewsView.
					mNewsView.clear();
				}
				// Create new news view anew:
				mNewsView = new DSNews(this);
				view = mNewsView.getView();
			}
			else {
				view = inflater.inflate(
						R.layout.ds_unknown_menu_entry, mMenuGrid, false);
				TextView text = (TextView) view.findViewById(R.id.text);
				text.setText(entryType);
			}
		} else if (entryType.equals(EntryTypeButton)) {

			if (entryLinkType.equals(de.jalmetix.external.QuickLinkFactory.IntentActionDSSkiPass)) {
				view = inflater.inflate(R.layout.ds_menu_entry_skipass, mMenuGrid, false);
				Utils.loadImage((ImageView)(view.findViewById(R.id.ivImage)), "menu_image_skipass", "", ".jpg");
				TextView textView = ((TextView) (view.findViewById(R.id.TextSkiPass)));
				// The text from the layout is parsed again as HTML so that markup in the string
				// resource is rendered.
				textView.setText(Html.fromHtml((String)textView.getText()));
			} else if (entryLinkType.equals(QuickLinkFactory.IntentActionRouting)) {
				view = inflater
						.inflate(R.layout.ds_menu_entry_routing, mMenuGrid, false);
				Utils.loadImage((ImageView)(view.findViewById(R.id.ivImage)), "menu_image_routing", "", ".jpg");
			} else if (entryLinkType.equals(QuickLinkFactory.IntentActionMapView)) {
				view = inflater.inflate(R.layout.ds_menu_entry_map, mMenuGrid, false);
				Utils.loadImage((ImageView)(view.findViewById(R.id.ivImage)), "menu_image_map", "", ".jpg");
			} else {
				view = inflater.inflate(
						R.layout.ds_unknown_menu_entry, mMenuGrid, false);
				TextView text = (TextView) view.findViewById(R.id.text);
				text.setText(CommonUtils.translateString(entry.getLabel()));
				Utils.loadImage((ImageView)(view.findViewById(R.id.image)), entry.getImageBaseName(), "", ".jpg");
			}
			// Every button variant, including the generic fallback, opens the screen for its link
			// type when clicked.
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Start a preconfigured menu view activity based on the
					// config JSON:
					QuickLinkFactory.startActivity(DSRootView.this,
							entryLinkType, "", "", null);
				}
			});
		} else {
			view = inflater.inflate(
					R.layout.ds_unknown_menu_entry, mMenuGrid, false);
			TextView text = (TextView) view.findViewById(R.id.text);
			text.setText(entryType);
		}
        return view;
	}

	//
	// Callbacks from xml layout:
	//

	public void actionWebcam(View view) {
		de.jalmetix.external.QuickLinkFactory.showWebcamsView(this, DSUtils.getCurrentRegionID());
	}

	public void actionWeather(View view) {
		de.jalmetix.external.QuickLinkFactory.showWeatherView(this, DSUtils.getCurrentRegionID(), 0);
	}
	
	public void actionChallenge(View view) {
		QuickLinkFactory.startActivity(this, de.jalmetix.external.QuickLinkFactory.IntentActionTopView, "");
	}

	public void actionLogin(View view) {
        showLoginDialog(false);
    }

	public void actionMyDolomiti(View view) {
		QuickLinkFactory.startActivity(this,de.jalmetix.external.QuickLinkFactory.IntentActionDSMyDolomiti, "");
	}

	public void actionLifts(View view) {
		Bundle b = new Bundle();
		// DS_CATEGORY is the same extra name DSRegionSelectionHost reads to preselect a tab.
		b.putString("DS_CATEGORY", DSUtils.DSCategory.Lifts.name());
		b.putInt("DS_REGION_ID", DSUtils.getCurrentRegionID());
		QuickLinkFactory.startActivity(this, QuickLinkFactory.IntentActionMapDownload, "", b);
	}
	
	@Override
	public void actionRegionSelection(View view) {
		QuickLinkFactory.startActivity(this,QuickLinkFactory.IntentActionMapDownload,"");
	}
	
	//
	// IDSJsonUpdatesCallback:
	//

	@Override
	public void OnLiftsUpdates(int regionID) {
		// Update our top view contents but only if it is shown at all and for
		// the current region:
		if (mTopView != null && regionID == mRegionID) {
			// For example, a lifts update for region 5 while mRegionID is 7 leaves the top view
			// unchanged.
			mTopView.updateValues(mRegionID);
		}
	}

	@Override
	public void OnWeatherUpdates(int regionID) {
		// Update our top view contents but only if it is shown at all and for
		// the current region:
		if (mTopView != null && regionID == mRegionID) {
			mTopView.updateValues(mRegionID);
		}
	}

	/**
	 *  Update of the news view:
	 */
	@Override
	public void OnNewsUpdates() {
		// News is not tied to a region, so no region check is made.
		if (mNewsView != null) mNewsView.update();
	}

	@Override
	public void OnWebcamsUpdates(int regionID) {
		// Nothing here...
	}

	@Override
	public void OnSkiCircuitsUpdates(int regionID) {
		// Nothing here...
	}

	@Override
	public void OnSlopesUpdates(int regionID) {
		// Nothing here...
	}

	// IRequestCallbackListener

	public void onLoginResult(LoginResult result) {
		// Login, logout and logged-in results all refresh the top view for the current region,
		// whatever the result contains.
		if (mTopView != null) {
			mTopView.updateValues(mRegionID);
		}
	}

	public void onLogoutResult(ActionResult result) {
		if (mTopView != null) {
			mTopView.updateValues(mRegionID);
		}
	}

	public void onLoggedInResult(LoggedInState result) {
		if (mTopView != null) {
			mTopView.updateValues(mRegionID);
		}
	}

	/**
	 * The remaining request callbacks are not used by this screen and do nothing.
	 */
	@Override
	public void onRegistrationResult(RegistrationResult result) {}
	@Override
	public void onResetResult(ResetResult result) {}
	@Override
	public void onGroupActionResponse(GroupActionResponse response) {}
	@Override
	public void onGroupsActionResponse(GroupsActionResponse response) {}
	@Override
	public void onRetrieveSharesResponse(GetSharesResponse response) {}
	@Override
	public void onUpdateShareResponse(UpdateShareActionResponse response) {}
	@Override
	public void onShareTrackResponse(ShareActionResponse response) {}
	@Override
	public void onUIDActionResponse(UIDActionResponse response) {}
	@Override
	public void onTrackRemovalResponse(ActionResult response) {}
	@Override
	public void onSendPositionResponse(ActionResponse response) {}
	@Override
	public void onUpdatePositionsResponse(long count) {}
	
}
