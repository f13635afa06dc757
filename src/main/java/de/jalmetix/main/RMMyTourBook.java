package de.jalmetix.main;

import android.os.Bundle;
import android.view.View;

import de.jalmetix.package_placeholder.R;
import de.jalmetix.scarpedAPI.TrackManagerAPI;
import de.jalmetix.tracker.RMMyTracksHost;
import de.jalmetix.utils.CommonUtils;
import de.jalmetix.utils.QuickLinkFactory;

/**
 * Tour book screen; the public action* methods take a View so layout click handlers can call them.
 */
public class RMMyTourBook extends RMActivity implements View.OnClickListener {

    @Override
    public void initialize(Bundle savedInstanceState) {
        super.initialize(savedInstanceState);

        setContentView(R.layout.rm_my_tour_book);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.tableRowMyTours:
                break;

            case R.id.tableRowTourSuggestions:

                break;

            case R.id.tableRowGPXImports:

                break;

            case R.id.tableRowShareTour:

                break;

            case R.id.tableRowEditProfile:

                break;
        }
    }

    private void init() {
    }

    private void initToolbar() {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Starte die Bewegungsaufzeichnung
     * @param v View Object
     */
    public void actionRecord(View v){

        // Starts recording with an empty title.
        QuickLinkFactory.startActivity(this, QuickLinkFactory.IntentActionTracking, "");
    }

    /**
     * Sende Intent an den TrackManager für die Liste "Own Tracks of User"
     * @param v View Object
     */
    public void actionMytours(View v){

        // The tab is stored in a static field before the track manager starts, so the manager
        // opens on the user's own tracks. The last action to run decides the tab.
        RMMyTracksHost.currentTab = TrackManagerAPI.getOriginGroupOwn();
        QuickLinkFactory.startActivity(this, QuickLinkFactory.IntentActionTrackManager, CommonUtils.translateString("UserTracking"));
    }

    /**
     * Sende Intent an den TrackManager für die Liste "Imported Tracks"
     * @param v View Object
     */
    public void actionImportedtours(View v){

        // Same pattern, but the manager opens on the imported group.
        RMMyTracksHost.currentTab = TrackManagerAPI.getOriginGroupImported();
        QuickLinkFactory.startActivity(this, QuickLinkFactory.IntentActionTrackManager, CommonUtils.translateString("GPXImports"));
    }

    /**
     * Sende Intent an den TrackManager für die Liste "Shared Tracks"
     * @param v View Object
     */
    public void actionSharedtours(View v){

        // Same pattern, but the manager opens on the shared group.
        RMMyTracksHost.currentTab = TrackManagerAPI.getOriginGroupShared();
        QuickLinkFactory.startActivity(this, QuickLinkFactory.IntentActionTrackManager, CommonUtils.translateString("SharedTrack"));
    }

    /**
     * Open Tour Suggestions
     * @param v View Object
     */
    public void actionTourSuggestions(View v){

        // The tab is not set here; only the suggestions screen is opened.
        QuickLinkFactory.startActivity(this, QuickLinkFactory.IntentActionTourSuggestions, CommonUtils.translateString("TourSuggestions"));
    }
}
