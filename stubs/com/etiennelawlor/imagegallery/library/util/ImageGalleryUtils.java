// Stand-in for lawloretienne ImageGallery's ImageGalleryUtils, which no registry serves.
package com.etiennelawlor.imagegallery.library.util;

import android.content.Context;
import android.content.res.Configuration;
import android.util.TypedValue;

public class ImageGalleryUtils {

    public static boolean isInLandscapeMode(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static int dp2px(Context context, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }
}
