// Stand-in for the engine's ServerCommunicationAPI: creates the server-request objects. The servers can't be had;
// every request object works on the app's local server store (ScarpedApplication.getServerStoreDir(), see ServerStore).
package de.jalmetix.scarpedAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ServerCommunicationAPI {
    private static final List<ServerCommunicationAPI> instances = new ArrayList<>();

    private final ScarpedApplication app;
    private ServerStore store;
    private SkiAmadeServerRequests skiAmadeServerRequests;
    private POISearchServerRequests poiSearchServerRequests;
    private BerchtesgadenServerRequests berchtesgadenServerRequests;
    private KomootServerRequests komootServerRequests;

    public ServerCommunicationAPI(ScarpedApplication app) {
        this.app = app;
        synchronized (instances) {
            instances.add(this);
        }
    }

    /** The instance of the app whose configuration this is (BerchtesgadenServerRequests is built from the configuration only). */
    static ServerCommunicationAPI forConfiguration(ConfigurationAPI configurationAPI) {
        synchronized (instances) {
            for (int i = instances.size() - 1; i >= 0; i--) {
                if (instances.get(i).app.getConfigurationAPI() == configurationAPI) {
                    return instances.get(i);
                }
            }
            return instances.isEmpty() ? null : instances.get(instances.size() - 1);
        }
    }

    synchronized ServerStore store() {
        if (store == null) {
            store = ServerStore.forDir(new File(String.valueOf(app.getServerStoreDir())));
        }
        return store;
    }

    ScarpedApplication app() {
        return app;
    }

    public XLContentServerRequests createXLContentServerRequests() {
        return new XLContentServerRequests(this);
    }

    public DSServerRequests createDSServerRequests(String language) {
        return new DSServerRequests(this, language);
    }

    public synchronized SkiAmadeServerRequests getSkiAmadeServerRequests(DynamicRegionsAPI dynamicRegionsAPI) {
        if (skiAmadeServerRequests == null) {
            skiAmadeServerRequests = new SkiAmadeServerRequests(this, dynamicRegionsAPI);
        }
        return skiAmadeServerRequests;
    }

    public synchronized POISearchServerRequests getPOISearchServerRequests() {
        if (poiSearchServerRequests == null) {
            poiSearchServerRequests = new POISearchServerRequests(this);
        }
        return poiSearchServerRequests;
    }

    /** For BerchtesgadenUtils: the app's one Berchtesgaden request object. */
    public synchronized BerchtesgadenServerRequests getBerchtesgadenServerRequests() {
        if (berchtesgadenServerRequests == null) {
            berchtesgadenServerRequests = new BerchtesgadenServerRequests(
                    new SWIGTYPE_p_SharedPtrT_ConfigurationAPI_t(scarpedAPIJNI.newHandle(app.getConfigurationAPI()), false), null);
        }
        return berchtesgadenServerRequests;
    }

    /** For KomootUtils: the app's one Komoot request object. */
    public synchronized KomootServerRequests getKomootServerRequests() {
        if (komootServerRequests == null) {
            komootServerRequests = new KomootServerRequests(this);
        }
        return komootServerRequests;
    }
}
