// Stand-in for Google Play services GcmPubSub (com.google.android.gms.gcm), which no registry serves.
// Google's servers can't be had: the topics subscribed for each token are kept in the app's preferences.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class GcmPubSub {
    private static GcmPubSub instance;
    private final SharedPreferences prefs;

    private GcmPubSub(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("com.google.android.gms.gcm", Context.MODE_PRIVATE);
    }

    public static synchronized GcmPubSub getInstance(Context context) {
        if (instance == null) {
            instance = new GcmPubSub(context);
        }
        return instance;
    }

    public void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
        if (registrationToken == null || topic == null || !topic.startsWith("/topics/")) {
            throw new IOException("INVALID_PARAMETERS");
        }
        Set<String> topics = new HashSet<>(prefs.getStringSet("topics|" + registrationToken, new HashSet<String>()));
        topics.add(topic);
        prefs.edit().putStringSet("topics|" + registrationToken, topics).apply();
    }
}
