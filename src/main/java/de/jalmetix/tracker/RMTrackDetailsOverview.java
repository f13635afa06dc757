/*
 * Shows the statistics of the track log from RMTrackDetailsV2.getCurrentTrackLog() and lets the
 * user edit its type, region, comment, name and description. onCreateView fills the type and
 * region spinners and attaches listeners. Each edit writes into mTrack and then calls
 * updateTrackDetails, which reloads the current log and redraws it through UpdateTrackData. While
 * resumed, the fragment observes RMTrackDetailsV2.TRACK_CHANGED and adopts any RMTrackLog it is
 * sent. onPause stops observing, saves the comment and clears mTrack, so edits are ignored until
 * onResume loads the track again.
 */
package de.jalmetix.tracker;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import de.jalmetix.package_placeholder.R;
import de.jalmetix.scarpedAPI.DynamicRegionsAPI;
import de.jalmetix.scarpedAPI.StringArray;
import de.jalmetix.scarpedAPI.TrackManagerAPI;
import de.jalmetix.utils.CommonUtils;
import de.jalmetix.utils.RMLayoutInflater;
import de.jalmetix.utils.ScarpedApp;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class RMTrackDetailsOverview extends Fragment implements Observer
{
    private ScrollView mScroller;
    private TextView txtTrackingCreationDate, txtTrackingDuration, txtTrackingMovementDuration, txtDistance, txtAverageSpeed, txtMaxSpeed;
    private TextView txtMinAltitude, txtMaxAltitude, txtAscent, txtDescent, txtHeightDiff;
    private EditText txtComment;
    private Button buttonSave;
    private Spinner spinnerType, spinnerRegion;
    /**
     * The track being shown and edited. It is null until updateTrackDetails finds a current track
     * log, and it is null again after onPause.
     */
    private RMTrackLog mTrack = null;
    /**
     * Holds the raw type values. Index i matches spinnerType position i because the adapter is
     * filled in the same order, and the raw value, not the translated label, is what gets stored
     * on the track.
     */
    private StringArray mTrackTypes = new StringArray();
    /**
     * Static, so it is loaded lazily once and shared by every instance. Its order fixes the region
     * spinner positions, shifted by one for the leading "not set" entry.
     */
    private static ArrayList<Long> regionList = null;
    private TrackManagerAPI trackManagerAPI;
    private DynamicRegionsAPI dynamicRegionsAPI;
    private EditText editTextName;
    private EditText editTextDescription;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        trackManagerAPI = ScarpedApp.getInstance().getScarpedApp().getTrackManagerAPI();
        dynamicRegionsAPI = ScarpedApp.getInstance().getScarpedApp().getDynamicRegionsAPI();

        RMLayoutInflater inflater2 = RMLayoutInflater.from(inflater.getContext());
        View myView = inflater2.inflate(R.layout.rm_track_details_overview, container, false);

        mScroller = (ScrollView)myView.findViewById(R.id.track_detail_scrollview);
        // The post delays the scroll until after layout, so the page always opens at the top
        // rather than wherever a focused child would scroll it.
        mScroller.post(new Runnable() {
            @Override
            public void run() {
                mScroller.scrollTo(0, 0);
            }
        });

        txtTrackingCreationDate = (TextView)myView.findViewById(R.id.txtTrackingCreationDate);
        txtTrackingDuration = (TextView)myView.findViewById(R.id.txtTrackingDuration);
        txtTrackingMovementDuration = (TextView)myView.findViewById(R.id.txtTrackingMovementDuration);
        txtDistance = (TextView)myView.findViewById(R.id.txtDistance);
        txtAverageSpeed = (TextView)myView.findViewById(R.id.txtAverageSpeed);
        txtMaxSpeed = (TextView)myView.findViewById(R.id.txtMaxSpeed);

        txtMinAltitude = (TextView)myView.findViewById(R.id.txtMinElevation);
        txtMaxAltitude = (TextView)myView.findViewById(R.id.txtMaxElevation);
        txtAscent = (TextView)myView.findViewById(R.id.txtAscent);
        txtDescent = (TextView)myView.findViewById(R.id.txtDescent);
        txtHeightDiff = (TextView)myView.findViewById(R.id.txtHeightDiff);

        txtComment = (EditText)myView.findViewById(R.id.txtComment);

        spinnerType = (Spinner)myView.findViewById(R.id.spinnerTrackType);
        spinnerRegion = (Spinner)myView.findViewById(R.id.spinnerTrackRegion);

        buttonSave = (Button)myView.findViewById(R.id.ButtonSave);

        editTextName = (EditText)myView.findViewById(R.id.EditTextTrackName);
        editTextDescription = (EditText)myView.findViewById(R.id.EditTextTrackDescription);

        ArrayAdapter arrayAdapterType = new ArrayAdapter(ScarpedApp.getInstance(), R.layout.rm_track_details_spinner_item);
        mTrackTypes = trackManagerAPI.getTypeList();
        // The spinner shows translated labels, while mTrackTypes keeps the untranslated values
        // that setType receives.
        for(long i=0; i<mTrackTypes.size(); i++)
        {
            arrayAdapterType.add(Utils.translateTrackType(mTrackTypes.get((int)i)));
        }
        // actually set the arrayAdapter as the source of spinner
        spinnerType.setAdapter(arrayAdapterType);
        spinnerType.setSelection(0);
        spinnerType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id)
            {
                // Recolors the text of the shown item, which is the spinner's first child, if it
                // is already laid out.
                if(parentView.getChildAt(0)!=null)((TextView)parentView.getChildAt(0)).setTextColor(getResources().getColor(R.color.standard_text));

                // Selection events can arrive before mTrack is set, for example from setSelection
                // during setup. The track is therefore reloaded from the shared current log before
                // it is written to.
                if(mTrack == null) updateTrackDetails();

                // The spinner position indexes mTrackTypes directly; position 2 stores
                // mTrackTypes.get(2).
                mTrack.setType(mTrackTypes.get(position));
                UpdateTrackData(mTrack);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView)
            {
            }
        });

        ArrayAdapter arrayAdapterRegion = new ArrayAdapter(ScarpedApp.getInstance(), R.layout.rm_track_details_spinner_item);
        if(regionList==null) regionList = de.jalmetix.utils.Utils.getSortedRegionList();
        // Position 0 is the "not set" entry, so real regions start at position 1.
        arrayAdapterRegion.add(CommonUtils.translateString("RegionNotSet"));
        for (long id : regionList)
        {
            arrayAdapterRegion.add(de.jalmetix.utils.Utils.getRegionDisplayName(id).toString()+" "+ScarpedApp.translateCategory(dynamicRegionsAPI.getRegionCategory(id)));
        }
        // actually set the arrayAdapter as the source of spinner
        spinnerRegion.setAdapter(arrayAdapterRegion);
        spinnerRegion.setSelection(0);
        spinnerRegion.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id)
            {
                if(parentView.getChildAt(0)!=null)((TextView)parentView.getChildAt(0)).setTextColor(getResources().getColor(R.color.standard_text));

                if(mTrack == null) updateTrackDetails();

                // Position 0 clears the region to an empty string. Any other position p stores the
                // name of regionList.get(p-1); for example, position 3 stores the name of the
                // region at index 2.
                if(position==0) mTrack.setRegion("");
                else mTrack.setRegion(dynamicRegionsAPI.getName(regionList.get(position-1)));

                UpdateTrackData(mTrack);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView)
            {
            }
        });

        // Runs only after both adapters are set, because it selects spinner entries that must
        // already exist.
        updateTrackDetails();

        txtComment.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable s)
            {
                // Fires on every keystroke, so the comment is written to the track continuously,
                // not only on pause.
                SaveComment(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        // The name field may be missing from the layout. It is filled before the watcher is
        // attached, so this first setText does not call SaveName.
        if(editTextName!=null) {
            if (mTrack != null) editTextName.setText(mTrack.getName());
            editTextName.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    SaveName(s.toString());
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }
            });
        }

        // Same pattern as the name field: the text is filled before the watcher is added.
        if(editTextDescription!=null) {
            if (mTrack != null) editTextDescription.setText(mTrack.getDescription());
            editTextDescription.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    SaveDescription(s.toString());
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }
            });
        }

        return myView;
    }

    /**
     * Reloads mTrack from the shared current log, redraws the values and moves both spinners to
     * match the track. Returns false when there is no current track, and onResume relies on that
     * result.
     */
    public boolean updateTrackDetails()
    {
        mTrack = RMTrackDetailsV2.getCurrentTrackLog();
        if (mTrack!=null)
        {
            UpdateTrackData(mTrack);

            String s = mTrack.getType();
            // The loop has no break, so if the type list held duplicates the last match would stay
            // selected. A type that matches nothing leaves the selection unchanged.
            for(int i=0; i<spinnerType.getCount(); i++)
            {
                if(s.equals(mTrackTypes.get(i))) spinnerType.setSelection(i);
            }

            s = mTrack.getRegion();
            boolean found = false;
            // Finds the region by name and selects position i+1 to skip the "not set" entry. If no
            // name matches, including the empty string used for "not set", position 0 is chosen.
            for(int i=0; i<regionList.size(); i++)
            {
                if(dynamicRegionsAPI.getName(regionList.get(i)).equals(s))
                {
                    spinnerRegion.setSelection(i+1);
                    found = true;
                    break;
                }
            }
            if(!found) spinnerRegion.setSelection(0);
        }

        return (mTrack!=null);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Observes track changes only while resumed; onPause removes the observer.
        RMTrackDetailsV2.TRACK_CHANGED.addObserver(this);

        // Without a current track log, the screen has nothing to show and the host activity is
        // closed.
        if(!updateTrackDetails())
        {
            getActivity().finish();
        }

        // Moves focus to a non-editing view and hides the keyboard, so no text field grabs focus
        // and opens the keyboard on resume.
        LinearLayout focusCatcher = (LinearLayout)getView().findViewById(R.id.focusCatcher);
        if(focusCatcher!=null)
        {
            focusCatcher.requestFocus();
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focusCatcher.getApplicationWindowToken(), 0);
        }
    }

    @Override
    public void onPause()
    {
        // stop listening to track changes while paused
        RMTrackDetailsV2.TRACK_CHANGED.deleteObserver(this);
        // This must come before mTrack is cleared, because SaveComment does nothing once mTrack is
        // null.
        SaveComment(txtComment.getText().toString());

        super.onPause();
        // Clearing mTrack makes all Save methods no-ops until onResume loads the track again.
        mTrack = null;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Writes every statistic using translated format strings. The height difference is derived
     * here: a maximum of 420 m and a minimum of 380 m are formatted as 40.
     */
    private void UpdateTrackData(final RMTrackLog track)
    {
        txtTrackingCreationDate.setText(track.getCreationDateTimeString());
        txtTrackingDuration.setText(track.getDurationString());
        txtTrackingMovementDuration.setText(track.getTimeInMotion());

        txtDistance.setText(String.format(CommonUtils.translateString("trackingFormatDistanceInKm"), track.getDistanceInKm()));
        txtAverageSpeed.setText(String.format(CommonUtils.translateString("trackingFormatSpeed"), track.getAverageSpeedInKmH()));
        txtMaxSpeed.setText(String.format(CommonUtils.translateString("trackingFormatSpeed"), track.getMaxSpeedInKmH()));

        txtAscent.setText(String.format(CommonUtils.translateString("trackingFormatAscent"), track.getAscentInM()));
        txtDescent.setText(String.format(CommonUtils.translateString("trackingFormatDescent"), track.getDescentInM()));
        txtMinAltitude.setText(String.format(CommonUtils.translateString("trackingFormatAltitude"), track.getMinAltitudeInM()));
        txtMaxAltitude.setText(String.format(CommonUtils.translateString("trackingFormatAltitude"), track.getMaxAltitudeInM()));
        txtHeightDiff.setText(String.format(CommonUtils.translateString("trackingFormatAltitude"), track.getMaxAltitudeInM()-track.getMinAltitudeInM()));

        // setText would fire the comment watcher, which calls SaveComment, then
        // updateTrackDetails, then this method again. Updating only on a real difference ends that
        // loop and leaves the text being typed alone.
        if(!txtComment.getText().toString().equals(track.getComment())) txtComment.setText(track.getComment());

        // The save button is enabled only while the track reports unsaved changes.
        buttonSave.setEnabled(mTrack.hasUnsavedChanges());
    }

    @Override
    public void update(Observable o, Object arg)
    {
        // Notifications whose argument is not an RMTrackLog are ignored.
        if ((arg instanceof RMTrackLog))
        {
            mTrack = (RMTrackLog)arg;
            UpdateTrackData(mTrack);
        }
    }

    /**
     * Applies only when a track is loaded and the track manager still knows its id. Afterwards
     * updateTrackDetails reloads and redraws it.
     */
    private void SaveName(String name)
    {
        if (mTrack!=null && trackManagerAPI.trackExists(mTrack.getTrackId()))
        {
            mTrack.setName(name);
            updateTrackDetails();
        }

    }

    /**
     * Same guard and refresh as SaveName, applied to the description.
     */
    private void SaveDescription(String description)
    {
        if (mTrack!=null && trackManagerAPI.trackExists(mTrack.getTrackId()))
        {
            mTrack.setDescription(description);
            updateTrackDetails();
        }

    }

    /**
     * Same guard and refresh as SaveName. It is called from the comment watcher and from onPause.
     */
    private void SaveComment(String comment)
    {
        if (mTrack!=null && trackManagerAPI.trackExists(mTrack.getTrackId()))
        {
            mTrack.setComment(comment);
            updateTrackDetails();
        }
    }
}
