package de.jalmetix.utils;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;

import de.jalmetix.ds.utils.DSUtils;
import de.jalmetix.dssbase.R;

import java.io.IOException;

/**
 * Service that registers the app with GCM to receive push notifications.
 */
public class RegistrationIntentService extends IntentService {
    private static final String TAG = RegistrationIntentService.class.getCanonicalName();
    private static final String[] TOPICS = {"global"};

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(this);
        try {
            // Register the app to Google Cloud messaging (GCM) and retrieve the token
            InstanceID instanceID = InstanceID.getInstance(this);
            String token = instanceID.getToken(getString(R.string.gcmSenderID),
                    "GCM", null);

            Log.i(TAG, "GCM Registration Token received");

            // send the token to our server and subscribe it to the topics
            sendRegistrationToServer(token);
            subscribeTopics(token);

            // Yes, we sent it successfully
            sharedPreferences.edit().putBoolean("GCM_SENT_TOKEN_TO_SERVER", true).apply();

        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
            ScarpedApp.getInstance().TrackEvent("GCMRegistration","TokenRefreshFailed", null);

            // If an exception occurred, mark the token as not sent
            sharedPreferences.edit().putBoolean("GCM_SENT_TOKEN_TO_SERVER", false).apply();
        }

        // Notify UI that registration has completed
        Intent registrationComplete = new Intent("GCM_REGISTRATION_COMPLETE");
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    /**
     * Registers the token at the server.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
        DSUtils.setGcmRegistrationToken(token);
    }

    /**
     * Subscribe to GCM topics.
     *
     * @param token GCM token
     * @throws IOException if unable to reach the GCM PubSub service
     */
    private void subscribeTopics(String token) throws IOException {
        GcmPubSub pubSub = GcmPubSub.getInstance(this);
        for (String topic : TOPICS) {
            // Topic names get the "/topics/" prefix, so "global" becomes "/topics/global".
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }

}
