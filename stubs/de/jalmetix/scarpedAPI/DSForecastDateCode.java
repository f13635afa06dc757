// Stand-in for the engine's DSForecastDateCode (std::pair<date, weather code>): one forecast day.
package de.jalmetix.scarpedAPI;

import java.util.Date;

public class DSForecastDateCode {
    private final Date first;
    private final int second;

    DSForecastDateCode(Date first, int second) {
        this.first = first;
        this.second = second;
    }

    public Date getFirst() {
        return first;
    }

    public int getSecond() {
        return second;
    }
}
