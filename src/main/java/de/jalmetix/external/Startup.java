package de.jalmetix.external;

import android.app.Application;

import de.jalmetix.ds.utils.DSUtils;

/**
 * Class that is used by app applications to run things on application startup.
 */
public class Startup {
    public static void onStartup(Application application) {
        // DSUtils is initialized before automatic WiFi is started.
        DSUtils.initialize();
        DSUtils.startWiFiAuto();
    }

}
