/*
 * Shows a single news view inside the content frame and keeps it current by listening for DS JSON
 * news updates while resumed. The position the user reached is kept in a static field on pause and
 * restored on resume, so it carries over to later instances of this screen. The other update
 * callbacks are ignored.
 */
package de.jalmetix.ds.main;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import de.jalmetix.ds.utils.DSNews;
import de.jalmetix.ds.utils.DSUtils;
import de.jalmetix.ds.utils.IDSJsonUpdatesCallback;
import de.jalmetix.dssbase.R;

public class DSNewsDetails extends DSActivity implements IDSJsonUpdatesCallback {

    DSNews mDSNews;
    /**
     * Static, so the last news position outlives this activity instance.
     */
    public static int currentNewsItem=0;

    @Override
    public void initialize(Bundle savedInstanceState) {
        super.initialize(savedInstanceState);

        mDSNews = new DSNews(this);

        View content = findViewById(R.id.content_frame);
         if(content instanceof ViewGroup) {
            ((ViewGroup) content).addView(mDSNews.getView(),0);
        }
    }

    /**
     * The listener is registered and the position restored before super.onResume runs.
     */
    @Override
    protected void onResume() {
        DSUtils.registerDSJsonUpdatesListener(this);
        mDSNews.setCurrentNewsPosition(currentNewsItem);
        super.onResume();
    }

    /**
     * The position is saved before unregistering, in the reverse order of onResume.
     */
    @Override
    protected void onPause() {
        currentNewsItem=mDSNews.getCurrentNewsPosition();
        DSUtils.unregisterDSJsonUpdatesListener(this);
        super.onPause();
    }

    /**
     * The null check covers an update that arrives before initialize has created the news view.
     */
    @Override
    public void OnNewsUpdates() {
        if(mDSNews!=null)
            mDSNews.update();
    }

    @Override
    public void OnSlopesUpdates(int regionID) {

    }

    @Override
    public void OnSkiCircuitsUpdates(int regionID) {

    }

    @Override
    public void OnLiftsUpdates(int regionID) {

    }

    @Override
    public void OnWeatherUpdates(int regionID) {

    }

    @Override
    public void OnWebcamsUpdates(int regionID) {

    }

    /**
     * Releases the news view's content when the activity is garbage collected.
     */
    @Override
    protected void finalize() throws Throwable {
        if(mDSNews!=null) {
            mDSNews.clear();
        }
        super.finalize();
    }
}
