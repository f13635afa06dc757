// Stand-in for Google Play services InstanceID (com.google.android.gms.iid), which no registry serves.
// Google's servers can't be had: one token per install and sender is made here and kept in the app's preferences.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
    private static InstanceID instance;
    private final SharedPreferences prefs;

    private InstanceID(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
    }

    public static synchronized InstanceID getInstance(Context context) {
        if (instance == null) {
            instance = new InstanceID(context);
        }
        return instance;
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        if (authorizedEntity == null || authorizedEntity.isEmpty()) {
            throw new IOException("INVALID_PARAMETERS");
        }
        String key = "token|" + authorizedEntity + "|" + scope;
        String token = prefs.getString(key, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(key, token).apply();
        }
        return token;
    }
}
