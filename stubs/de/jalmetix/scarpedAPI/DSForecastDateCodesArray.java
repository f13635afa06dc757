// Stand-in for the engine's DSForecastDateCodesArray (std::vector<DSForecastDateCode>).
package de.jalmetix.scarpedAPI;

public class DSForecastDateCodesArray extends SwigVector<DSForecastDateCode> {
    public DSForecastDateCodesArray() {
    }
}
