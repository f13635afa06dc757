// Stand-in for the engine's MenuListing: the entries of one menu from menus.json, with the icon and text sizes of
// the menu file.
package de.jalmetix.scarpedAPI;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

public class MenuListing {

    private final List<MenuEntry> entries = new ArrayList<>();
    private final float iconSizeDiP;
    private final float textSizePt;

    MenuListing(JSONArray entries, float iconSizeDiP, float textSizePt) {
        for (int i = 0; entries != null && i < entries.length(); i++) {
            this.entries.add(new MenuEntry(entries.optJSONObject(i)));
        }
        this.iconSizeDiP = iconSizeDiP;
        this.textSizePt = textSizePt;
    }

    public long getMenuEntryCount() {
        return entries.size();
    }

    /** The entry at index; null if there is none. */
    public MenuEntry getMenuEntry(long index) {
        return (index >= 0 && index < entries.size()) ? entries.get((int) index) : null;
    }

    public float getIconSizeDiP() {
        return iconSizeDiP;
    }

    public float getTextSizePt() {
        return textSizePt;
    }
}
