// Stand-in for the engine's DSPushNotification: one push message of the store's ds/push.json, its text and link per language.
package de.jalmetix.scarpedAPI;

import org.json.JSONObject;

public class DSPushNotification {
    private final JSONObject json;

    DSPushNotification(JSONObject json) {
        this.json = json;
    }

    public String getMessage(String lang) {
        return ServerStore.text(json, "message", lang);
    }

    public String getLink(String lang) {
        return ServerStore.text(json, "link", lang);
    }
}
