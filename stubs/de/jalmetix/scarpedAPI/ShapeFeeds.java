// Stand-in helper of the engine's shape status feeds (no counterpart in the app's API): the servers that
// send lift/slope open states and path conditions can't be had, so both are read from JSON files in the
// server store folder (system property scarped.serverStore, else <persistents>/server):
// open_status.json {"date": millis, "shapes": {"<shapeId>": 0 closed | 1 open | 2 unknown}} and
// path_conditions.json [{"shape": id, "status": "green|yellow|red|red_and_blocked", "text": ".."|{"en": ..}}].
// Each file is read again whenever it changes.
package de.jalmetix.scarpedAPI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

final class ShapeFeeds {
    private final ScarpedApplication app;
    private File openStatusFile;
    private long openStatusStamp;
    private Object openStatusValue;
    private File pathConditionsFile;
    private long pathConditionsStamp;
    private Object pathConditionsValue;

    ShapeFeeds(ScarpedApplication app) {
        this.app = app;
    }

    /** open_status.json as an object, or null when absent or unreadable. */
    synchronized JSONObject openStatus() {
        File f = new File(app.getServerStoreDir(), "open_status.json");
        long stamp = f.isFile() ? f.lastModified() ^ f.length() : -1;
        if (!f.equals(openStatusFile) || stamp != openStatusStamp) {
            openStatusFile = f;
            openStatusStamp = stamp;
            openStatusValue = read(f, false);
        }
        return (JSONObject) openStatusValue;
    }

    /** path_conditions.json as an array, or null when absent or unreadable. */
    synchronized JSONArray pathConditions() {
        File f = new File(app.getServerStoreDir(), "path_conditions.json");
        long stamp = f.isFile() ? f.lastModified() ^ f.length() : -1;
        if (!f.equals(pathConditionsFile) || stamp != pathConditionsStamp) {
            pathConditionsFile = f;
            pathConditionsStamp = stamp;
            pathConditionsValue = read(f, true);
        }
        return (JSONArray) pathConditionsValue;
    }

    private static Object read(File f, boolean array) {
        if (!f.isFile()) {
            return null;
        }
        try {
            String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            return array ? new JSONArray(text) : new JSONObject(text);
        } catch (IOException | JSONException e) {
            return null;
        }
    }
}
