// Stand-in for the engine's MenuStructureAPI: the main menu and the quick-link menus (action bar menus per screen
// link type, and the "drawer"), read from menus.json in the persistents folder (see the content format in the README).
package de.jalmetix.scarpedAPI;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;

public class MenuStructureAPI {

    private final JSONObject menus;
    private final float iconSizeDiP;
    private final float textSizePt;

    public MenuStructureAPI(ScarpedApplication app) {
        menus = ContentFiles.readObject(new File(app.getPersistentsPath(), "menus.json"));
        iconSizeDiP = (float) menus.optDouble("iconSizeDiP", 48.0);
        textSizePt = (float) menus.optDouble("textSizePt", 14.0);
    }

    public MenuListing getMainMenu() {
        return getMainMenu(false);
    }

    /** The main menu; in landscape the "mainMenuLandscape" list if the file has one. */
    public MenuListing getMainMenu(boolean landscape) {
        JSONArray entries = landscape && menus.has("mainMenuLandscape") ? menus.optJSONArray("mainMenuLandscape") : menus.optJSONArray("mainMenu");
        return new MenuListing(entries, iconSizeDiP, textSizePt);
    }

    public boolean hasQuickLinkMenu(String linkType) {
        JSONObject quickLinkMenus = menus.optJSONObject("quickLinkMenus");
        return quickLinkMenus != null && linkType != null && quickLinkMenus.has(linkType);
    }

    /** The quick-link menu of the link type; empty if the file has none for it. */
    public MenuListing getQuickLinkMenu(String linkType) {
        JSONObject quickLinkMenus = menus.optJSONObject("quickLinkMenus");
        JSONArray entries = (quickLinkMenus == null || linkType == null) ? null : quickLinkMenus.optJSONArray(linkType);
        return new MenuListing(entries, iconSizeDiP, textSizePt);
    }
}
