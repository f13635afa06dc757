/*
 * Lists the tour suggestions for one shape category, filtered by a filter expression kept in the
 * ScarpedApp singleton and ordered by the user's chosen sort. The database is queried with that
 * filter plus an order expression, and the resulting shape IDs go to the RMToursList fragment that
 * registers itself through setResultList. Sort buttons call the sortBy methods, which share one
 * direction flag so that tapping the same sort again reverses it. Activity checkboxes rebuild the
 * shared filter from the checked classes and re-run the last sort. Three drawer tabs open tooltip
 * fragments for import, activity filters and list settings.
 */
package de.jalmetix.main;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import de.jalmetix.package_placeholder.R;
import de.jalmetix.scarpedAPI.FilterExpression;
import de.jalmetix.scarpedAPI.GeodCoordDouble;
import de.jalmetix.scarpedAPI.OrderExpression;
import de.jalmetix.scarpedAPI.ShapeDatabaseAPI;
import de.jalmetix.scarpedAPI.ShapeIDArray;
import de.jalmetix.scarpedAPI.StringArray;
import de.jalmetix.utils.ScarpedApp;
import de.jalmetix.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.Arrays;

public class RMTourSuggestions extends RMActivityWithTabLayout {

    /**
     * Not read anywhere in this class.
     */
    private final String TAG = "RMTourSuggestions";
    private StringArray mAvailableActivities;
    private String mCategory;
    private ShapeIDArray mResIds = new ShapeIDArray();
    private ShapeDatabaseAPI mShapeDB;
    private FragmentTabHost tabHost;
    /**
     * After each sort this holds the opposite of the direction just used, so a repeated tap on the
     * same sort reverses the order.
     */
    private boolean mSortAscending = false;
    private sortExpression mLastSortExpression = sortExpression.None;
    private sortExpression mDefaultSortExpression = sortExpression.byName;
    /**
     * A weak reference, so the activity does not keep the list fragment from being
     * garbage-collected.
     */
    private WeakReference<RMToursList> mResultList = new WeakReference<>(null);
    /**
     * Compared by reference with the app's current filter, so any newly built filter object counts
     * as a change.
     */
    private FilterExpression mLastFilterExpression = null;
    /**
     * One flag per class in the category, all true at start, indexed by checkbox row position.
     */
    private boolean[] mIsActivityChecked;
    private StringArray mAllActivities;
    /**
     * Static, so the value is shared by every instance of this activity and passed to each
     * registered list as its shape class.
     */
    private static String currentTab = "";

    private enum sortExpression {
        None, byName, byDifficulty, byDistance, byDuration, byLength, byOrder, byAscent;
    }

    @Override
    public void initialize(Bundle savedInstanceState) {
        super.initialize(savedInstanceState);
        setContentView(R.layout.rm_tour_suggestions);
        mShapeDB = ScarpedApp.getInstance().getScarpedApp().getShapeDatabaseAPI();
        mCategory = getIntent().getStringExtra("SHAPE_CATEGORY");
        mDefaultSortExpression = sortExpression.byName;

        // The app filter is only seeded when none exists yet, so a filter left from earlier use is
        // kept.
        FilterExpression currentFilter = ScarpedApp.getInstance().getFilterExpression();
        if (currentFilter == null) {
            String currentClass = getIntent().getStringExtra("CURRENT_CATEGORY");
            StringArray classNames = mShapeDB.listClassesInCategory(currentClass);
            FilterExpression initialFilter = null;
            // OR-chains one class-name filter per class in the category; with no classes the
            // filter stays null and the activity finishes below.
            for (int i = 0; i < classNames.size(); i++) {
                if (i == 0) {
                    initialFilter = mShapeDB.filterByClassNameEquals(classNames.get(i));
                    continue;
                }
                initialFilter = initialFilter.FilterOr(mShapeDB.filterByClassNameEquals(classNames.get(i)));
            }
            ScarpedApp.getInstance().setFilterExpression(initialFilter);
        }

        tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
        tabHost.clearAllTabs();
        // A single "tour" tab hosts RMToursList, and the tab strip is hidden, so the host only
        // serves as the list's container.
        FragmentTabHost.TabSpec tab = tabHost.newTabSpec("tour").setIndicator(Utils.createClassTabView(this, "tour"));
        tabHost.addTab(tab, RMToursList.class, null);
        tabHost.setCurrentTab(0);
        findViewById(android.R.id.tabs).setVisibility(View.GONE);

        final ScarpedApp application = ScarpedApp.getInstance();
        FilterExpression filterExpression = application.getFilterExpression();

        if (filterExpression == null) {
            finish();
            mResIds = new ShapeIDArray();
        } else {
            mResIds = new ShapeIDArray();
            // Builds the first result set sorted by name; a list fragment that registers later
            // gets these IDs through setResultList.
            sortByExpression(mDefaultSortExpression);

        }

            /*
            	Setting up the tablayout with the three tabs (drawers)
             */
        String[] tabIcons = new String[]{"icon_import.png","icon_activities.png","icon_settings_list.png"};
        String[] tabTexts = new String[]{"tab_import","tab_activities","tab_list_settings"};

        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        frameLayoutDrawer = (FrameLayout) findViewById(R.id.frameLayoutDrawer);

        if (tabLayout != null && frameLayoutDrawer != null) {
            setupTabLayout(tabIcons,tabTexts,new RMActivityWithTabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    int tabPosition = tab.getPosition();

                    RMTooltipFragment fragment = null;
                    // Positions follow the order of tabIcons. Any other position passes a null
                    // fragment.
                    switch (tabPosition) {
                        case 0:
                            fragment = new LoadTourFragment();
                            break;
                        case 1:
                            fragment = new ActivityFiltersFragment();
                            break;
                        case 2:
                            fragment = new ListSettingsFragment();
                            break;
                    }
                    // The tab view at the selected position, taken from the layout's first child,
                    // is the anchor the tooltip fragment is shown against.
                    ViewGroup vg = (ViewGroup)tabLayout.getChildAt(0);
                    View v = vg.getChildAt(tabPosition);
                    loadFragment(fragment, v, true, ToolTipPosition.TOP);
                }
            });

        }


        // Only classes that have at least one shape under a single-class filter go into
        // mAvailableActivities.
        mAllActivities = mShapeDB.listClassesInCategory(mCategory);
        int nActivities = (int)mAllActivities.size();

        mAvailableActivities = new StringArray();

        for(int i = 0; i < nActivities; i++){
            long shapeCount = mShapeDB.filterShapes(mShapeDB.filterByClassNameEquals(mAllActivities.get(i))).size();
            if(shapeCount > 0){
                mAvailableActivities.add(mAllActivities.get(i));
            }
        }
        // Sized by all classes, which is at least the number of available ones, so indexing by
        // available position in updateFilterExpression stays in range.
        mIsActivityChecked = new boolean[nActivities];
        Arrays.fill(mIsActivityChecked, true);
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
        super.onResume();
        // Runs on each resume so the subtitle shows the translated category name.
        adjustActionBar();
    }

    @Override
    protected void adjustActionBar()
    {
        // Must be set before the superclass call, which uses it when it redraws the action bar.
        subtitle = mShapeDB.translateSearchCategoryName(mCategory);

        super.adjustActionBar();

    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        ScarpedApp.showDisclaimerIfNotAlreadyShown(this);
    }

    /**
     * Works out the direction and then replaces mResIds. With the flag false and no earlier sort,
     * byName flips it to true and sorts ascending, then stores false; a second byName tap with the
     * same filter sorts descending.
     */
    private void sortByExpression(sortExpression sortExpr) {
        if (sortExpr == sortExpression.None)
            return;
        // After a filter change this flip undoes the flip from the previous sort, so re-sorting
        // keeps the direction the user last saw.
        if (mLastFilterExpression != scarpedApp.getFilterExpression()) {
            mSortAscending = !mSortAscending;
        }
        // Switching to a different sort always starts ascending.
        if (mLastSortExpression != sortExpr) {
            mSortAscending = true;
        }
        if (sortExpr == sortExpression.byName)
            sortShapes(mShapeDB.orderByName(mSortAscending));
        else if (sortExpr == sortExpression.byOrder)
            sortShapes(mShapeDB.orderByOrderAttribute(mSortAscending));
        else if (sortExpr == sortExpression.byDifficulty)
            sortShapes(mShapeDB.orderByDifficulty(mSortAscending));
        else if (sortExpr == sortExpression.byLength)
            sortShapes(mShapeDB.orderByLength(mSortAscending));
        else if (sortExpr == sortExpression.byDuration)
            sortShapes(mShapeDB.orderByDuration(mSortAscending));
        else if (sortExpr == sortExpression.byDistance) {
            // Distance is measured from the user's current position, altitude included.
            Location loc = ScarpedApp.getInstance().getUserPosition();
            OrderExpression orderExp = mShapeDB.orderByDistance(new GeodCoordDouble(loc.getLatitude(), loc.getLongitude()), loc.getAltitude(), mSortAscending);
            sortShapes(orderExp);
        }
        else if (sortExpr == sortExpression.byAscent)
            sortShapes(mShapeDB.orderByAscent(mSortAscending));

        mLastSortExpression = sortExpr;
        mLastFilterExpression = scarpedApp.getFilterExpression();
        mSortAscending = !mSortAscending;
    }

    /**
     * Each sortBy handler takes the tapped view, applies its order, then hides any open tooltip.
     */
    public void sortByName(View view) {
        sortByExpression(sortExpression.byName);
        hideToolTip();
    }

    public void sortByDifficulty(View view) {
        sortByExpression(sortExpression.byDifficulty);
        hideToolTip();
    }

    public void sortByDistance(View view) {
        sortByExpression(sortExpression.byDistance);
        hideToolTip();
    }

    public void sortByLength(View view) {
        sortByExpression(sortExpression.byLength);
        hideToolTip();
    }

    public void sortByDuration(View view) {
        sortByExpression(sortExpression.byDuration);
        hideToolTip();
    }

    public void sortByAscent(View view) {
        sortByExpression(sortExpression.byAscent);
        hideToolTip();
    }

    private void sortShapes(OrderExpression orderExpression) {
        FilterExpression filterExpression = ScarpedApp.getInstance().getFilterExpression();
        // Runs the current app filter together with the order, so the result always reflects both.
        mResIds = mShapeDB.filterShapes(filterExpression, orderExpression, 0L);
        RMToursList resultList = mResultList.get();
        if (resultList != null)
            resultList.onSorted(mResIds);
        // The sort menu item is shown only when there are at least two results to order.
        boolean showSortDropDown = (mResIds.size() > 1);
        if (mMenuItemSort != null) {
            mMenuItemSort.setVisible(showSortDropDown);
        }
    }


    @Override
     public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called by the list fragment to register; it receives the category, the shared tab name and
     * the current results at once, so it never waits for the next sort.
     */
    public void setResultList(RMToursList f) {
        if (f != null) {
            f.setCategory(mCategory);
            f.setShapeClass(RMTourSuggestions.currentTab);
            f.onSorted(mResIds);
        }
        mResultList = new WeakReference<RMToursList>(f);
    }

    public void actionTextView(final View view) {
        final String text = ((TextView) view).getText().toString();
        // The "http" prefix also matches https links; any other text is ignored.
        if (text.startsWith("http")) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(text));
            startActivity(browserIntent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.sort_dropdown) {
            // The sort dropdown goes to onMenuItemClick, and every other item goes to the
            // superclass.
            return onMenuItemClick(item);
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
        // Stores the static tab name under "CURRENT_TAB_STATE" in the persistable-state variant of
        // saving.
        outState.putString("CURRENT_TAB_STATE",currentTab);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onRestoreInstanceState(savedInstanceState, persistentState);
    }

    /**
     * The checkbox's parent is its row view and that row's parent the RecyclerView, so the adapter
     * position of the row picks the flag; any cast or lookup failure leaves the state unchanged.
     */
    public void actionToggleActivityFilter(View view){
        if(view instanceof AppCompatCheckBox){
            AppCompatCheckBox cb = (AppCompatCheckBox) view;

            int pos = -1;
            try {
                RecyclerView rv = (RecyclerView) cb.getParent().getParent();
                pos = rv.getChildAdapterPosition((View) cb.getParent());
            }
            catch (Exception e){
                return;
            }

            // Positions outside the flag array are ignored.
            if(pos < 0 || pos >= mIsActivityChecked.length)
                return;

            mIsActivityChecked[pos] = cb.isChecked();

            updateFilterExpression();
            // Re-runs the last sort against the new filter; since the filter object is new, the
            // direction is kept, while a None last sort returns without refreshing.
            sortByExpression(mLastSortExpression);
        }
    }

    private void updateFilterExpression(){
        // put mIsActivityChecked in the filter expression
        FilterExpression activityFilterExpr = null;
        // Walks only the available activities and ORs a class-name filter for each checked one.
        for(int i = 0; i < mAvailableActivities.size(); i++){
            if(mIsActivityChecked[i]){
                if(activityFilterExpr == null)
                    activityFilterExpr = mShapeDB.filterByClassNameEquals(mAvailableActivities.get(i));
                else
                    activityFilterExpr = activityFilterExpr.FilterOr(mShapeDB.filterByClassNameEquals(mAvailableActivities.get(i)));
            }
        }

        // Keeps the stored filter non-null when every box is unchecked.
        if(activityFilterExpr == null){
            activityFilterExpr = mShapeDB.filterByClassNameEquals("none"); // we need a never matchin string here
        }

        scarpedApp.setFilterExpression(activityFilterExpr);
    }

    /**
     * Returns the live array, so callers that change it change the state this activity filters by.
     */
    public boolean[] getIsActivityChecked(){
        return mIsActivityChecked;
    }

    public StringArray getAvailableActivities(){
        return mAvailableActivities;
    }




}
