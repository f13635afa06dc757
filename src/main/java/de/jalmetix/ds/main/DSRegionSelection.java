/*
 * Fragment that lists the user's regions in an expandable list whose children depend on the host's
 * current category: weather, lifts, webcams or none of these. refreshViews rebuilds the adapter
 * from the host's region indices and moves the active region to the front of the list. While
 * resumed, the fragment listens for DS JSON updates, completed purchases and connection changes.
 * Updates redraw the list only when they match the shown category, and a completed purchase
 * rebuilds the list. A child click dispatches by category to the weather view, the map, or a
 * webcam.
 */
package de.jalmetix.ds.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;

import de.jalmetix.ds.utils.DSRegionAdapter;
import de.jalmetix.ds.utils.DSUtils;
import de.jalmetix.ds.utils.IDSJsonUpdatesCallback;
import de.jalmetix.dssbase.R;
import de.jalmetix.external.QuickLinkFactory;
import de.jalmetix.interfaces.IConnectionChangeListener;
import de.jalmetix.main.RMActivity;
import de.jalmetix.scarpedAPI.DynamicRegionsAPI;
import de.jalmetix.utils.PurchaseCompletedListener;
import de.jalmetix.utils.RMLayoutInflater;
import de.jalmetix.utils.ScarpedApp;

import java.math.BigInteger;
import java.util.ArrayList;

/**
 * DSRegionSelection fragment shows the regions available to the user as an expandable list.
 * Depending on the current category of DSRegionSelectionHost, the children of a region show
 * weather, lifts or webcams.
 *
 * @see DSRegionSelectionHost
 */
public class DSRegionSelection extends Fragment implements PurchaseCompletedListener,
        IConnectionChangeListener,
        ExpandableListView.OnGroupExpandListener,
        ExpandableListView.OnGroupClickListener,
        ExpandableListView.OnChildClickListener,
        IDSJsonUpdatesCallback {

    /**
     * Replaced with a new adapter on every refreshViews call.
     */
    private DSRegionAdapter regions;
    private DynamicRegionsAPI dynRegAPI;
    private ExpandableListView lstRegions;

    /**
     * -1 means no group is expanded.
     */
    private int mCurrentlyExpandedGroupPosition = -1; //default is closed
    /**
     * Last region id the list was built for; onResume rebuilds the list only when DSUtils reports
     * a different one.
     */
    private int currentRegionId = 0;

    private Handler uiHandler = new Handler();

    /**
     * dynRegAPI and lstRegions must be set before refreshViews, which uses both.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        dynRegAPI = ScarpedApp.getInstance().getScarpedApp().getDynamicRegionsAPI();
        View layout = RMLayoutInflater.from(inflater.getContext()).inflate(R.layout.ds_regionselection_tab, container, false);
        lstRegions = (ExpandableListView) layout.findViewById(android.R.id.list);
        lstRegions.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lstRegions.setOnGroupClickListener(this);
        lstRegions.setOnChildClickListener(this);
        lstRegions.setOnGroupExpandListener(this);
        refreshViews();
        return layout;
    }

    /**
     * Categories are compared by the string name of the DSUtils.DSCategory value held by the host.
     * For lifts, the child view's tag chooses the path. A lift holder yields a shape id, and the
     * map flies to it with a null intent. A ski circuit holder records the circuit region and
     * opens the map with only that circuit's layer enabled, leaving the shape id null. Returning
     * true marks the click as handled.
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        int id_child = (int) regions.getChildId(groupPosition, childPosition);
        if (DSRegionSelectionHost.getCurrentCategory().equals(DSUtils.DSCategory.Weather.name())) {
            // A negative child id opens no weather view.
            if (id_child >= 0) {
                QuickLinkFactory.showWeatherView(getActivity(), regions.getRegionId(groupPosition), id_child);
            }
        } else if (DSRegionSelectionHost.getCurrentCategory().equals(DSUtils.DSCategory.Lifts.name())) {
            BigInteger shapeId = null;
            Intent intent = null;

            if (v.getTag() instanceof DSRegionAdapter.LiftChildrenViewHolder) {
                DSRegionAdapter.LiftChildrenViewHolder holder = (DSRegionAdapter.LiftChildrenViewHolder) v.getTag();

                shapeId = DSUtils.getShapeId(holder.getLift());
            } else if (v.getTag() instanceof DSRegionAdapter.SkiCircuitViewHolder) {
                DSRegionAdapter.SkiCircuitViewHolder holder = (DSRegionAdapter.SkiCircuitViewHolder) v.getTag();

                int currentRegion = regions.getRegionId(groupPosition);
                DSUtils.setCurrentCircuitRegionID(currentRegion);
                String layerId = DSUtils.getSkiCircuitLayerName(currentRegion, id_child);

                intent = new Intent();
                Bundle bundle = new Bundle();
                String[] layerIds = new String[]{layerId};
                bundle.putStringArray("ENABLE_LAYERS_STRING_ARRAY", layerIds);
                intent.putExtras(bundle);
                de.jalmetix.utils.QuickLinkFactory.startActivity(getActivity(),
                        de.jalmetix.utils.QuickLinkFactory.IntentActionMapView, "", bundle);
            }
            if (shapeId != null)
                de.jalmetix.utils.QuickLinkFactory.startMapViewWithFlyTo((RMActivity) getActivity(), shapeId, intent);
        } else if (DSRegionSelectionHost.getCurrentCategory().equals(DSUtils.DSCategory.Webcams.name())) {
            if (v.getTag() instanceof DSRegionAdapter.WebcamChildrenViewHolder) {
                DSRegionAdapter.WebcamChildrenViewHolder holder = (DSRegionAdapter.WebcamChildrenViewHolder) v.getTag();
                holder.showWebcam();
            }
        } else {
            activateRegion(regions.getRegionIndex(groupPosition));
        }

        return true;
    }

    @Override
    public void onResume() {
        // The listeners are registered here and removed in onPause, so they are active only while
        // the fragment is in the foreground.
        DSUtils.registerDSJsonUpdatesListener(this);
        ScarpedApp.registerPurchaseCompletedListener(this);
        ScarpedApp.registerConnectionChangeListener(this);

        if (DSUtils.getCurrentRegionID() != currentRegionId) {
            currentRegionId = DSUtils.getCurrentRegionID();
            refreshViews();
        }

        super.onResume();

        Intent intent = getActivity().getIntent();
        // A DS_REGION_ID extra expands the first group with that region id. For example, if the
        // groups hold region ids 3 and 5 and the extra is 5, group 1 expands. The extra is removed
        // even when no group matches, so a later resume does not expand the group again.
        if (intent.hasExtra("DS_REGION_ID")) {
            int regionID = intent.getIntExtra("DS_REGION_ID", 0);
            for (int i = 0; i < regions.getGroupCount(); i++) {
                if(regions.getRegionId(i)==regionID){
                    lstRegions.expandGroup(i);
                    break;
                }
            }
            getActivity().getIntent().removeExtra("DS_REGION_ID");
        }
    }

    @Override
    public void onPause() {
        DSUtils.unregisterDSJsonUpdatesListener(this);
        ScarpedApp.unregisterPurchaseCompletedListener(this);
        ScarpedApp.unregisterConnectionChangeListener(this);
        super.onPause();
    }

    /**
     * refreshViews refresh all regions which are available to the user and move the active region
     * (i.e. the selected region) to the head of list.
     */
    protected void refreshViews() {
        // The region indices are handed to the adapter and then reordered in place.
        ArrayList<Long> currentRegionIndices = DSRegionSelectionHost.getRegionIndices();

        regions = new DSRegionAdapter(getActivity(), currentRegionIndices, DSRegionSelectionHost.getCurrentCategory());

        // put activeRegion to top
        long activeRegionID = DSUtils.getCurrentRegionID();
        // Finds the first index whose sort index equals the active region id and moves it to
        // position 0, keeping the others in order. For example, with indices 10, 11 and 12 where
        // only 12 matches, the list becomes 12, 10, 11. The loop breaks at once because the list
        // has just been changed.
        for (int i = 0; i < currentRegionIndices.size(); i++) {
            long regionIndex = currentRegionIndices.get(i);
            long sortIndex = dynRegAPI.getSortIndex(regionIndex);

            if (sortIndex == activeRegionID) {
                currentRegionIndices.remove(i);
                currentRegionIndices.add(0, regionIndex);
                break;
            }
        }

        lstRegions.setAdapter(regions);
    }

    private void activateRegion(long regionIndex) {
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        return false; //Default behavior is applied, which is changing expanded state of group
    }

    @Override
    public void onGroupExpand(int groupPosition) {
    }

    /**
     * A completed purchase can change which regions the user has, so the list is rebuilt.
     */
    @Override
    public void onCompleted(boolean newPurchase) {
        refreshViews();
    }

    @Override
    public void onCancelled() {

    }

    @Override
    public void onMobileConnected() {
        // Queries the purchase inventory again once a connection is back.
        ScarpedApp.getInstance().queryInventoryAsync();
    }

    @Override
    public void onWiFiConnected() {
        ScarpedApp.getInstance().queryInventoryAsync();
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void OnNewsUpdates() {}

    @Override
    public void OnSlopesUpdates(int regionID) {}

    @Override
    public void OnSkiCircuitsUpdates(int regionID) {}

    /**
     * regionID is ignored, so an update for any region redraws the whole list, but only when lifts
     * are shown.
     */
    @Override
    public void OnLiftsUpdates(int regionID) {
        if (regions != null && DSRegionSelectionHost.getCurrentCategory().equals(DSUtils.DSCategory.Lifts.name())) {
            regions.notifyDataSetChanged();
        }
    }

    @Override
    public void OnWeatherUpdates(int regionID) {
        if (regions != null && DSRegionSelectionHost.getCurrentCategory().equals(DSUtils.DSCategory.Weather.name())) {
            regions.notifyDataSetChanged();
        }
    }

    @Override
    public void OnWebcamsUpdates(int regionID) {
        if (regions != null && DSRegionSelectionHost.getCurrentCategory().equals(DSUtils.DSCategory.Webcams.name())) {
            regions.notifyDataSetChanged();
        }
    }
}
