/*
 * Shows a tabbed region picker with one tab per DSUtils.DSCategory value, each tab hosting a
 * DSRegionSelection fragment. When there is no purchasable region, or just one and the
 * FORCE_ACTIVITY extra is not set, it opens the root view instead and finishes. The sorted region
 * lists and the selected tab tag are kept in static fields, which getRegionIndices and
 * getCurrentCategory expose to other classes. Tapping a region row stores that region through
 * DSUtils and returns to the root view, and after each resume a test-instructions dialog may
 * appear once per process.
 */
package de.jalmetix.ds.main;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TableRow;
import android.widget.TextView;

import de.jalmetix.ds.utils.DSRegionAdapter;
import de.jalmetix.ds.utils.DSUtils;
import de.jalmetix.dssbase.R;
import de.jalmetix.scarpedAPI.DynamicRegionsAPI;
import de.jalmetix.utils.Config;
import de.jalmetix.utils.QuickLinkFactory;
import de.jalmetix.utils.RMLayoutInflater;
import de.jalmetix.utils.ScarpedApp;
import de.jalmetix.utils.Utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class DSRegionSelectionHost extends DSActivity implements TabHost.OnTabChangeListener {
	private DynamicRegionsAPI dynamicRegionsAPI;
	private static final String TAG = DSRegionSelectionHost.class.getSimpleName();
	/**
	 * Static and shared by all instances; initialize replaces it with
	 * Utils.getSortedRegionLists(), and its insertion order matters because getRegionIndices
	 * returns the first entry.
	 */
	private static LinkedHashMap<String, ArrayList<Long> > regionLists;
	/**
	 * Holds the tab tag last reported to onTabChanged, which is a DSCategory name.
	 */
	private static String currentTab;
	private FragmentTabHost tabHost;

	/**
	 * Static, so the dialog appears at most once per process even when the activity is created
	 * again, in addition to the stored opt-out preference.
	 */
	private static boolean sTestInstructionsShown = false;
	SharedPreferences prefs;
	ScarpedApp scarpedApp;
	static {
		regionLists = new LinkedHashMap<String, ArrayList<Long> >();
	}

	@SuppressLint("Assert") @Override
	public void initialize(Bundle savedInstanceState) {
		super.initialize(savedInstanceState);
		// Initialize our scarped application instance:
		scarpedApp = ScarpedApp.getInstance();
		prefs = PreferenceManager.getDefaultSharedPreferences(scarpedApp);
		
		setContentView(R.layout.ds_regionselection_view);
		dynamicRegionsAPI = ScarpedApp.getInstance().getScarpedApp().getDynamicRegionsAPI();
		// With a count of 0 the picker is skipped; with 1 it is skipped unless FORCE_ACTIVITY is
		// true; with 2 or more the tabs are built.
		if (dynamicRegionsAPI.getPurchasableRegionCount() == 0 || ((dynamicRegionsAPI.getPurchasableRegionCount() == 1) && (getIntent().getBooleanExtra("FORCE_ACTIVITY", false) == false))){
			QuickLinkFactory.showRootView(this); // Go instead to the menu view when there is just one region
			// Finishing after starting the root view keeps this screen off the back stack.
			finish();
		} else { // initialize the lists to be shown:
			regionLists = Utils.getSortedRegionLists();
			tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		    tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		    // Registered before any tab is added, so selection changes made while the tabs are
		    // built, including setCurrentTab below, reach onTabChanged.
		    tabHost.setOnTabChangedListener(this);
		    String categoryWanted = getIntent().getStringExtra("DS_CATEGORY");
		    for (DSUtils.DSCategory category : DSUtils.DSCategory.values()) {
		    	String stringID="DSCategory"+category.name();
				// Looks up a string resource named after the category, for example
				// "DSCategoryLifts"; getIdentifier returns 0 when none exists, and the raw key is
				// then shown upper-cased.
				int id = this.getResources().getIdentifier(stringID, "string", this.getPackageName());
		    	String displayName=stringID;
		    	if (id!=0) displayName = this.getResources().getString(id);
		        View tabIndicator = RMLayoutInflater.from(this).inflate(R.layout.tabwidget_tab, null);
		    	TextView text = (TextView) tabIndicator.findViewById(R.id.Text);
		        text.setText(displayName.toUpperCase());
				// The tab tag is the category name, which becomes currentTab; the fragment gets
				// null arguments, so the category is only available through getCurrentCategory.
				tabHost.addTab(tabHost.newTabSpec(category.name()).setIndicator(tabIndicator), DSRegionSelection.class, null);
		    	if (category.name().equals(categoryWanted)) {
		    		// The tab just added sits at index count - 1, so the tab whose name equals the
		    		// DS_CATEGORY extra becomes the selected one.
		    		tabHost.setCurrentTab(tabHost.getTabWidget().getTabCount() - 1);
		    	}
			}
		    // Remove padding and margins from the tab labels:
		    TabWidget tabWidget = tabHost.getTabWidget();
		    for (int i = 0; i < tabWidget.getChildCount(); i++) {
		    	// Only child index 1 of each tab view is adjusted, and only when it is a TextView.
		    	View child = ((ViewGroup)tabWidget.getChildAt(i)).getChildAt(1);
		    	if (child instanceof TextView) {
		    		TextView textChild = (TextView)child;
		    		textChild.setTextSize(16);
		    		textChild.setPadding(0, 0, 0, 0);
		    		ViewGroup.LayoutParams tabParams = textChild.getLayoutParams();
		    		if (tabParams instanceof LinearLayout.LayoutParams) {
		    			((LinearLayout.LayoutParams)tabParams).setMargins(0, 0, 0, 0);
		    		} else if (tabParams instanceof RelativeLayout.LayoutParams) {
		    			((RelativeLayout.LayoutParams)tabParams).setMargins(0, 0, 0, 0);
		    		} else if (tabParams instanceof TableRow.LayoutParams) {
		    			((TableRow.LayoutParams)tabParams).setMargins(0, 0, 0, 0);
		    		}
		    		// Setting the params again makes the view lay itself out with the cleared
		    		// margins.
		    		textChild.setLayoutParams(tabParams);
		    	}
		    }
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	protected void onPostResume() {
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// All three must hold: the build flag is on, the dialog has not been shown in this
		// process, and the user has not opted out (the default is true).
		if (Config.ENABLED_SHOW_TEST_INSTRUCTIONS && !sTestInstructionsShown &&
			prefs.getBoolean("SHOW_TEST_INSTRUCTIONS_ON_STARTUP", true)) {
	    	new AlertDialog.Builder(this)
	    		.setMessage(R.string.message_test_instructions)
		    	.setPositiveButton(R.string.dialog_test_instructions_positive_button, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                	// Nothing - hides the dialog.
	                }})
		    	.setNegativeButton(R.string.dialog_test_instructions_negative_button, new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int whichButton) {
	    	    		// The negative button stores the opt-out; commit writes it synchronously.
	    	    		prefs.edit().putBoolean("SHOW_TEST_INSTRUCTIONS_ON_STARTUP", false).commit();
		    		}})
		    	.show();
	    	// Set as soon as the dialog is shown, whichever button is pressed later.
	    	sTestInstructionsShown = true;
		}

		// Show app tips if user has not seen them already:
		ScarpedApp.showTipsIfNotAlreadyShown(this);

	    super.onPostResume();
	}
	@Override
	public void onTabChanged(String tabId) {
		currentTab = tabId;
	}
	@SuppressLint("Assert")
	public static ArrayList<Long> getRegionIndices() {
		// Returns the first list in insertion order, which is the same object held in the map;
		// with no lists loaded, a new empty list is returned.
		if (regionLists.size()>0)
			return (ArrayList<Long>)(regionLists.values().toArray())[0];
		return new ArrayList<Long>();
	}

	public static String getCurrentCategory() {
		return currentTab;
	}

	@Override
	protected void adjustActionBar() {
		ActionBar bar = getSupportActionBar();
		if (bar != null)
		{
			bar.setSubtitle(getString(R.string.ActivityRegionSelection));
		}
		super.adjustActionBar();
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		// QuickLinkFactory gets the first chance at the item; the superclass is asked only when it
		// returns false.
		boolean result = QuickLinkFactory.handleMenuItemClick(this, item);
		if (!result)
			return super.onOptionsItemSelected(item);
		else
			return result;
	}

	public void actionSelectRegion(View view) {
		Object tag = view.getTag();
		// Only views tagged with the adapter's child view holder are region rows; clicks on any
		// other view are ignored.
		if (tag instanceof DSRegionAdapter.SelectRegionChildViewHolder) {
			DSUtils.setCurrentRegionID(((DSRegionAdapter.SelectRegionChildViewHolder)tag).getRegionID());												
			QuickLinkFactory.showRootView(this);
		}
	}
}
