// Stand-in for the engine's SWIG vector IntArray (std::vector<int>). Its elements are handed out as primitive int (as SWIG does), so it
// keeps its own list instead of extending SwigVector<Integer>, whose get() returns the boxed type.
package de.jalmetix.scarpedAPI;

import java.util.ArrayList;

public class IntArray {
    private final ArrayList<Integer> items = new ArrayList<>();

    public IntArray() {
    }

    public long size() {
        return items.size();
    }

    public int get(int i) {
        return items.get(i);
    }

    public void add(int value) {
        items.add(value);
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public void clear() {
        items.clear();
    }
}
