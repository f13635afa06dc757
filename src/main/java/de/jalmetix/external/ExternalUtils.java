/*
 * Static pass-throughs to DSUtils for the current region title and for an Intent that shows a
 * webcam URL.
 */
package de.jalmetix.external;

import android.content.Intent;

import de.jalmetix.ds.utils.DSUtils;

/**
 * Groups some externally accessible functions.
 */
public class ExternalUtils {

    public static String getCurrentRegionTitle() {
        return de.jalmetix.ds.utils.DSUtils.getCurrentRegionTitle();
    }

    public static Intent getWebcamIntent(String webcamURL) {
        return DSUtils.getWebcamIntent(webcamURL);
    }

}
