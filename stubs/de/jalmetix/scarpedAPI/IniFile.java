// Stand-in for the INI accessor that the engine's DynamicRegionsAPI.getINIFile(region) returns: the region's
// settings, keyed "SECTION/KEY" (from the "ini" object of the region in regions.json).
package de.jalmetix.scarpedAPI;

import org.json.JSONObject;

public class IniFile {

    private final JSONObject values;

    IniFile(JSONObject values) {
        this.values = values;
    }

    /** The value of key ("SECTION/KEY"); "" when the region has no such setting. */
    public String getString(String key) {
        return values.optString(key, "");
    }
}
