/*
 * Shows the list of activity filters as checkbox rows in a RecyclerView. The available activity
 * names and their checked flags come from the hosting activity, which is either RMTourSuggestions
 * or RMMyTracksHost. Each name is wrapped in a ModelPresentation for AdapterPresentation to
 * render. A click on a row's checkbox is forwarded to the host's actionToggleActivityFilter, so
 * the host, not this fragment, owns the filter state.
 */
package de.jalmetix.main;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.jalmetix.package_placeholder.R;
import de.jalmetix.scarpedAPI.ShapeDatabaseAPI;
import de.jalmetix.scarpedAPI.StringArray;
import de.jalmetix.tracker.RMMyTracksHost;
import de.jalmetix.utils.ScarpedApp;

import java.util.ArrayList;
import java.util.List;

public class ActivityFiltersFragment extends RMTooltipFragment {

    /**
     * Parallel to mIsActivityChecked: entry i of that array is the checked state of activity i
     * here.
     */
    private StringArray mAvailableActivities;
    private boolean[] mIsActivityChecked;

    private RecyclerView recyclerViewSliderPresentation;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initialize looks up views through rootView, so this inflation must come before it.
        super.createView(inflater, container, R.layout.activity_filters_fragment);

        initialize();
        return rootView;
    }

    public void initialize() {

        // The host type decides where the activity names and checked flags come from.
        if (getActivity() instanceof RMTourSuggestions) {
            RMTourSuggestions rmTourSuggestions = (RMTourSuggestions) getActivity();
            mAvailableActivities = rmTourSuggestions.getAvailableActivities();
            mIsActivityChecked = rmTourSuggestions.getIsActivityChecked();
        } else if (getActivity() instanceof RMMyTracksHost) {
            RMMyTracksHost rmMyTracksHost = (RMMyTracksHost) getActivity();
            mAvailableActivities = rmMyTracksHost.getAvailableActivities();
            mIsActivityChecked = rmMyTracksHost.getIsActivityChecked();
        }
        ShapeDatabaseAPI shapeDBAPI = ScarpedApp.getInstance().getScarpedApp().getShapeDatabaseAPI();

        View.OnClickListener activityCheckedListener
             = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host is resolved at click time, and the clicked view is handed to the host's
                // toggle method.
                if (ActivityFiltersFragment.this.getActivity() instanceof RMTourSuggestions) {
                    RMTourSuggestions rmTourSuggestions = ((RMTourSuggestions) ActivityFiltersFragment.this.getActivity());
                    rmTourSuggestions.actionToggleActivityFilter(v);
                } else if (ActivityFiltersFragment.this.getActivity() instanceof RMMyTracksHost) {
                    RMMyTracksHost rmMyTracksHost = ((RMMyTracksHost) ActivityFiltersFragment.this.getActivity());
                    rmMyTracksHost.actionToggleActivityFilter(v);
                }
            }
        };

        List<ModelPresentation> dataList = new ArrayList<>();

        for (int index = 0; index < mAvailableActivities.size(); index++) {
            String activity = mAvailableActivities.get(index);
            String displayText = "";
            String imageFileName = "";
            // Tour suggestions show the translated class name and use the raw name in the icon. My
            // tracks shows the raw name and lowercases it for the icon, so "Hiking" becomes
            // "icon_tracktype_hiking".
            if (getActivity() instanceof RMTourSuggestions) {
                displayText = shapeDBAPI.translateClassName(activity);
                imageFileName = "icon_tourtype_" + activity;
            } else if (getActivity() instanceof RMMyTracksHost) {
                imageFileName = "icon_tracktype_" + activity.toLowerCase();
                displayText = activity;
            }
            // The checked flag is read once here, so the row shows the state at build time.
            dataList.add(new ModelPresentation(index, displayText, imageFileName, mIsActivityChecked[index], activityCheckedListener));
        }

        recyclerViewSliderPresentation = (RecyclerView) rootView.findViewById(R.id.recyclerViewSliderPresentation);

        // Rows are laid out in a single vertical list.
        recyclerViewSliderPresentation.setLayoutManager(new LinearLayoutManager(getContext()));

        AdapterPresentation adapterPresentation = new AdapterPresentation(getActivity(), dataList);
        recyclerViewSliderPresentation.setAdapter(adapterPresentation);

    }
}
