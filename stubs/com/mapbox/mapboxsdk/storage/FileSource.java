// Stand-in for Mapbox 6.8.1's FileSource, compiled over the AAR's class (same name wins): the real one
// drives the native libmapbox-gl, which can't load here. Keeps the access token, API base URL and the
// activation count in Java; the cache paths are the app's files and cache folders.
package com.mapbox.mapboxsdk.storage;

import android.content.Context;
import android.os.Environment;

/**
 * Paths are fixed from the first context seen, and the activation count never goes below zero.
 */
public class FileSource {
    private static FileSource INSTANCE;
    private static String resourcesCachePath;
    private static String internalCachePath;

    private int activations;
    private String accessToken;
    private String apiBaseUrl;
    private ResourceTransformCallback resourceTransform;

    public interface ResourceTransformCallback {
        String onURL(int kind, String url);
    }

    private FileSource() {
    }

    public static synchronized FileSource getInstance(Context context) {
        if (INSTANCE == null) {
            initializeFileDirsPaths(context);
            INSTANCE = new FileSource();
        }
        return INSTANCE;
    }

    public static String getCachePath(Context context) {
        // Always the internal files folder, whereas the SDK can use external storage when the
        // app's manifest asks for it.
        return context.getApplicationContext().getFilesDir().getAbsolutePath();
    }

    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    public static synchronized void initializeFileDirsPaths(Context context) {
        if (resourcesCachePath == null) {
            resourcesCachePath = getCachePath(context);
            internalCachePath = context.getApplicationContext().getCacheDir().getAbsolutePath();
        }
    }

    public static String getResourcesCachePath(Context context) {
        initializeFileDirsPaths(context);
        return resourcesCachePath;
    }

    public static String getInternalCachePath(Context context) {
        initializeFileDirsPaths(context);
        return internalCachePath;
    }

    public synchronized boolean isActivated() {
        return activations > 0;
    }

    public synchronized void activate() {
        activations++;
    }

    public synchronized void deactivate() {
        if (activations > 0) {
            activations--;
        }
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setApiBaseUrl(String baseUrl) {
        this.apiBaseUrl = baseUrl;
    }

    public void setResourceTransform(ResourceTransformCallback callback) {
        this.resourceTransform = callback;
    }
}
