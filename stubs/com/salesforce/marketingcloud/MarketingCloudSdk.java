// Stand-in for the Salesforce Marketing Cloud SDK (com.salesforce.marketingcloud), which no registry serves.
// A messaging service that can't be had: init checks the config and reports its status to the listener on
// the main thread; the registration edits, the push switch, the geofence switch and the listeners are kept.
package com.salesforce.marketingcloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.salesforce.marketingcloud.messages.RegionMessageManager;
import com.salesforce.marketingcloud.messages.push.PushMessageManager;
import com.salesforce.marketingcloud.registration.RegistrationManager;

import java.util.ArrayList;
import java.util.List;

public class MarketingCloudSdk {
    private static MarketingCloudSdk instance;
    private static boolean initializing;
    private static final List<WhenReadyListener> waiting = new ArrayList<>();

    private final MarketingCloudConfig config;
    /**
     * These managers hold their state only in memory, while the SDK's own managers also send
     * registration and push settings to the Marketing Cloud servers.
     */
    private final RegistrationManager registrationManager = new RegistrationManager();
    private final PushMessageManager pushMessageManager = new PushMessageManager();
    private final RegionMessageManager regionMessageManager;

    public interface InitializationListener {
        void complete(InitializationStatus status);
    }

    public interface WhenReadyListener {
        void ready(MarketingCloudSdk sdk);
    }

    private MarketingCloudSdk(MarketingCloudConfig config) {
        this.config = config;
        this.regionMessageManager = new RegionMessageManager(config.geofencingEnabled());
    }

    public static synchronized void init(final Context context, final MarketingCloudConfig config, final InitializationListener listener) {
        if (instance != null || initializing) {
            return;
        }
        initializing = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                InitializationStatus status = InitializationStatus.check(context, config);
                List<WhenReadyListener> ready;
                synchronized (MarketingCloudSdk.class) {
                    initializing = false;
                    if (status.isUsable()) {
                        instance = new MarketingCloudSdk(config);
                    }
                    ready = new ArrayList<>(waiting);
                    waiting.clear();
                }
                if (listener != null) {
                    listener.complete(status);
                }
                if (instance != null) {
                    for (WhenReadyListener l : ready) {
                        l.ready(instance);
                    }
                }
            }
        });
    }

    public static synchronized MarketingCloudSdk getInstance() {
        if (instance == null) {
            throw new IllegalStateException("MarketingCloudSdk#init must be called before calling MarketingCloudSdk#getInstance.");
        }
        return instance;
    }

    public static void requestSdk(final WhenReadyListener listener) {
        synchronized (MarketingCloudSdk.class) {
            if (instance == null) {
                waiting.add(listener);
                return;
            }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.ready(instance);
            }
        });
    }

    public RegistrationManager getRegistrationManager() {
        return registrationManager;
    }

    public PushMessageManager getPushMessageManager() {
        return pushMessageManager;
    }

    public RegionMessageManager getRegionMessageManager() {
        return regionMessageManager;
    }
}
