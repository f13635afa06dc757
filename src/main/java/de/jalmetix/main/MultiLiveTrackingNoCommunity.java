/*
 * Asks for a numeric user id, stores it in the default shared preferences under "MLT_UID" and
 * restarts multi live tracking. initialize pre-fills the field with a stored id; actionStart
 * parses and saves it.
 */
package de.jalmetix.main;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import de.jalmetix.package_placeholder.R;
import de.jalmetix.utils.ScarpedApp;

public class MultiLiveTrackingNoCommunity extends MLTActivity {

    static final String TAG = "de.jalmetix.main.MultiLiveTrackingNoCommunity";

    SharedPreferences prefs;
    EditText mEditText;

    @Override
    public void initialize(Bundle savedInstanceState) {
        super.initialize(savedInstanceState);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        setContentView(R.layout.multi_live_tracking_start);

        mEditText = (EditText) findViewById(R.id.uid);
        // The default 0 stands for nothing stored, so a stored value at or below zero leaves the
        // field empty.
        long uid = prefs.getLong("MLT_UID", 0);
        if (uid > 0)
            mEditText.setText(Long.toString(uid));
    }

    public void actionStart(View target) {
        // Store uid as long
        try {
            // The text is parsed before anything is written, so empty or non-numeric input throws
            // first and skips both the save and the restart.
            prefs.edit()
                    .putLong("MLT_UID",
                            Long.parseLong(mEditText.getText().toString())).apply();
            ScarpedApp.restartMultiLiveTracking();
        } catch (Exception e) {
            // Tell the user the uid was not accepted
            mEditText.setError("Invalid uid");
        }
    }
}
