// Stand-in for Mapbox 6.8.1's OfflineManager, compiled over the AAR's class (same name wins): the real one
// keeps the offline database in the native libmapbox-gl, which can't load here. The regions (id, tile
// pyramid definition, metadata) are kept in a JSON file in the map cache folder, so they outlive a restart.
package com.mapbox.mapboxsdk.offline;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.storage.FileSource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A single instance per process keeps the regions in an insertion-ordered map under its lock. It
 * rewrites the whole JSON file after every create, delete or metadata change, and reads the file
 * back once when it is built, taking the next id from the largest stored one. Callbacks always run
 * later on the main thread.
 */
public class OfflineManager {
    private static OfflineManager instance;

    private final File store;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<Long, OfflineRegion> regions = new LinkedHashMap<>();
    private long nextId = 1;
    private long tileCountLimit = 6000;

    public interface ListOfflineRegionsCallback {
        void onList(OfflineRegion[] offlineRegions);

        void onError(String error);
    }

    public interface CreateOfflineRegionCallback {
        void onCreate(OfflineRegion offlineRegion);

        void onError(String error);
    }

    public interface MergeOfflineRegionsCallback {
        void onMerge(OfflineRegion[] offlineRegions);

        void onError(String error);
    }

    private OfflineManager(Context context) {
        store = new File(FileSource.getResourcesCachePath(context), "mbgl-offline-regions.json");
        load();
    }

    public static synchronized OfflineManager getInstance(Context context) {
        if (instance == null) {
            instance = new OfflineManager(context.getApplicationContext());
        }
        return instance;
    }

    public void listOfflineRegions(final ListOfflineRegionsCallback callback) {
        final OfflineRegion[] list;
        synchronized (this) {
            list = regions.values().toArray(new OfflineRegion[0]);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onList(list);
            }
        });
    }

    public void createOfflineRegion(OfflineRegionDefinition definition, byte[] metadata, final CreateOfflineRegionCallback callback) {
        if (!LatLngBounds.world().contains(definition.getBounds())) {
            final String error = "Offline region definition bounds invalid: " + definition.getBounds();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(error);
                }
            });
            return;
        }
        final OfflineRegion region;
        synchronized (this) {
            region = new OfflineRegion(this, nextId++, definition, metadata);
            regions.put(region.getID(), region);
            save();
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onCreate(region);
            }
        });
    }

    /** Merging needs a second offline database, which only the native library could read. */
    public void mergeOfflineRegions(String path, final MergeOfflineRegionsCallback callback) {
        // Merges nothing and only reports an error, unlike the SDK, which copies the regions of
        // the given database into this one and passes them to onMerge.
        final String error = new File(path).canRead() ? "Offline databases can't be merged without the native map library." : "Secondary database needs to be located in a readable path.";
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onError(error);
            }
        });
    }

    public synchronized void setOfflineMapboxTileCountLimit(long limit) {
        tileCountLimit = limit;
    }

    synchronized long getOfflineMapboxTileCountLimit() {
        return tileCountLimit;
    }

    Handler getHandler() {
        return handler;
    }

    synchronized void delete(OfflineRegion region) {
        regions.remove(region.getID());
        save();
    }

    synchronized void save() {
        try {
            JSONArray list = new JSONArray();
            for (OfflineRegion region : regions.values()) {
                OfflineTilePyramidRegionDefinition d = (OfflineTilePyramidRegionDefinition) region.getDefinition();
                JSONObject o = new JSONObject();
                o.put("id", region.getID());
                o.put("styleURL", d.getStyleURL());
                o.put("north", d.getBounds().getLatNorth());
                o.put("east", d.getBounds().getLonEast());
                o.put("south", d.getBounds().getLatSouth());
                o.put("west", d.getBounds().getLonWest());
                o.put("minZoom", d.getMinZoom());
                o.put("maxZoom", Double.isInfinite(d.getMaxZoom()) ? -1 : d.getMaxZoom());
                o.put("pixelRatio", d.getPixelRatio());
                o.put("metadata", Base64.encodeToString(region.getMetadata(), Base64.NO_WRAP));
                list.put(o);
            }
            store.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(store)) {
                out.write(list.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException | IOException e) {
            throw new IllegalStateException("offline regions could not be saved", e);
        }
    }

    private void load() {
        if (!store.exists()) {
            return;
        }
        try {
            JSONArray list = new JSONArray(new String(Files.readAllBytes(store.toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < list.length(); i++) {
                JSONObject o = list.getJSONObject(i);
                double maxZoom = o.getDouble("maxZoom");
                OfflineTilePyramidRegionDefinition d = new OfflineTilePyramidRegionDefinition(o.optString("styleURL", null),
                        LatLngBounds.from(o.getDouble("north"), o.getDouble("east"), o.getDouble("south"), o.getDouble("west")),
                        o.getDouble("minZoom"), maxZoom < 0 ? Double.POSITIVE_INFINITY : maxZoom, (float) o.getDouble("pixelRatio"));
                OfflineRegion region = new OfflineRegion(this, o.getLong("id"), d, Base64.decode(o.getString("metadata"), Base64.NO_WRAP));
                regions.put(region.getID(), region);
                nextId = Math.max(nextId, region.getID() + 1);
            }
        } catch (JSONException | IOException e) {
            throw new IllegalStateException("offline regions could not be read from " + store, e);
        }
    }

}
