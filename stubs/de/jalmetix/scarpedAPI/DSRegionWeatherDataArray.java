// Stand-in for the engine's DSRegionWeatherDataArray (std::vector<DSRegionWeatherData>).
package de.jalmetix.scarpedAPI;

public class DSRegionWeatherDataArray extends SwigVector<DSRegionWeatherData> {
    public DSRegionWeatherDataArray() {
    }
}
