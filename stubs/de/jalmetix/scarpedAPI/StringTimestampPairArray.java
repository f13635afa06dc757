// Stand-in for the engine's StringTimestampPairArray (std::vector<std::pair<std::string, timestamp>>).
package de.jalmetix.scarpedAPI;

public class StringTimestampPairArray extends SwigVector<StringTimestampPair> {
    public StringTimestampPairArray() {
    }

    public StringTimestampPairArray(long cPtr, boolean cMemoryOwn) {
        super(cPtr, cMemoryOwn);
    }
}
