// Stand-in for the engine's ConfigurationAPI. The app only holds it and hands it (as a SWIG shared pointer) to the
// server-request objects, which use it to find their application; no member is called.
package de.jalmetix.scarpedAPI;

public class ConfigurationAPI {

    public ConfigurationAPI(ScarpedApplication app) {
    }
}
