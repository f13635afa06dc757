// Stand-in for the engine's SWIG vector UIntArray (std::vector<uint32_t>: region and coverage indices, user, group and session ids). Its elements are handed out as primitive long (as SWIG does), so it
// keeps its own list instead of extending SwigVector<Long>, whose get() returns the boxed type.
package de.jalmetix.scarpedAPI;

import java.util.ArrayList;

public class UIntArray {
    private final ArrayList<Long> items = new ArrayList<>();

    public UIntArray() {
    }

    public long size() {
        return items.size();
    }

    public long get(int i) {
        return items.get(i);
    }

    public void add(long value) {
        items.add(value);
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public void clear() {
        items.clear();
    }
}
