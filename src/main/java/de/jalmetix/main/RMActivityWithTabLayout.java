/*
 * Base activity that adds a tab bar whose tabs open fragments inside a tooltip popup.
 * setupTabLayout builds the tabs from two parallel arrays and appends a hidden fake tab; selecting
 * that fake tab is how every real tab gets deselected. loadFragment shows a fragment in a tooltip
 * that the user cannot cancel, anchored to a view, and stores a requester so hosted fragments can
 * fetch it through getFragment. removeToolTip undoes this by hiding the drawer frame, dismissing
 * the tooltip and selecting the fake tab. Subclasses must assign tabLayout and frameLayoutDrawer
 * before calling these methods, because nothing here sets them.
 */
package de.jalmetix.main;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.fenchtose.tooltip.Tooltip;

import de.jalmetix.package_placeholder.R;
import de.jalmetix.utils.CommonUtils;
import de.jalmetix.utils.RMLayoutInflater;
import de.jalmetix.utils.ScarpedApp;

public class RMActivityWithTabLayout extends RMActivity implements FragmentRequester, ToolTipController {
	
	/**
	 * Currently shown popup; loadFragment dismisses it before building the next one.
	 */
	protected Tooltip tooltip;
	/**
	 * Replaced on every loadFragment call; getFragment delegates to it, so fragments may only ask
	 * for their fragment after loadFragment has run at least once.
	 */
	protected FragmentRequester fragmentRequester;
    protected TabLayout tabLayout;
	protected FrameLayout frameLayoutDrawer;
	/**
	 * Invisible extra tab; selecting it leaves every real tab unselected.
	 */
	private TabLayout.Tab fakeTab;
	/**
	 * When true, tapping the already selected tab closes its popup.
	 */
	protected boolean isTabDeselectionAllowed = true;
	
	@Override
	public void initialize(Bundle savedInstanceState) {
		super.initialize(savedInstanceState);

	}
	
	/**
	 * Icons are file names under the persistent images folder and texts are translation keys; if
	 * the arrays differ in length a warning is logged and the shorter one wins, e.g. 4 icons and 3
	 * texts give 3 tabs.
	 */
	protected void setupTabLayout(final String[] tabIcons, final String[] tabText, OnTabSelectedListener onTabSelectedListener) {
        if (tabIcons.length != tabText.length) { Log.w("RMActivityWithTabLayout", "tabIcons[] has length " + tabIcons.length + " and tabText[] has length " + tabText.length + ", but they should have the same length.");}
        int numOfTabs = Math.min(tabIcons.length, tabText.length);

        String pathPrefix = "file://" + ScarpedApp.getInstance().getPersistentsPath() + "/images/";

        Resources resources = getResources();
        for (int i = 0; i < numOfTabs; i++) {
            // Synchronous load, so the calling thread blocks once per icon.
            Bitmap image = CommonUtils.getImageLoader().loadImageSync(pathPrefix + tabIcons[i]);
            BitmapDrawable bmpDrawable = new BitmapDrawable(resources, image);
            tabLayout.addTab(tabLayout.newTab().setIcon(bmpDrawable).setText(CommonUtils.translateString(tabText[i])));
        }
        // The listener is added before the fake tab, so adding and selecting the fake tab also
        // reaches it.
        tabLayout.addOnTabSelectedListener(onTabSelectedListener);
        // Applies the custom tab view to every tab present at this point, including any added
        // before this call, but not to the fake tab added below.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            addTabView(tabLayout, i);
        }


        /** Fake Tab, used for tab deselection */
        fakeTab = tabLayout.newTab();
        tabLayout.addTab(fakeTab);
        try {
            // shrink the fake tab to 1x1 to make it invisible
            ViewGroup tabLayoutSub = (ViewGroup) tabLayout.getChildAt(0);
            // Child 0 of the TabLayout is the strip holding the tab views; index numOfTabs is the
            // fake tab only if the layout was empty before this call.
            tabLayoutSub.getChildAt(numOfTabs).setLayoutParams(new LinearLayout.LayoutParams(1, 1));
        } catch (Exception ex) {
            // If the size cannot be shrunk, the fake tab is removed rather than left visible at
            // full size.
            tabLayout.removeTabAt(numOfTabs);
        }

        // The bar starts with no real tab highlighted.
        deselectAllTabs();
	}
	
    public void deselectAllTabs() {
        // Selects only when needed, so repeated calls fire no extra selection callbacks.
        if (fakeTab != null && !fakeTab.isSelected()) {
            fakeTab.select();
        }
    }
	
    private void addTabView(TabLayout tabLayout, int index) {
        TabLayout.Tab tab = tabLayout.getTabAt(index);

        if (tab != null) {
            tab.setCustomView(R.layout.view_home_tab);
        }
    }

    /**
     * Position is sent to the tooltip library as its ordinal, so the order of ToolTipPosition must
     * match that library's position codes.
     */
    protected void loadFragment(Fragment myFragment, View anchor, boolean setPadding, ToolTipPosition position) {
        ViewGroup subLayout = (ViewGroup) findViewById(R.id.content_frame);

        if (tooltip != null) {
            tooltip.dismiss();
        }

        // Assigned before the null check, so a null fragment still replaces the old requester and
        // the old tooltip is still dismissed.
        fragmentRequester = new FragmentRequester() {
            @Override
            public Fragment getFragment() {
                return myFragment;
            }
        };

        if (myFragment == null) {
            return;
        }

        View layout = RMLayoutInflater.from(this).inflate(R.layout.fragment_layout_container, null, false);

        if (setPadding) {
            // Raw pixel padding, 40 on the left and right, with no density scaling.
            layout.setPadding(40, 0, 40, 0);
        }

        tooltip = new Tooltip.Builder(this)
                .anchor(anchor, position.ordinal())
                .content(layout)
                .into(subLayout)
                .cancelable(false)
                .withTip(new Tooltip.Tip(40, 40, Color.WHITE))
                .show();

        // Revealed here and hidden again in removeToolTip.
        frameLayoutDrawer.setVisibility(View.VISIBLE);
    }
    
    /*********************
     * Interfaces for Fragments
     ******************/
	@Override
	public Fragment getFragment() {
		return fragmentRequester.getFragment();
	}

	@Override
	public void hideToolTip() {
		removeToolTip();
	}
	
    /**
     * Safe to call with nothing shown: each step checks for null, and deselection is skipped if
     * the fake tab is already selected.
     */
    public void removeToolTip() {
        if (frameLayoutDrawer != null) {
            frameLayoutDrawer.setVisibility(View.GONE);
        }

        if (tooltip != null) {
            tooltip.dismiss();
        }

        deselectAllTabs();
    }
    
    // TabLayout OnTabSelectedListener
    public class OnTabSelectedListener implements TabLayout.OnTabSelectedListener {
        protected OnTabSelectedListener() {
        }

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
            // Tapping the active tab a second time closes its popup and returns the bar to the
            // fake tab.
            if (isTabDeselectionAllowed) {
                removeToolTip();
            }
        }
    }
}
