/*
 * Shows the sort and display options for a list screen and routes each choice to whichever
 * activity hosts it. The layout's sort labels all use this fragment as their click listener. Which
 * option rows are hidden depends on the host: a RMTourSuggestions host hides the date, activity
 * and edit rows, and a RMMyTracksHost host hides the tour-suggestion sort rows. One checkbox
 * mirrors the RMMyTracksHost's all-tracks visibility. The other stores the automatic-upload flag
 * in PreferenceKeys. onClick checks the host type again on every click and calls the matching sort
 * method on it.
 */
package de.jalmetix.main;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import de.jalmetix.package_placeholder.R;
import de.jalmetix.tracker.RMMyTracksHost;
import de.jalmetix.utils.PreferenceKeys;

public class ListSettingsFragment extends RMTooltipFragment implements
        View.OnClickListener {

    /**
     * Assigned in initialize(); stays null if the layout lacks the view or if the lookup block
     * throws before reaching it.
     */
    private AppCompatCheckBox appCompatCheckBoxAutomaticallyUpload;
    private AppCompatCheckBox appCompatCheckBoxDisplayAllInMap;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// initialize() looks everything up through rootView, so it must run after createView has
		// been given this layout.
		super.createView(inflater, container, R.layout.list_settings_fragment);
		initialize();
		
		return rootView;
	}

    public void initialize() {
	    // Any exception in this block is swallowed, and the block's remaining steps are skipped.
	    // The checkbox fields can then stay null, which is why both are null-checked below.
	    try {
            rootView.findViewById(R.id.appCompatTextViewSortByDate).setOnClickListener(this);

            rootView.findViewById(R.id.appCompatTextViewSortByName).setOnClickListener(this);
            rootView.findViewById(R.id.appCompatTextViewSortByDuration).setOnClickListener(this);
            rootView.findViewById(R.id.appCompatTextViewSortByAltitude).setOnClickListener(this);
            rootView.findViewById(R.id.appCompatTextViewSortByLength).setOnClickListener(this);
            rootView.findViewById(R.id.appCompatTextViewSortByDifficulty).setOnClickListener(this);
            rootView.findViewById(R.id.appCompatTextViewSortByActivity).setOnClickListener(this);

            // Only the checkbox lookups are cast and kept in fields; the sort labels need nothing
            // more than their listener.
            appCompatCheckBoxDisplayAllInMap = (AppCompatCheckBox)rootView.findViewById(R.id.appCompatCheckBoxDisplayAllInMap);
            appCompatCheckBoxAutomaticallyUpload = (AppCompatCheckBox)rootView.findViewById(R.id.appCompatCheckBoxAutomaticallyUpload);

            // Any host that is neither type keeps every row visible.
            if (this.getActivity() instanceof RMTourSuggestions) {
 	       		rootView.findViewById(R.id.LinearLayoutSortByDate).setVisibility(View.GONE);
                rootView.findViewById(R.id.LinearLayoutSortByActivity).setVisibility(View.GONE);
	       		rootView.findViewById(R.id.LinearLayoutEditOptions).setVisibility(View.GONE);
	        }
	        else
	        if (this.getActivity() instanceof RMMyTracksHost) {
	        	rootView.findViewById(R.id.LinearLayoutSortOptionsForTourSuggestions).setVisibility(View.GONE);
	        }
		}
		catch (Exception e) {
	    }

	    // The map checkbox is bound only for a RMMyTracksHost; under any other host it keeps its
	    // layout default and gets no listener.
	    if (null != appCompatCheckBoxDisplayAllInMap) {
            if (getActivity() instanceof RMMyTracksHost) {
                // The initial state is set before the listener is attached, so loading it does not
                // call back into the host.
                appCompatCheckBoxDisplayAllInMap.setChecked(((RMMyTracksHost) this.getActivity()).areAllTracksVisible());
                appCompatCheckBoxDisplayAllInMap.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        ((RMMyTracksHost) getActivity()).setAllTracksVisibility(isChecked);
                    }
                });
            }
        }

        if (null != appCompatCheckBoxAutomaticallyUpload) {
            // As above, the stored flag is loaded before the listener exists, so loading it does
            // not write back to preferences.
            appCompatCheckBoxAutomaticallyUpload.setChecked(PreferenceKeys.get(PreferenceKeys.AutomaticUploadOfUnsyncedTracks));
            appCompatCheckBoxAutomaticallyUpload.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Each toggle is written to preferences immediately; there is no separate save
                    // step.
                    PreferenceKeys.put(PreferenceKeys.AutomaticUploadOfUnsyncedTracks, isChecked);
                }
            });
        }
	}

    @Override
    public void onClick(View view) {
        // The superclass handles the click first, and then the sort dispatch below runs.
        super.onClick(view);

        // Under a suggestions host, the altitude label maps to sortByAscent and gets the clicked
        // view. The date and activity labels do nothing here because their rows are hidden.
        if (this.getActivity() instanceof RMTourSuggestions) {
        	if (view.getId() == R.id.appCompatTextViewSortByName) {
            	((RMTourSuggestions) this.getActivity()).sortByName(view);
            }
            else
            if (view.getId() == R.id.appCompatTextViewSortByDuration) {
            	((RMTourSuggestions) this.getActivity()).sortByDuration(view);
            }
            else
            if (view.getId() == R.id.appCompatTextViewSortByAltitude) {
            	((RMTourSuggestions) this.getActivity()).sortByAscent(view);
            }
            else
            if (view.getId() == R.id.appCompatTextViewSortByLength) {
            	((RMTourSuggestions) this.getActivity()).sortByLength(view);
            }
            else
            if (view.getId() == R.id.appCompatTextViewSortByDifficulty) {
            	((RMTourSuggestions) this.getActivity()).sortByDifficulty(view);
            }
        }
        else
        if (this.getActivity() instanceof RMMyTracksHost) {
        	// Under a RMMyTracksHost only date, name and activity are handled, and the activity
        	// label maps to sortByType. Ids not matched under either host are ignored.
        	if (view.getId() == R.id.appCompatTextViewSortByDate) {
        		((RMMyTracksHost) this.getActivity()).sortByDate();
            }
            else
            if (view.getId() == R.id.appCompatTextViewSortByName) {
                ((RMMyTracksHost) this.getActivity()).sortByName();
            }
           	else
            if (view.getId() == R.id.appCompatTextViewSortByActivity) {
                ((RMMyTracksHost) this.getActivity()).sortByType();
            }
       }
    }
}
