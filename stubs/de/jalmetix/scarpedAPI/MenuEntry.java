// Stand-in for the engine's MenuEntry: one entry of a menu from menus.json (see the content format in the README).
package de.jalmetix.scarpedAPI;

import org.json.JSONArray;
import org.json.JSONObject;

public class MenuEntry {

    private final JSONObject entry;

    MenuEntry(JSONObject entry) {
        this.entry = entry;
    }

    /** "RM_Button", "DS_VIEW", "DS_PAGER", "DS_BUTTON" ... (default "RM_Button"). */
    public String getType() {
        return entry.optString("type", "RM_Button");
    }

    public String getLinkType() {
        return entry.optString("linkType", "");
    }

    public String getLinkData() {
        return entry.optString("linkData", "");
    }

    /** Translation key of the label. */
    public String getLabel() {
        return entry.optString("label", "");
    }

    public String getSubLabel() {
        return entry.optString("subLabel", "");
    }

    public String getIconBaseName() {
        return entry.optString("icon", "");
    }

    public String getImageBaseName() {
        return entry.optString("image", "");
    }

    public String getGravity() {
        return entry.optString("gravity", "");
    }

    /** RGBA 0..1 from "labelBarColor": [r, g, b, a]; (-1, -1, -1, -1), i.e. no colour, when the entry has none. */
    public Vector4f getLabelBarColor() {
        JSONArray c = entry.optJSONArray("labelBarColor");
        if (c == null || c.length() < 3) {
            return new Vector4f(-1f, -1f, -1f, -1f);
        }
        return new Vector4f((float) c.optDouble(0), (float) c.optDouble(1), (float) c.optDouble(2), (float) c.optDouble(3, 1.0));
    }

    public long getMinCol() {
        return entry.optLong("minCol", 0);
    }

    public long getMaxCol() {
        return entry.optLong("maxCol", getMinCol());
    }

    public long getMinRow() {
        return entry.optLong("minRow", 0);
    }

    public long getMaxRow() {
        return entry.optLong("maxRow", getMinRow());
    }
}
