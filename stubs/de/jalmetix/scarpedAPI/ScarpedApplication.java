// Stand-in for the engine's ScarpedApplication: the root engine object. It is created with the persistents folder
// (the app's content: regions.json, menus.json, translations/, regions/, tracks/ ...), holds one instance of every
// *API (each built on first use as new X(this)) and runs the start-up sequence that SplashScreenAPI reports.
package de.jalmetix.scarpedAPI;

import java.io.File;

public class ScarpedApplication {

    private final String persistentsPath;
    private final SplashScreenAPI splashScreenAPI;
    private volatile boolean glStarted;

    private TrackManagerAPI trackManagerAPI;
    private DynamicRegionsAPI dynamicRegionsAPI;
    private ShapeDatabaseAPI shapeDatabaseAPI;
    private NavigationAPI navigationAPI;
    private InternationalizationAPI internationalizationAPI;
    private ScarpedRendererAPI scarpedRendererAPI;
    private ServerCommunicationAPI serverCommunicationAPI;
    private MenuStructureAPI menuStructureAPI;
    private OfflineCoverageAPI offlineCoverageAPI;
    private ShapeLayerAPI shapeLayerAPI;
    private DisplayInformationAPI displayInformationAPI;
    private RoutingAPI routingAPI;
    private GeographyAPI geographyAPI;
    private GeoProcessingAPI geoProcessingAPI;
    private ConfigurationAPI configurationAPI;
    private AssetLoaderAPI assetLoaderAPI;

    public ScarpedApplication(String persistentsPath) {
        this.persistentsPath = persistentsPath.endsWith("/") ? persistentsPath : persistentsPath + "/";
        splashScreenAPI = new SplashScreenAPI();
    }

    /**
     * The start-up sequence (blocking; ScarpedApp runs it on a background thread): checks the persistents folder,
     * builds every API (each loads its content), hands the renderer's set-up to the GL thread and reports each step
     * through SplashScreenAPI, ending with SplashFinished, or with SplashError if a step fails.
     */
    public void startup() {
        File dir = new File(persistentsPath);
        if (!dir.isDirectory() || !dir.canRead()) {
            splashScreenAPI.error("The data folder " + persistentsPath + " can't be read.");
            return;
        }
        Runnable[] steps = {
                this::getConfigurationAPI,
                this::getInternationalizationAPI,
                this::getDynamicRegionsAPI,
                this::getOfflineCoverageAPI,
                this::getMenuStructureAPI,
                this::getDisplayInformationAPI,
                this::getAssetLoaderAPI,
                this::getGeographyAPI,
                this::getGeoProcessingAPI,
                this::getShapeDatabaseAPI,
                this::getShapeLayerAPI,
                this::getTrackManagerAPI,
                this::getNavigationAPI,
                this::getRoutingAPI,
                this::getServerCommunicationAPI,
        };
        String[] names = {"configuration", "translations", "regions", "offline coverages", "menus", "display",
                "assets", "geography", "terrain", "shapes", "shape layers", "tracks", "navigation", "routing",
                "server communication"};
        int total = steps.length + 1;
        for (int i = 0; i < steps.length; i++) {
            splashScreenAPI.message("Loading " + names[i]);
            try {
                steps[i].run();
            } catch (RuntimeException e) {
                splashScreenAPI.error("Loading " + names[i] + " failed: " + e.getMessage());
                return;
            }
            splashScreenAPI.progress((i + 1) / (float) total);
        }
        // The renderer is set up on the thread that owns the GL context: the splash screen runs it when it receives
        // the SplashGLThreadCallback event (getScarpedRendererAPI() builds it at once if something asks earlier).
        splashScreenAPI.glThreadCallback(this::getScarpedRendererAPI);
        splashScreenAPI.progress(1f);
        splashScreenAPI.finished();
    }

    public String getPersistentsPath() {
        return persistentsPath;
    }

    /** The folder of the local server store: the system property scarped.serverStore, else <persistents>/server. */
    public File getServerStoreDir() {
        String dir = System.getProperty("scarped.serverStore");
        return (dir != null && !dir.isEmpty()) ? new File(dir) : new File(persistentsPath, "server");
    }

    /** The web login page; the servers are replaced by the local store, so the page is a file there. */
    public String getLoginUrl() {
        return "file://" + new File(getServerStoreDir(), "login.html").getAbsolutePath();
    }

    /** Base URL of the html pages and archives offered for download: the store's html folder. */
    public String getHtmlBaseUrl() {
        return "file://" + new File(getServerStoreDir(), "html").getAbsolutePath() + "/";
    }

    public boolean isSplashScreenAPIAvailable() {
        return splashScreenAPI != null;
    }

    public void startupGL() {
        glStarted = true;
    }

    public void shutdownGL() {
        glStarted = false;
    }

    /** True between startupGL() and shutdownGL(), i.e. while the app has a GL surface. */
    public boolean isGLStarted() {
        return glStarted;
    }

    /** Map tiles (x, y, zoom) that may not be offered, read from blocked_tiles.json ([[x, y, zoom], ...]). */
    public Vector3iArray getBlockedTiles() {
        Vector3iArray result = new Vector3iArray();
        org.json.JSONArray tiles = ContentFiles.readArray(new File(persistentsPath, "blocked_tiles.json"));
        for (int i = 0; i < tiles.length(); i++) {
            org.json.JSONArray t = tiles.optJSONArray(i);
            if (t != null && t.length() >= 3) {
                result.add(new Vector3i(t.optInt(0), t.optInt(1), t.optInt(2)));
            }
        }
        return result;
    }

    public SplashScreenAPI getSplashScreenAPI() {
        return splashScreenAPI;
    }

    public synchronized TrackManagerAPI getTrackManagerAPI() {
        if (trackManagerAPI == null) {
            trackManagerAPI = new TrackManagerAPI(this);
        }
        return trackManagerAPI;
    }

    public synchronized DynamicRegionsAPI getDynamicRegionsAPI() {
        if (dynamicRegionsAPI == null) {
            dynamicRegionsAPI = new DynamicRegionsAPI(this);
        }
        return dynamicRegionsAPI;
    }

    public synchronized ShapeDatabaseAPI getShapeDatabaseAPI() {
        if (shapeDatabaseAPI == null) {
            shapeDatabaseAPI = new ShapeDatabaseAPI(this);
        }
        return shapeDatabaseAPI;
    }

    public synchronized NavigationAPI getNavigationAPI() {
        if (navigationAPI == null) {
            navigationAPI = new NavigationAPI(this);
        }
        return navigationAPI;
    }

    public synchronized InternationalizationAPI getInternationalizationAPI() {
        if (internationalizationAPI == null) {
            internationalizationAPI = new InternationalizationAPI(this);
        }
        return internationalizationAPI;
    }

    public synchronized ScarpedRendererAPI getScarpedRendererAPI() {
        if (scarpedRendererAPI == null) {
            scarpedRendererAPI = new ScarpedRendererAPI(this);
        }
        return scarpedRendererAPI;
    }

    public synchronized ServerCommunicationAPI getServerCommunicationAPI() {
        if (serverCommunicationAPI == null) {
            serverCommunicationAPI = new ServerCommunicationAPI(this);
        }
        return serverCommunicationAPI;
    }

    public synchronized MenuStructureAPI getMenuStructureAPI() {
        if (menuStructureAPI == null) {
            menuStructureAPI = new MenuStructureAPI(this);
        }
        return menuStructureAPI;
    }

    public synchronized OfflineCoverageAPI getOfflineCoverageAPI() {
        if (offlineCoverageAPI == null) {
            offlineCoverageAPI = new OfflineCoverageAPI(this);
        }
        return offlineCoverageAPI;
    }

    public synchronized ShapeLayerAPI getShapeLayerAPI() {
        if (shapeLayerAPI == null) {
            shapeLayerAPI = new ShapeLayerAPI(this);
        }
        return shapeLayerAPI;
    }

    public synchronized DisplayInformationAPI getDisplayInformationAPI() {
        if (displayInformationAPI == null) {
            displayInformationAPI = new DisplayInformationAPI(this);
        }
        return displayInformationAPI;
    }

    public synchronized RoutingAPI getRoutingAPI() {
        if (routingAPI == null) {
            routingAPI = new RoutingAPI(this);
        }
        return routingAPI;
    }

    public synchronized GeographyAPI getGeographyAPI() {
        if (geographyAPI == null) {
            geographyAPI = new GeographyAPI(this);
        }
        return geographyAPI;
    }

    public synchronized GeoProcessingAPI getGeoProcessingAPI() {
        if (geoProcessingAPI == null) {
            geoProcessingAPI = new GeoProcessingAPI(this);
        }
        return geoProcessingAPI;
    }

    public synchronized ConfigurationAPI getConfigurationAPI() {
        if (configurationAPI == null) {
            configurationAPI = new ConfigurationAPI(this);
        }
        return configurationAPI;
    }

    public synchronized AssetLoaderAPI getAssetLoaderAPI() {
        if (assetLoaderAPI == null) {
            assetLoaderAPI = new AssetLoaderAPI(this);
        }
        return assetLoaderAPI;
    }
}
