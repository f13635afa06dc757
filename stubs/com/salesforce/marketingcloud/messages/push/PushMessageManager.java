// Stand-in for the Salesforce Marketing Cloud SDK's PushMessageManager, which no registry serves.
// Keeps the push switch and hands silent pushes to the registered listeners.
package com.salesforce.marketingcloud.messages.push;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PushMessageManager {
    private boolean pushEnabled;
    private final List<SilentPushListener> silentPushListeners = new ArrayList<>();

    public interface SilentPushListener {
        void silentPushReceived(Map<String, String> custom);
    }

    public void enablePush() {
        pushEnabled = true;
    }

    public boolean isPushEnabled() {
        return pushEnabled;
    }

    public void registerSilentPushListener(SilentPushListener listener) {
        silentPushListeners.add(listener);
    }

    /** Delivers a silent push (its custom keys) to the listeners, as the push service would; only when push is on. */
    public boolean handleMessage(Map<String, String> custom) {
        if (!pushEnabled) {
            return false;
        }
        for (SilentPushListener l : new ArrayList<>(silentPushListeners)) {
            l.silentPushReceived(custom);
        }
        return true;
    }
}
