// Stand-in for the engine's AssetLoaderAPI. The app only makes sure it exists before it loads the splash images
// itself from the persistents folder; no member is called.
package de.jalmetix.scarpedAPI;

public class AssetLoaderAPI {

    public AssetLoaderAPI(ScarpedApplication app) {
    }
}
