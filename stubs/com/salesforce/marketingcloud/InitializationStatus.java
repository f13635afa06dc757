// Stand-in for the Salesforce Marketing Cloud SDK's InitializationStatus, which no registry serves.
// Computed at init: without Play services or without the notification permission the push part is
// degraded; a config without sender id fails.
package com.salesforce.marketingcloud;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class InitializationStatus {
    public enum Status {
        SUCCESS, COMPLETED_WITH_DEGRADED_FUNCTIONALITY, FAILED
    }

    private final Status status;
    private final int playServicesStatus;
    private final boolean messagingPermissionError;

    private InitializationStatus(Status status, int playServicesStatus, boolean messagingPermissionError) {
        this.status = status;
        this.playServicesStatus = playServicesStatus;
        this.messagingPermissionError = messagingPermissionError;
    }

    static InitializationStatus check(Context context, MarketingCloudConfig config) {
        if (config.senderId() == null || config.senderId().isEmpty()) {
            return new InitializationStatus(Status.FAILED, ConnectionResult.SUCCESS, false);
        }
        int play = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        boolean permission = Build.VERSION.SDK_INT >= 33
                && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED;
        boolean degraded = play != ConnectionResult.SUCCESS || permission;
        return new InitializationStatus(degraded ? Status.COMPLETED_WITH_DEGRADED_FUNCTIONALITY : Status.SUCCESS, play, permission);
    }

    public boolean isUsable() {
        return status != Status.FAILED;
    }

    public Status status() {
        return status;
    }

    public int playServicesStatus() {
        return playServicesStatus;
    }

    public boolean messagingPermissionError() {
        return messagingPermissionError;
    }

    /**
     * This always gives false here, while the SDK reports whether updating the security provider
     * through Play services failed at init.
     */
    public boolean sslProviderEnablementError() {
        return false;
    }
}
