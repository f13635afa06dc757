// Stand-in for the engine's std::pair<std::string, timestamp>: element of StringTimestampPairArray (a promotion region and its expiry).
package de.jalmetix.scarpedAPI;

import java.util.Date;

public class StringTimestampPair {
    private final String first;
    private final Date second;

    public StringTimestampPair(String first, Date second) {
        this.first = first;
        this.second = second;
    }

    public String getFirst() {
        return first;
    }

    public Date getSecond() {
        return second;
    }
}
