// Stand-in for the engine's SWIG vector SizeTypeArray (std::vector<size_t>). Its elements are handed out as primitive long (as SWIG does), so it
// keeps its own list instead of extending SwigVector<Long>, whose get() returns the boxed type.
package de.jalmetix.scarpedAPI;

import java.util.ArrayList;

public class SizeTypeArray {
    private final ArrayList<Long> items = new ArrayList<>();

    public SizeTypeArray() {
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
