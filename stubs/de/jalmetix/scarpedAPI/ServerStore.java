// Stand-in helper for the servers the engine talks to (community, DS, SkiAmade, POI search, Komoot, Berchtesgaden):
// they can't be had, so their side is kept as JSON files in a local store folder (ScarpedApplication.getServerStoreDir()).
// One ServerStore per folder; it reads and writes the files, runs the asynchronous requests on one worker thread and
// polls the feed files for changes.
package de.jalmetix.scarpedAPI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

final class ServerStore {
    /** Seconds between two looks at the feed files while updates run. */
    static final long POLL_SECONDS = 5;

    private static final Map<String, ServerStore> stores = new HashMap<>();

    final File dir;
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "server-requests");
        t.setDaemon(true);
        return t;
    });
    private final ScheduledExecutorService poller = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "server-feeds");
        t.setDaemon(true);
        return t;
    });

    private ServerStore(File dir) {
        this.dir = dir;
    }

    static synchronized ServerStore forDir(File dir) {
        String key = dir.getAbsolutePath();
        ServerStore store = stores.get(key);
        if (store == null) {
            store = new ServerStore(dir);
            stores.put(key, store);
        }
        return store;
    }

    File file(String name) {
        return new File(dir, name);
    }

    /** The file's text, or null when it does not exist. */
    synchronized String readText(String name) {
        File f = file(name);
        if (!f.isFile()) {
            return null;
        }
        try {
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("server store: can't read " + f, e);
        }
    }

    synchronized JSONArray readArray(String name) {
        String text = readText(name);
        try {
            return text == null ? new JSONArray() : new JSONArray(text);
        } catch (JSONException e) {
            throw new IllegalStateException("server store: " + name + " is no JSON array", e);
        }
    }

    synchronized JSONObject readObject(String name) {
        String text = readText(name);
        try {
            return text == null ? new JSONObject() : new JSONObject(text);
        } catch (JSONException e) {
            throw new IllegalStateException("server store: " + name + " is no JSON object", e);
        }
    }

    synchronized void write(String name, Object json) {
        File f = file(name);
        try {
            f.getParentFile().mkdirs();
            String text = json instanceof JSONObject ? ((JSONObject) json).toString(2)
                    : json instanceof JSONArray ? ((JSONArray) json).toString(2) : String.valueOf(json);
            File part = new File(f.getPath() + ".part"); // a reader outside the lock sees the old or the new file whole
            Files.write(part.toPath(), text.getBytes(StandardCharsets.UTF_8));
            Files.move(part.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("server store: can't write " + f, e);
        }
    }

    synchronized void delete(String name) {
        file(name).delete();
    }

    /** Runs a request on the worker thread (answers of the *Async calls come from there). */
    void async(Runnable request) {
        worker.execute(request);
    }

    /** Runs task now and then every POLL_SECONDS until the returned handle is cancelled. */
    java.util.concurrent.ScheduledFuture<?> poll(Runnable task) {
        return poller.scheduleWithFixedDelay(task, 0, POLL_SECONDS, TimeUnit.SECONDS);
    }

    // ---- JSON helpers

    static JSONObject object(JSONArray array, int i) {
        JSONObject o = array.optJSONObject(i);
        return o == null ? new JSONObject() : o;
    }

    static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A text of a feed entry: either a plain string or an object of texts per language code
     * ({"en": "...", "de": "..."}); then the given language, else English, else the first one.
     */
    static String text(JSONObject o, String key, String lang) {
        Object value = o.opt(key);
        if (value instanceof JSONObject) {
            JSONObject texts = (JSONObject) value;
            if (lang != null && texts.has(lang)) {
                return texts.optString(lang);
            }
            if (texts.has("en")) {
                return texts.optString("en");
            }
            java.util.Iterator<String> keys = texts.keys();
            return keys.hasNext() ? texts.optString(keys.next()) : "";
        }
        return value == null || value == JSONObject.NULL ? "" : String.valueOf(value);
    }

    private static final String[] DATE_FORMATS = {"yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm",
            "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "HH:mm"};

    /**
     * A date of a feed entry: milliseconds since 1970 or a text in one of DATE_FORMATS (local time;
     * "HH:mm" is a time of day); missing gives the epoch.
     */
    static Date date(JSONObject o, String key) {
        Object value = o.opt(key);
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        if (value instanceof String) {
            String s = ((String) value).trim();
            if (s.endsWith("Z")) {
                s = s.substring(0, s.length() - 1) + "+0000";
            }
            for (String format : DATE_FORMATS) {
                SimpleDateFormat f = new SimpleDateFormat(format, java.util.Locale.ROOT);
                f.setLenient(false);
                java.text.ParsePosition pos = new java.text.ParsePosition(0);
                Date d = f.parse(s, pos);
                if (d != null && pos.getIndex() == s.length()) {
                    return d;
                }
            }
            throw new IllegalStateException("server store: " + key + " \"" + value + "\" is no date");
        }
        return new Date(0);
    }
}
