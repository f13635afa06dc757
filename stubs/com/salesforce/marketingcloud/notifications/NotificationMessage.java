// Stand-in for the Salesforce Marketing Cloud SDK's NotificationMessage, which no registry serves.
package com.salesforce.marketingcloud.notifications;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class NotificationMessage {
    private final Map<String, String> customKeys;

    public NotificationMessage(Map<String, String> customKeys) {
        this.customKeys = Collections.unmodifiableMap(new HashMap<>(customKeys));
    }

    public Map<String, String> customKeys() {
        return customKeys;
    }
}
