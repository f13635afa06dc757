/*
 * Shows the filtered, sorted list of map shapes for one category, with one tab per shape class
 * that has any shapes. initialize wires the search field, the open-only switch and the sort
 * dialog. onResume rebuilds the tabs, either on a FragmentTabHost or on a row of custom buttons,
 * whenever the category changed. Choosing a tab, editing the search or clicking a switch stores a
 * FilterExpression in the app-wide ScarpedApp instance. sortByExpression then queries the shape
 * database through sortShapes and hands the ids to the RMResultList fragment through a weak
 * reference, while mLastSortExpression and mSortAscending carry the sort state from call to call.
 */
package de.jalmetix.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TextView;

import de.jalmetix.package_placeholder.R;
import de.jalmetix.scarpedAPI.FilterExpression;
import de.jalmetix.scarpedAPI.GeodCoordDouble;
import de.jalmetix.scarpedAPI.OrderExpression;
import de.jalmetix.scarpedAPI.ShapeDatabaseAPI;
import de.jalmetix.scarpedAPI.ShapeIDArray;
import de.jalmetix.scarpedAPI.ShapeObject;
import de.jalmetix.scarpedAPI.StringArray;
import de.jalmetix.utils.AlertDialog.AlertDialog;
import de.jalmetix.utils.AlertDialog.Builder;
import de.jalmetix.utils.CommonUtils;
import de.jalmetix.utils.Config;
import de.jalmetix.utils.RMBaseObject;
import de.jalmetix.utils.ScarpedApp;
import de.jalmetix.utils.SkiAmadeUtils;
import de.jalmetix.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Acts as tab-change listener for the FragmentTabHost and as popup-menu listener for the sort
 * dropdown.
 */
public class RMResultListHost extends RMActivity  implements TabHost.OnTabChangeListener, PopupMenu.OnMenuItemClickListener {
	
	public RMResultListHost(){}
	
	private final String TAG = "RMResultListHost";
	private FragmentTabHost tabHost;
	private RMResultList fragment;
	private String mCategory;
	private StringArray mClasses;	
	/**
	 * Static, so the last selected class outlives this activity instance; onResume falls back to
	 * it when the intent carries no ACTIVE_CLASS.
	 */
	private static String currentTab = "";
	private ShapeDatabaseAPI mShapeDB;
	/**
	 * Ids of the last filtered and sorted result; given to the list in sortShapes and again when a
	 * list registers in setResultList.
	 */
	private ShapeIDArray mResIds = new ShapeIDArray();
	/**
	 * Class names of the real tabs in FragmentTabHost order, without the leading DUMMY tab; only
	 * filled on the tab-host path, where indexOf on it gives the scroll target.
	 */
	private ArrayList<String> mTabList = new ArrayList<String>();
	private boolean singleTab;
	/**
	 * Direction for the next sort; sortByExpression flips it after each sort so that a repeated
	 * tap on the same button reverses the order.
	 */
	private boolean mSortAscending = false;
    /**
     * Sort last applied; None until the first sort, in which case tab changes use
     * mDefaultSortExpression instead.
     */
    private sortExpression mLastSortExpression = sortExpression.None;
    private sortExpression mDefaultSortExpression = sortExpression.byName;
	     
    private HorizontalScrollView mHSVTabs;
    private Button mButtonSortByName;
    private Button mButtonSortByDiff;
    private Button mButtonSortByDist;
    private Button mButtonSortByDuration;
    private Button mButtonSortByLength;
    private View mVSpaceBeforeSortByName;
    private View mVSpaceBeforeSortByDiff;
    private View mVSpaceBeforeSortByDist;
    private View mVSpaceBeforeSortByLength;
    private View mVSpaceBeforeSortByDuration;
    private View mVGButtonsSort;
	private ViewGroup vgTabButtons;
	private View mVButtonSettings;
	/**
	 * Parallel to mButtons and mVSpaceBeforeButtons: index 0 is name, 1 difficulty, 2 length, 3
	 * duration. sortShapes recomputes it from the first result's attributes and the
	 * sort_tours_by_* resource flags.
	 */
	private ArrayList<Boolean> mAvailability = new ArrayList<>(4);
	private ArrayList<Button> mButtons = new ArrayList<>(4);
	private ArrayList<View> mVSpaceBeforeButtons = new ArrayList<>(4);
	/**
	 * Maps a sort button view id to its index in mButtons; distance maps to -1 because it has no
	 * slot there, so the dropdown popup never offers it.
	 */
	private HashMap<Integer,Integer> mActionToButtonIndex = new HashMap<>();

	/**
	 * Weak so the host does not keep a destroyed fragment alive; it holds nothing until
	 * setResultList is called.
	 */
	private WeakReference<RMResultList> mResultList = new WeakReference<>(null);
	
    // the top button bar
	private EditText appCompactEditTextSearch;
	private View grpEverythingInTopBarExceptSearch;
	private View grpShowOnlyOpen;
	private View grpOnlyCurrentRegion;
	private View grpLegendAndSorting;
	private View grpListHeaders;
	private View llTopBar;
	private View btnFlyTo;
	private View btnGetRoute;
	private View btnCloseDialog;
	private TextView tvShowOnlyOpen;
	private TextView tvMiddleColumn;
	private Switch switchShowOnlyOpen;
	private TextView tvSortBy;
	private View llDialogSortBy;
	private View llDialogOnItemClick;
	private View appCompactImageViewClose;
	private View llLegendStatus;
	private View llLegendDifficulty;
	private View llSortByLengthOrDifficulty;
    private Switch mSwitchListOnlyCurrentRegion;
    /**
     * Filter in force when the last sort ran; compared by reference in sortByExpression and
     * updateFilterExpression to notice a changed filter.
     */
    private FilterExpression mLastFilterExpression = null;

    /**
     * Centers the selected tab in the horizontal scroller once the tab widget has been measured;
     * onResume sets its fields before registering it, and handleTabClick and onTabChanged keep
     * them current.
     */
    private class OnGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        public int tabCount = 1;
        public int selectedIndex = 0;

        @Override
        public void onGlobalLayout() {
            // Puts the middle of the selected tab at the middle of the scroller. Tab width uses
            // integer division: a widget of 800 px, 4 tabs, selected index 2 and a 300 px scroller
            // give 200*2.5-150 = 350.
            if (mHSVTabs != null)
                mHSVTabs.scrollTo((int)(tabHost.getTabWidget().getWidth()/tabCount*(selectedIndex+0.5) - mHSVTabs.getWidth()/2.0), 0);
        }
    }

    private OnGlobalLayoutListener mHSVLayoutListener = new OnGlobalLayoutListener();

    /**
     * Number of sort slots in mButtons; the distance button is outside this set.
     */
    private static final int MAX_BUTTON_COUNT = 4;

    @Override
    public void initialize(Bundle savedInstanceState) {
        super.initialize(savedInstanceState);
        
        setContentView(R.layout.rm_custom_listhost);
        
        // Initialize SDB
    	mShapeDB = ScarpedApp.getInstance().getScarpedApp().getShapeDatabaseAPI();
        
		// An app-wide filter that already exists is reused; otherwise one for CURRENT_CATEGORY is
		// created and stored, so later reads find a filter.
		Intent intent = getIntent();
		
		String category = intent.getStringExtra("CURRENT_CATEGORY");
		FilterExpression filterExpression = ScarpedApp.getInstance().getFilterExpression();
		if (filterExpression == null) {
	        filterExpression = Utils.createFilterExpressionForCategory(category);
	        ScarpedApp.getInstance().setFilterExpression(filterExpression);            
		}
		
		// All top-bar widgets are optional: the whole block is skipped when the layout has no
		// llTopBar, and each view goes through null-checking helpers.
		llTopBar = findViewById(R.id.llTopBar);
		if (llTopBar != null) {
	        appCompactEditTextSearch = (EditText)findViewById(R.id.appCompactEditTextSearch);
	        
	        grpEverythingInTopBarExceptSearch = findViewById(R.id.grpEverythingInTopBarExceptSearch);
	        grpShowOnlyOpen = findViewById(R.id.grpShowOnlyOpen);
            grpOnlyCurrentRegion = findViewById(R.id.grpListOnlyCurrentRegion);
	        grpLegendAndSorting = findViewById(R.id.grpLegendAndSorting);
	        grpListHeaders = findViewById(R.id.grpListHeaders);
	
	        tvShowOnlyOpen = (TextView) findViewById(R.id.tvShowOnlyOpen);
	        switchShowOnlyOpen = (Switch)findViewById(R.id.switchShowOnlyOpen);
            mSwitchListOnlyCurrentRegion = (Switch)findViewById(R.id.switchListOnlyCurrentRegion);
	
	        tvMiddleColumn = (TextView) findViewById(R.id.tvMiddleColumn);
	        
			llLegendDifficulty = findViewById(R.id.llLegendDifficulty);
			llLegendStatus = findViewById(R.id.llLegendStatus);
	        tvSortBy = (TextView) findViewById(R.id.tvSortBy);
	
	        llDialogSortBy = findViewById(R.id.llDialogSortBy);
	        // Tapping the sort dialog's background or its close icon hides the dialog again.
	        if (llDialogSortBy != null) {
		        appCompactImageViewClose = findViewById(R.id.appCompactImageViewClose);
			
				llSortByLengthOrDifficulty = findViewById(R.id.llSortByLengthOrDifficulty);
		        // close sort dialog
		        View.OnClickListener onClickListenerCloseDialog = new View.OnClickListener() {
		            @Override
		            public void onClick(View v) {
		                actionCloseSortByDialog(v);
		            }
		        };
		        llDialogSortBy.setOnClickListener(onClickListenerCloseDialog);
		        Utils.setOnClickListenerWithNullCheck(appCompactImageViewClose, onClickListenerCloseDialog);
	        }
	        
        	// The category decides which controls show: slopes get the difficulty legend and
        	// length/difficulty sorting, lifts the status legend, huts lose open-only, legend and
        	// headers, and any other category hides everything in the top bar but search.
        	if ("slopes".equals(category)){
    	        Utils.setTextWithNullCheck(tvShowOnlyOpen, CommonUtils.translateString("show_only_open_slopes"));
        		if (tvMiddleColumn != null) {
        			tvMiddleColumn.setText(CommonUtils.translateString("list_header_slopes"));
        			tvMiddleColumn.setVisibility(View.VISIBLE);
        		}
        		
		        Utils.setVisibilityWithNullCheck(llLegendDifficulty, View.VISIBLE);
		        Utils.setVisibilityWithNullCheck(llLegendStatus, View.GONE);
				Utils.setVisibilityWithNullCheck(llSortByLengthOrDifficulty, View.VISIBLE);
                Utils.setVisibilityWithNullCheck(grpOnlyCurrentRegion, View.GONE);
        	}
        	else if ("lifts".equals(category)) {
    	        Utils.setTextWithNullCheck(tvShowOnlyOpen, CommonUtils.translateString("show_only_open_lifts"));
                if (tvMiddleColumn != null) {
        			tvMiddleColumn.setText(CommonUtils.translateString("list_header_lifts"));
        			tvMiddleColumn.setVisibility(View.VISIBLE);	                	
                }
		        Utils.setVisibilityWithNullCheck(llLegendDifficulty, View.GONE);
		        Utils.setVisibilityWithNullCheck(llLegendStatus, View.VISIBLE);
    			Utils.setVisibilityWithNullCheck(llSortByLengthOrDifficulty, View.GONE);
                Utils.setVisibilityWithNullCheck(grpOnlyCurrentRegion, View.GONE);
        	}
        	else if ("huts".equals(category)) {
		        Utils.setVisibilityWithNullCheck(grpShowOnlyOpen, View.GONE);
		        Utils.setVisibilityWithNullCheck(grpLegendAndSorting, View.GONE);
		        Utils.setVisibilityWithNullCheck(grpListHeaders, View.GONE);
        	}
        	else {
        		// make all slope, lift and hut specific gui elements invisible
		        Utils.setVisibilityWithNullCheck(grpEverythingInTopBarExceptSearch, View.GONE);
		        Utils.setVisibilityWithNullCheck(grpListHeaders, View.GONE);
		        Utils.setVisibilityWithNullCheck(tvMiddleColumn, View.GONE);
        	}
	        
	        // Every edit of the search text rebuilds the filter and re-sorts at once.
	        if (appCompactEditTextSearch != null) {
	        	appCompactEditTextSearch.addTextChangedListener(new TextWatcher() {                   
	                public void afterTextChanged(Editable s) {
	                	updateFilterExpression();
	                }
	                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	                public void onTextChanged(CharSequence s, int start, int before, int count) {}
	        	});
	        }
	        
            // The open-only switch re-filters on click; its checked state is read inside
            // updateFilterExpression.
            View.OnClickListener onClickListenerSwitch = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					updateFilterExpression();
				}
            };
            
            Utils.setOnClickListenerWithNullCheck(switchShowOnlyOpen, onClickListenerSwitch);
            Utils.setOnClickListenerWithNullCheck(tvSortBy, new View.OnClickListener() {
        		@Override
        		public void onClick(View v) {
        			actionShowSortByDialog(v);        			
        		}
            });
	
		}
		
		// Overlay shown by actionShowOnItemClickDialog; tapping its background or close button
		// hides it.
		llDialogOnItemClick = findViewById(R.id.llDialogOnItemClick);
		if (llDialogOnItemClick != null) {
	        btnFlyTo = findViewById(R.id.btnFlyTo);
	        btnGetRoute = findViewById(R.id.btnGetRoute);
	        btnCloseDialog = findViewById(R.id.btnCloseDialog);
	        
	        // close information dialog
	        View.OnClickListener onClickListenerCloseDialog = new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                actionCloseOnItemClickDialog(v);
	            }
	        };
	        llDialogOnItemClick.setOnClickListener(onClickListenerCloseDialog);
	        Utils.setOnClickListenerWithNullCheck(btnCloseDialog, onClickListenerCloseDialog);
		}
        
        // Two tab mechanisms exist: a layout with vg_tab_buttons gets custom buttons built in
        // onResume; otherwise the FragmentTabHost is set up here and reports changes to
        // onTabChanged.
        vgTabButtons = (ViewGroup) findViewById(R.id.vg_tab_buttons);
        if (vgTabButtons == null) {
        	// without tab buttons the android.R.id.tabhost is used
	        tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
			tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
			tabHost.setOnTabChangedListener(this);
        }

        mHSVTabs = (HorizontalScrollView) findViewById(R.id.hsvTabs);

		// Add sort support.
        mVGButtonsSort = findViewById(R.id.vg_buttons_sort);

		// The sort buttons are looked up inside vg_buttons_sort, so the layout needs that group;
		// the spacer views may be absent and are null-checked later.
		mButtonSortByName = (Button)mVGButtonsSort.findViewById(R.id.button_sort_name);
		mButtonSortByDiff = (Button)mVGButtonsSort.findViewById(R.id.button_sort_difficulty);
		mButtonSortByDist = (Button)mVGButtonsSort.findViewById(R.id.button_sort_distance);
		mButtonSortByLength = (Button)mVGButtonsSort.findViewById(R.id.button_sort_length);
		mButtonSortByDuration = (Button)mVGButtonsSort.findViewById(R.id.button_sort_duration);
		
		mVSpaceBeforeSortByName = mVGButtonsSort.findViewById(R.id.vSpaceBeforeSortName);
		mVSpaceBeforeSortByDiff = mVGButtonsSort.findViewById(R.id.vSpaceBeforeSortDifficulty);
		mVSpaceBeforeSortByDist = mVGButtonsSort.findViewById(R.id.vSpaceBeforeSortDistance);
		mVSpaceBeforeSortByLength = mVGButtonsSort.findViewById(R.id.vSpaceBeforeSortLength);
		mVSpaceBeforeSortByDuration = mVGButtonsSort.findViewById(R.id.vSpaceBeforeSortDuration);

		// Pre-filled so sortShapes can set entries by index without growing the list.
		for (int i = 0; i < MAX_BUTTON_COUNT; i++) {
			mAvailability.add(false);
		}

		// This order fixes the indices used by mAvailability, mActionToButtonIndex and sortShapes;
		// the distance button is left out.
		mButtons.add(mButtonSortByName);
		mButtons.add(mButtonSortByDiff);
		mButtons.add(mButtonSortByLength);
		mButtons.add(mButtonSortByDuration);

		mVSpaceBeforeButtons.add(mVSpaceBeforeSortByName);
		mVSpaceBeforeButtons.add(mVSpaceBeforeSortByDiff);
		mVSpaceBeforeButtons.add(mVSpaceBeforeSortByLength);
		mVSpaceBeforeButtons.add(mVSpaceBeforeSortByDuration);

		mActionToButtonIndex.put(R.id.button_sort_name, 0);
		mActionToButtonIndex.put(R.id.button_sort_difficulty, 1);
		mActionToButtonIndex.put(R.id.button_sort_distance, -1);
		mActionToButtonIndex.put(R.id.button_sort_length, 2);
		mActionToButtonIndex.put(R.id.button_sort_duration, 3);
        
        // Gives every button its plain, unhighlighted label before any sort has run.
        updateSortButton(sortExpression.byName, true, false);
        updateSortButton(sortExpression.byDifficulty, true, false);
        updateSortButton(sortExpression.byDistance, true, false);
        updateSortButton(sortExpression.byLength, true, false);
        updateSortButton(sortExpression.byDuration, true, false);
        updateSortButton(mLastSortExpression, !mSortAscending, true);
    }
	
	@Override
	protected void onStart() {
		super.onStart();

	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	
	@Override
	protected void onResume() {
		// Remember the previous category and classes.
		String lastCategory = mCategory;
		// Previous values let onResume skip rebuilding the tabs when it runs again for the same
		// category.
		StringArray lastClasses = mClasses;
		
		Intent intent = getIntent();        
		// Reads SHAPE_CATEGORY here, while initialize used CURRENT_CATEGORY only to seed the app
		// filter.
		mCategory = intent.getStringExtra("SHAPE_CATEGORY");
        mDefaultSortExpression = sortExpression.byName;
		
		// ACTIVE_CLASS is written back by handleTabClick and onTabChanged, so a resumed activity
		// reopens the last chosen tab; an empty value falls back to the static currentTab.
		String activeClass = getIntent().getExtras().getString("ACTIVE_CLASS", "");
		singleTab = getIntent().getBooleanExtra("SINGLE_TAB", false);
		if (activeClass.isEmpty()) {
			activeClass = currentTab;
		}
		
		// SHAPE_ORDER must match an enum constant name such as byName; a missing or unknown value
		// throws and leaves byName in place.
		try {
			mDefaultSortExpression = sortExpression.valueOf(getIntent().getStringExtra("SHAPE_ORDER"));
		}
		catch (Exception e) {
			// ignore error, leave default in that case
			// NOTE: catches null pointers from sortExpression.valueOf(intent.getStringExtra(...))
		}
		
		// Tabs are rebuilt only when the category or classes differ; otherwise the existing tabs
		// and fragment stay as they are.
		if (!mCategory.equals(lastCategory) || !Utils.equals(mClasses, lastClasses)) {
	        mClasses = mShapeDB.listClassesInCategory(mCategory);
	        
			// Add support for category with only 1 Realtabwidget
		    int tabCount = 0;
		    int activeTabIndex = 1;
			// Tab-host path: a DUMMY tab always takes index 0, so real tabs start at 1 and
			// activeTabIndex counts from 1.
			if (vgTabButtons == null) {
				mTabList.clear();
				tabHost.clearAllTabs();
				tabHost.addTab(tabHost.newTabSpec("DUMMY")
					.setIndicator(Utils.createClassTabView(this, "DUMMY")), RMResultList.class, null);
	
				// SINGLE_TAB mode shows one tab for the whole category instead of one per class.
				if (singleTab) {
			        tabHost.addTab(tabHost.newTabSpec("SINGLE_TAB")
								.setIndicator(Utils.createClassTabView(this, "SINGLE_TAB")), RMResultList.class, null);
			        tabCount = 1;
			        activeTabIndex = 1;
				}
				else {
			        tabCount = 0;
			        activeTabIndex = 1;
					// Only classes with at least one shape get a tab. Example: classes A (3
					// shapes), B (0) and C (5) with active class C give tabs DUMMY, A, C, tabCount
					// 2 and activeTabIndex 2.
					for (int i=0; i<mClasses.size(); i++) {
						String className = mClasses.get(i);
						// check if class has shapes to display
						ShapeIDArray shapeIds = mShapeDB.filterShapes(mShapeDB.filterByClassNameEquals(className));
						if (shapeIds.size() > 0) {
				        	tabCount++;
							tabHost.addTab(tabHost.newTabSpec(className)
										.setIndicator(Utils.createClassTabView(this, className)), RMResultList.class, null);
							mTabList.add(className);
							if (className.equals(activeClass)) {
								activeTabIndex = tabCount;
							}
						}
					}
				}
				
				// The tab strip is hidden unless there are at least two real tabs to choose from.
				if (tabCount < 2) {
					findViewById(android.R.id.tabs).setVisibility(View.GONE);
				}
				else {
					findViewById(android.R.id.tabs).setVisibility(View.VISIBLE);
				}

				if (tabCount > 0) {
			        // Switching to 0 first makes the next switch a real change, so onTabChanged
			        // runs even when the target index was already current.
			        tabHost.setCurrentTab(0); // force fragment to switch to 0
			        tabHost.setCurrentTab(activeTabIndex); // force fragment to switch to activeTabIndex
			        if (mHSVTabs != null) {
		                // Use a ViewTreeObserver to wait until the tabWidget size is calculated.
		                mHSVLayoutListener.tabCount = tabCount;
		                // The listener expects a 0-based index among real tabs, hence minus one
		                // for the DUMMY tab.
		                mHSVLayoutListener.selectedIndex = activeTabIndex - 1;
			        	tabHost.getTabWidget().getViewTreeObserver().addOnGlobalLayoutListener(mHSVLayoutListener);
			        }
		        }
			}
			else {
				// Button path: equal-weight fillers on both sides center the class buttons in the
				// row.
				vgTabButtons.removeAllViews();
		        // left filler
				LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(0, 0);
				lParams.weight = 1;
				View fillSpace = new View(this);
				fillSpace.setLayoutParams(lParams);
				vgTabButtons.addView(fillSpace);
	
				// SINGLE_TAB shows one button for all classes; handleTabClick then filters by
				// every class in the category.
				if (singleTab) {
					View classButton = Utils.createClassTabView(this, "SINGLE_TAB", "", R.layout.tabwidget_tab_track_details);
					classButton.setTag("SINGLE_TAB");
					classButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							handleTabClick((String)v.getTag());
						}
					});

					vgTabButtons.addView(classButton);
					// Counts as a tab so the check below does not finish the activity.
					currentTab = "SINGLE_TAB";
					tabCount++;
				}
				else {
					// currentTab takes the first class with shapes and is replaced by the
					// requested active class when that one is met.
					currentTab = "";
					for (int i=0; i<mClasses.size(); i++) {
						String className = mClasses.get(i);
						// check if class has shapes to display
						ShapeIDArray shapeIds = mShapeDB.filterShapes(mShapeDB.filterByClassNameEquals(className));
						if (shapeIds.size() > 0) {
							View classButton = Utils.createClassTabView(this, className, mShapeDB.translateClassName(className), R.layout.tabwidget_tab_track_details);
							classButton.setTag(className); 
							classButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									handleTabClick((String)v.getTag());
								}
							});
	
							vgTabButtons.addView(classButton);
							if (className.equals(activeClass) || currentTab.isEmpty()) {
								currentTab = className;
							}
							tabCount++;
						}
					}
				}
				
				// Selecting the tab here creates the list fragment and runs the first filter and
				// sort.
				handleTabClick(currentTab);
				vgTabButtons.setVisibility(View.VISIBLE);
				// Add a settings button.
				if (Config.SHOW_SETTINGS_IN_RESULTLISTS) {
					// The settings button carries an Integer tag, unlike the String tags of class
					// buttons, which lets handleMenuItemClick and handleTabClick tell them apart.
					mVButtonSettings = Utils.createClassTabView(this, "settings", CommonUtils.translateString("Modify"), R.layout.tabwidget_tab_track_details);
					mVButtonSettings.setTag(R.id.settings); 
					mVButtonSettings.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							handleMenuItemClick((Integer)v.getTag());
						}
					});
	
					vgTabButtons.addView(mVButtonSettings);
				}
				else {
					// Without a settings button, a row with fewer than two class buttons is
					// hidden.
					if (tabCount < 2) {
						vgTabButtons.setVisibility(View.GONE);
					}
				}
				
		        // right filler
				fillSpace = new View(this);
				// The same layout params object serves both fillers.
				fillSpace.setLayoutParams(lParams);
				vgTabButtons.addView(fillSpace);
				
				findViewById(android.R.id.tabs).setVisibility(View.GONE);
			}
			
			// With no class holding shapes the activity finishes and a message naming the
			// translated category is posted to the main thread.
			if (tabCount <= 0) {
				finish();
				CommonUtils.runOnMainThread(new Runnable() {
					
					@Override
					public void run() {
						CommonUtils.presentMessage(String.format(CommonUtils.translateString("NoShapesFoundInCategory"), mShapeDB.translateSearchCategoryName(mCategory)), false);						
					}
				});
			}
		}
        
        // Runs on every resume, even when the tabs were kept; it returns early when the rebuilt
        // filter is the same object as the last one.
        updateFilterExpression();
        
		super.onResume();
		adjustActionBar();
	}

	/**
	 * Toggles the selection of the button whose Integer tag matches and clears the other
	 * Integer-tagged ones; String-tagged class buttons are left alone. Only R.id.settings opens a
	 * dialog.
	 */
	private void handleMenuItemClick(int tag) {
		if (vgTabButtons != null) {
	        for (int i=0; i < vgTabButtons.getChildCount(); i++) {
	        	View tabButton = vgTabButtons.getChildAt(i);
	        	Object objectTag = tabButton.getTag();
	        	if (objectTag instanceof Integer) {
		        	if ((Integer)objectTag == tag) {
		        		tabButton.setSelected(!tabButton.isSelected());
		        	}
		        	else {
		        		tabButton.setSelected(false);
		        	}
	        	}
	        }
		}
		
		if (tag == R.id.settings) {
			showSettingsDialog();
		}
	}
	
	/**
	 * Offers five sort choices and maps the chosen index to the matching sortBy method. Cancel,
	 * and on API level 17 and above any dismiss, clears the settings button's selected state.
	 */
	private void showSettingsDialog() {
		Builder builder =
				new Builder(RMResultListHost.this);
		
		CharSequence[] items = new CharSequence[5];
		items[0] = CommonUtils.translateString("sort_alphabetic");
		items[1] = CommonUtils.translateString("sort_duration");
		items[2] = CommonUtils.translateString("sort_altitude");
		items[3] = CommonUtils.translateString("sort_length");
		items[4] = CommonUtils.translateString("sort_by_difficulty");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				if (i == 0) {
					//sort by alphabet
					sortByName(null);
				}
				else if (i == 1) {
					sortByDuration(null);
				}
				else if (i == 2) {
					sortByAscent(null);
				}
				else if (i == 3) {
					sortByLength(null);
				}
				else if (i == 4) {
					sortByDifficulty(null);
				}
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				if (mVButtonSettings != null) {
					mVButtonSettings.setSelected(false);
				}
			}
		});
		builder.setPositiveButton(CommonUtils.translateString("okLabel"), null);
		
		final AlertDialog alertDialog = builder.create();
		if (ScarpedApp.AndroidAPILevel() >= 17) {
			alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {						
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (mVButtonSettings != null) {
						mVButtonSettings.setSelected(false);
					}
				}
			});
		}
		alertDialog.show();
	}

	/**
	 * Selects a class in the button-row layout: installs the list fragment on first use, stores
	 * the class filter, re-sorts, updates button highlights and the action bar.
	 */
	private void handleTabClick(String tag) {
		currentTab = tag;
		// The fragment is created once and reused for every tab; afterwards only its shape class
		// changes. The back stack is emptied before it replaces the container content.
		if (fragment == null) {
			fragment = new RMResultList();
			FragmentManager fm = getSupportFragmentManager();            
		    
			// pop all elements of the BackStack
			while (fm.popBackStackImmediate()) {
		    }
		    // create a new transaction
		    FragmentTransaction transaction = fm.beginTransaction();
		    transaction.replace(R.id.realtabcontent, fragment);
		    transaction.commit();
		}
				
		// set shape class in new fragment
		fragment.setShapeClass(currentTab);
		// Written into the intent so onResume restores this tab.
		getIntent().putExtra("ACTIVE_CLASS", tag);
		// With one tab or at most one class the filter covers every class in the category;
		// otherwise only the tapped class.
		if (singleTab || mClasses.size() <= 1) {
            FilterExpression filterExpression = mShapeDB.filterByClassNameIn(mShapeDB.listClassesInCategory(mCategory));
            ScarpedApp.getInstance().setFilterExpression(filterExpression);
            // Stored so sortByExpression sees no filter change and does not invert the direction.
            mLastFilterExpression = ScarpedApp.getInstance().getFilterExpression();
		}
		else {
            ScarpedApp.getInstance().setFilterExpression(mShapeDB.filterByClassNameEquals(tag));
            mLastFilterExpression = ScarpedApp.getInstance().getFilterExpression();
		}
		
        // Together with the stored filter this makes a tab change sort ascending: the same
        // expression keeps true, and a different one resets to true.
        mSortAscending = true;
        if (mLastSortExpression == sortExpression.None) {
            sortByExpression(mDefaultSortExpression);
        }
        else {
        	sortByExpression(mLastSortExpression);
        }
        
        // mTabList is only filled on the tab-host path, so in button mode the scroll listener
        // keeps its values.
        int tabIndex = mTabList.indexOf(currentTab);
        if (tabIndex >= 0) {
        	mHSVLayoutListener.tabCount = mTabList.size();
        	mHSVLayoutListener.selectedIndex = tabIndex;
        }
        
        // handle button background
        if (vgTabButtons != null) {
	        for (int i=0; i < vgTabButtons.getChildCount(); i++) {
	        	View tabButton = vgTabButtons.getChildAt(i);
	        	Object objectTag = tabButton.getTag();
	        	// Only String-tagged class buttons are toggled; the Integer-tagged settings button
	        	// keeps its state.
	        	if (objectTag instanceof String) {
		        	boolean selected = ((String)objectTag).equals(tag);
	        		tabButton.setSelected(selected);
	        	}
	        }
        }
        
        adjustActionBar();
	}

	/**
	 * Sets subtitle to the category name for single-tab or single-class lists and to the current
	 * class name otherwise, before the base method runs.
	 */
	@Override
	protected void adjustActionBar() {
		if (singleTab || mClasses.size() <= 1) {
			subtitle = mShapeDB.translateSearchCategoryName(mCategory);
		}
		else {
			subtitle = mShapeDB.translateClassName(currentTab);
		}
		
		// With Config.SKIAMADE and a slopes, lifts or huts list, the current region name is
		// prefixed; for slopes and lifts a last-update line is built from the database's
		// open-status date.
		if (Config.SKIAMADE &&
			(mCategory.equals("slopes") ||
			 mCategory.equals("lifts") ||
			 mCategory.equals("huts")) ) {
			if (Utils.isCurrentRegionValid()) {
				subtitle = Utils.getCurrentRegionDisplayName() + " " + subtitle;
			}
			if (mCategory.equals("slopes") ||
				mCategory.equals("lifts")) {
				Date date = mShapeDB.getOpenStatusDate();
				if (date != null) {
		            if (date.getTime() > 100) {
		    			subsubtitle = String.format(CommonUtils.translateString("last_update_format"), SkiAmadeUtils.getFormatedDateTime(date));
		            }
				}
			}
		}

		super.adjustActionBar();
	}	
	
    @Override
    protected void onPostResume() {
        super.onPostResume();

        ScarpedApp.showDisclaimerIfNotAlreadyShown(this);
    }
	
	@Override
	protected void onPause() {
		super.onPause();
        // The layout listener is only registered on the tab-host path;
        // removeOnGlobalLayoutListener exists from API level 16.
        if (ScarpedApp.AndroidAPILevel() >= 16 && tabHost != null) {
            tabHost.getTabWidget().getViewTreeObserver().removeOnGlobalLayoutListener(mHSVLayoutListener);
        }
	}
	
    /**
     * Applies one sort to the current app filter and manages the toggle. With an unchanged filter,
     * a first tap on name sorts ascending and leaves mSortAscending false; the next tap sorts
     * descending and leaves it true. A changed filter inverts the flag first, undoing the last
     * flip so the shown direction is kept; a different expression always restarts ascending. None
     * returns without doing anything.
     */
    private void sortByExpression(sortExpression expression) {
    	if (expression == sortExpression.None) {
    		return;
    	}
    	
    	if (mLastFilterExpression != scarpedApp.getFilterExpression()) {
    		// invert the sort order
    		mSortAscending = !mSortAscending;
    	}
    	
    	if (mLastSortExpression != expression) {
    		// clear ascending state
    		mSortAscending = true;
    	}
        
    	// Each branch asks the database for an OrderExpression in the current direction and
    	// applies it through sortShapes.
    	if (expression == sortExpression.byName) {
    		sortShapes(mShapeDB.orderByName(mSortAscending));
        }
        else if (expression == sortExpression.byOrder) {
        	sortShapes(mShapeDB.orderByOrderAttribute(mSortAscending));
        }
        else if (expression == sortExpression.byDifficulty) {
    		sortShapes(mShapeDB.orderByDifficulty(mSortAscending));
        }
        else if (expression == sortExpression.byLength) {
        	sortShapes(mShapeDB.orderByLength(mSortAscending));
        }
        else if (expression == sortExpression.byDuration) {
    		sortShapes(mShapeDB.orderByDuration(mSortAscending));
        }
        else if (expression == sortExpression.byDistance) {
        	// Distance needs a user position; without one no query runs, though the distance
        	// button is still marked active below.
        	Location currentLocation = ScarpedApp.getInstance().getUserPosition();
        	if (currentLocation != null) {
        		GeodCoordDouble referencePoint = new GeodCoordDouble(currentLocation.getLatitude(), currentLocation.getLongitude());
				double altitude = currentLocation.getAltitude();
        		sortShapes(mShapeDB.orderByDistance(referencePoint, altitude, mSortAscending));
        	}
        }
        else if (expression == sortExpression.byAscent) {
    		sortShapes(mShapeDB.orderByAscent(mSortAscending));
        }
        
    	// highlight sort button
        updateSortButton(mLastSortExpression, true, false);
        mLastSortExpression = expression;
    	updateSortButton(mLastSortExpression, !mSortAscending, true);

        // Remembered so the next call can tell whether the filter changed in between.
        mLastFilterExpression = scarpedApp.getFilterExpression();
        
        // show up sort switch on next click
    	mSortAscending = !mSortAscending;

    	// and remove the sort dialog
    	actionCloseSortByDialog(null);
    }
    
    /**
     * The sortBy methods take a View so layouts can wire them as click handlers; those for name,
     * difficulty, distance and length also relabel the sort dropdown text.
     */
    public void sortByName(View v){
		// change the TextView of the spinner to the chosen algorithm
		Utils.setTextWithNullCheck(tvSortBy, CommonUtils.translateString("sort_by_name"));
        sortByExpression(sortExpression.byName);
     }
     
    public void sortByDifficulty(View v){
		// change the TextView of the spinner to the chosen algorithm
		Utils.setTextWithNullCheck(tvSortBy, CommonUtils.translateString("sort_by_difficulty"));
        sortByExpression(sortExpression.byDifficulty);
    }
    
    public void sortByDistance(View v){
		// change the TextView of the spinner to the chosen algorithm
		Utils.setTextWithNullCheck(tvSortBy, CommonUtils.translateString("sort_by_distance"));
        sortByExpression(sortExpression.byDistance);
    }
    
    public void sortByLength(View v){
		// change the TextView of the spinner to the chosen algorithm
		Utils.setTextWithNullCheck(tvSortBy, CommonUtils.translateString("sort_by_length"));
        sortByExpression(sortExpression.byLength);
    }
    
    public void sortByDuration(View v){
        sortByExpression(sortExpression.byDuration);
    }
    
    public void sortByOrder(View v){
    	sortByExpression(sortExpression.byOrder);
    }
    
    public void sortByAscent(View v) {
    	sortByExpression(sortExpression.byAscent);
    }
    
    /**
     * Localized label for a sort button; empty for expressions that have no button (None, byOrder,
     * byAscent).
     */
    private String getSortButtonMainText(sortExpression expression) {
    	String mainText = "";
    	if (expression == sortExpression.byName) {
    		mainText = CommonUtils.translateString("sort_by_name");
        }
        else if (expression == sortExpression.byDifficulty) {
    		mainText = CommonUtils.translateString("sort_by_difficulty");
        }
        else if (expression == sortExpression.byDistance) {
    		mainText = CommonUtils.translateString("sort_by_distance");
        }
        else if (expression == sortExpression.byLength) {
        	mainText = CommonUtils.translateString("sort_by_length");
        }
        else if (expression == sortExpression.byDuration) {
        	mainText = CommonUtils.translateString("sort_by_duration");
        }

    	return mainText;
    }
    
    /**
     * Expressions without a button are ignored.
     */
    private void setSortButtonText(sortExpression expression, SpannableStringBuilder buttonText) {
    	if (expression == sortExpression.byName) {
    		mButtonSortByName.setText(buttonText, TextView.BufferType.SPANNABLE);
        }
        else if (expression == sortExpression.byDifficulty) {
    		mButtonSortByDiff.setText(buttonText, TextView.BufferType.SPANNABLE);
        }
        else if (expression == sortExpression.byDistance) {
    		mButtonSortByDist.setText(buttonText, TextView.BufferType.SPANNABLE);
        }
        else if (expression == sortExpression.byLength) {
        	mButtonSortByLength.setText(buttonText, TextView.BufferType.SPANNABLE);
        }
        else if (expression == sortExpression.byDuration) {
        	mButtonSortByDuration.setText(buttonText, TextView.BufferType.SPANNABLE);
        }
    }
    
    /**
     * Bold, highlighted text marks the active sort; inactive buttons show just the plain label.
     */
    private void updateSortButton(sortExpression expression, boolean ascending, boolean active) {
    	String mainText = getSortButtonMainText(expression);
        
        String buttonText = "";
        if (ascending) {
    		buttonText = CommonUtils.translateString("sort_ascending");
        }
        else {
    		buttonText = CommonUtils.translateString("sort_descending");
        }
        
    	SpannableStringBuilder buttonTextSpannable = new SpannableStringBuilder(mainText);
    	if (active) {
    		buttonTextSpannable.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, buttonTextSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			buttonTextSpannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.highlighted_text)), 0, buttonTextSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    	}

    	setSortButtonText(expression, buttonTextSpannable);
    }

	/**
	 * Constant names are matched against the SHAPE_ORDER intent extra, so renaming them changes
	 * which extras are accepted.
	 */
	private enum sortExpression {
		None,
		byName,
		byDifficulty,
		byDistance,
		byDuration,
		byLength,
		byOrder,
		byAscent,
	}
	    
    /** filters and sorts the shapes and updates the sort buttons */
    private void sortShapes(OrderExpression orderExpression) {
    	// Queries with the filter currently stored in the app, so callers must store the filter
    	// before sorting.
    	FilterExpression filterExpression = ScarpedApp.getInstance().getFilterExpression();
	    mResIds = mShapeDB.filterShapes(filterExpression, orderExpression, 0);
	    // The list may not exist yet or may have been collected; a list registering later picks up
	    // mResIds in setResultList.
	    RMResultList resultList = mResultList.get();
	    if (resultList != null) {
	    	resultList.onSorted(mResIds);
	    }
	    
	    // Sorting is offered only for more than one result; otherwise the menu item and all sort
	    // buttons and spacers are hidden.
	    boolean enableSortButton = mResIds.size() > 1;
	    if (mMenuItemSort != null) {
	    	mMenuItemSort.setVisible(enableSortButton);
	    }

        // The inline button group stays hidden; the buttons still hold the labels and click
        // handlers the dropdown popup relies on.
        mVGButtonsSort.setVisibility(View.GONE);
	    if (!enableSortButton) {
	    	for(Button b : mButtons) {
	    		b.setVisibility(View.GONE);
	    	}
	
			for (View v : mVSpaceBeforeButtons) {
				if (v != null) {
					v.setVisibility(View.GONE);
				}
			}

	    	return;
	    }
	    
	    // Initialize button availability.
		for (int i = 0; i < mAvailability.size(); i++) {
			mAvailability.set(i, false);
		}
		
		// Check which sort method should be one (difficulty, length and/or duration).
		ShapeObject object = mShapeDB.getShapeObject(mResIds.get(0));
		int buttonCount = 0;
		if (getResources().getBoolean(R.bool.sort_tours_by_name)) {
			buttonCount++;
			mAvailability.set(0, true);
		}
		
		if (!object.getAttributeValue("difficulty").isEmpty() &&
			getResources().getBoolean(R.bool.sort_tours_by_difficulty)) {
			buttonCount++;
			mAvailability.set(1, true);
		}

		if (!object.getAttributeValue("length").isEmpty() &&
			getResources().getBoolean(R.bool.sort_tours_by_length)) {
			buttonCount++;
			mAvailability.set(2, true);
		}
		
		if (!object.getAttributeValue("duration").isEmpty() &&
			getResources().getBoolean(R.bool.sort_tours_by_duration)) {
			buttonCount++;
			mAvailability.set(3, true);
		}
		
        // A button shows only when it is available and at least two are available; the spacer
        // before the first shown button is hidden. Example: with name and length available, name
        // shows without spacer and length with one.
        boolean firstVisible = true; 
		// Hide all buttons that shouldn't be visible.
		for (int i = 0; i < mButtons.size(); i++) {
		    Button b = mButtons.get(i);
			// Spaces before button
		    View v = mVSpaceBeforeButtons.get(i);
			if (mAvailability.get(i) && buttonCount > 1) {
				b.setVisibility(View.VISIBLE);
				// Hide space before first button
				if (v != null) {
					v.setVisibility(firstVisible ? View.GONE : View.VISIBLE);
					firstVisible = false;
				}
			} else {
				b.setVisibility(View.GONE);
				if (v != null) {
					v.setVisibility(View.GONE);
				}
			}
		}
	}
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
	    // The inline sort button group is hidden whenever the options menu is built.
	    mVGButtonsSort.setVisibility(View.GONE);
		return result;
	}

	/**
	 * Tab-host counterpart of handleTabClick: stores the class filter, sorts ascending with the
	 * last or default expression and updates the scroll target; the FragmentTabHost creates the
	 * list fragment itself.
	 */
	@Override
	public void onTabChanged(String tabId) {
		currentTab = tabId;
		getIntent().putExtra("ACTIVE_CLASS", tabId);
		if (singleTab || mClasses.size() <= 1) {
	        FilterExpression filterExpression = mShapeDB.filterByClassNameIn(mShapeDB.listClassesInCategory(mCategory));
	        ScarpedApp.getInstance().setFilterExpression(filterExpression);
            mLastFilterExpression = ScarpedApp.getInstance().getFilterExpression();
		}
		else {
            ScarpedApp.getInstance().setFilterExpression(mShapeDB.filterByClassNameEquals(tabId));
            mLastFilterExpression = ScarpedApp.getInstance().getFilterExpression();
		}


        mSortAscending = true;
        if (mLastSortExpression == sortExpression.None) {
            sortByExpression(mDefaultSortExpression);
        }
        else {
        	sortByExpression(mLastSortExpression);
        }

        int tabIndex = mTabList.indexOf(currentTab);
        if (tabIndex >= 0) {
        	mHSVLayoutListener.tabCount = mTabList.size();
        	mHSVLayoutListener.selectedIndex = tabIndex;
        }
	}
	
	/**
	 * Gives a registering list the category, class and latest ids at once, so it shows results
	 * without waiting for the next sort.
	 */
	public void setResultList(RMResultList list){
		if (list != null) {
			list.setCategory(mCategory);
			list.setShapeClass(currentTab);
			list.onSorted(mResIds);
		}
		// use weak reference to not keep the result list from garbage collection
		mResultList = new WeakReference<>(list);
	}
	
	// opens the text of the view in a browser if it is a link
	public void actionTextView(View view) {
		TextView textView = (TextView)view;
		String text = textView.getText().toString();
		// Only text starting with http is treated as a link and handed to an app that can view the
		// URI.
		if(text.startsWith("http")) {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(text));
			startActivity(i);
		}
	}
	
	/**
	 * For the sort dropdown, builds a popup with one entry per available sort button, labeled with
	 * that button's current text, and forwards a choice to the button's click handler; every item
	 * is also passed to the base class.
	 */
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		if (item.getItemId() == R.id.sort_dropdown) {
			View v = findViewById(R.id.sort_dropdown);
			PopupMenu popup = new PopupMenu(this, v);
			for (int i = 0; i < mAvailability.size(); i++) {
				if (mAvailability.get(i)) {
					int id = 0;
					// Reverse lookup from button index to view id; distance never matches because
					// its index is -1.
					for (Map.Entry<Integer,Integer> entry : mActionToButtonIndex.entrySet()) {
					    if (entry.getValue().equals(i)) {
					    	id = entry.getKey();
					    }
					}
					if (id != 0) {
						popup.getMenu().add(0, id, 0, mButtons.get(i).getText());
					}
				}
			}

			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					// Ids missing from the map or mapped to -1 return false, leaving the click
					// unhandled.
					Integer buttonIndex = mActionToButtonIndex.get(item.getItemId());
					if (buttonIndex != null && buttonIndex >= 0) {
						Button button = mButtons.get(buttonIndex);
						return button.callOnClick();
					}
					return false;
				}
			});
			popup.show();
		}
		
		return super.onMenuItemClick(item);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action-bar dropdown item takes the same popup path.
		if (item.getItemId() == R.id.sort_dropdown) {
			return onMenuItemClick(item);
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
		super.onSaveInstanceState(outState, outPersistentState);
		// Saves the class so onRestoreInstanceState can reselect it.
		outState.putString("CURRENT_TAB_STATE", currentTab);
    }

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
		super.onRestoreInstanceState(savedInstanceState, persistentState);
		// Replays the saved class as a tab change, which re-filters and re-sorts.
		onTabChanged(savedInstanceState.getString("CURRENT_TAB_STATE", ""));
	}

	public void actionCloseOnItemClickDialog(View v) {
        Utils.setVisibilityWithNullCheck(llDialogOnItemClick, View.GONE);
	}
	
	/**
	 * Shows the item overlay and binds fly-to to this object; the tap does nothing once the result
	 * list has been collected.
	 */
	public void actionShowOnItemClickDialog(final RMBaseObject obj) {
        Utils.setVisibilityWithNullCheck(llDialogOnItemClick, View.VISIBLE);
        Utils.setOnClickListenerWithNullCheck(btnFlyTo, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mResultList.get() != null) {
					mResultList.get().flyToObject(obj);
				}
			}
		});
	}
	
	public void actionShowSortByDialog(View v) {
        Utils.setVisibilityWithNullCheck(llDialogSortBy, View.VISIBLE);
	}
	
	public void actionCloseSortByDialog(View v) {
        Utils.setVisibilityWithNullCheck(llDialogSortBy, View.GONE);
	}
	
    /**
     * Public overload so layouts can call it as a click handler.
     */
    public void updateFilterExpression(View v) {
    	updateFilterExpression();
    }
    
    /**
     * Rebuilds the filter from scratch: the category base, ANDed with the current class when
     * several tabs exist, open status 1 when the switch is on, free text when the search is
     * non-empty, and the region for SKIAMADE slopes and lifts, or huts with the region switch on.
     * It then stores it in the app and re-sorts.
     */
    private void updateFilterExpression() {
    	if (mCategory == null) {
    		return;
    	}
    	
        FilterExpression filter = Utils.createFilterExpressionForCategory(mCategory);
        if (!singleTab && mClasses.size() > 1 && !currentTab.isEmpty()) {
        	filter = filter.FilterAnd(mShapeDB.filterByClassNameEquals(currentTab));
        }
        
        if ((switchShowOnlyOpen != null) && switchShowOnlyOpen.isChecked()) {
        	FilterExpression additionalOpenFilter = mShapeDB.filterByOpenStatus((short)1);
            filter = filter.FilterAnd(additionalOpenFilter);
        }
        
        if (appCompactEditTextSearch != null && !appCompactEditTextSearch.getText().toString().isEmpty()) {
        	FilterExpression additionalTextFilter = mShapeDB.filterByFreeformText(appCompactEditTextSearch.getText().toString());
        	filter = filter.FilterAnd(additionalTextFilter);
        }

		if (Config.SKIAMADE && Utils.isCurrentRegionValid() &&
            (mCategory.equals("slopes") ||
			 mCategory.equals("lifts") ||
			 (mCategory.equals("huts") && mSwitchListOnlyCurrentRegion.isChecked()) )) {
        	FilterExpression additionalRegionFilter = Utils.createFilterByRegionExpression();
        	filter = filter.FilterAnd(additionalRegionFilter);
        }
		
		// Reference comparison: only the very same object as the last filter counts as unchanged.
		if (filter == null || filter == mLastFilterExpression) {
			return;
		}
    	
		// Falls back to the default only when no last expression is set; a None value makes
		// sortByExpression return early, so no sort happens before the first one.
		sortExpression currentSortExpression = mLastSortExpression != null ? mLastSortExpression : mDefaultSortExpression;

        ScarpedApp.getInstance().setFilterExpression(filter);
        sortByExpression(currentSortExpression);
        
        mLastFilterExpression = filter;
	}

}
