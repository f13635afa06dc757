// Stand-in for the Salesforce Marketing Cloud SDK's NotificationManager, which no registry serves.
package com.salesforce.marketingcloud.notifications;

import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

public class NotificationManager {
    public static final String DEFAULT_CHANNEL_ID = "com.marketingcloud.default";

    public interface NotificationLaunchIntentProvider {
        PendingIntent getNotificationPendingIntent(Context context, NotificationMessage message);
    }

    public interface NotificationChannelIdProvider {
        String getNotificationChannelId(Context context, NotificationMessage message);
    }

    public static String createDefaultNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= 26) {
            android.app.NotificationManager nm = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm.getNotificationChannel(DEFAULT_CHANNEL_ID) == null) {
                nm.createNotificationChannel(new NotificationChannel(DEFAULT_CHANNEL_ID, "Marketing", android.app.NotificationManager.IMPORTANCE_DEFAULT));
            }
        }
        return DEFAULT_CHANNEL_ID;
    }
}
