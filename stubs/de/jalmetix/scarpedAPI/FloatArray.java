// Stand-in for the engine's SWIG vector FloatArray (std::vector<float>). Its elements are handed out as primitive float (as SWIG does), so it
// keeps its own list instead of extending SwigVector<Float>, whose get() returns the boxed type.
package de.jalmetix.scarpedAPI;

import java.util.ArrayList;

public class FloatArray {
    private final ArrayList<Float> items = new ArrayList<>();

    public FloatArray() {
    }

    public long size() {
        return items.size();
    }

    public float get(int i) {
        return items.get(i);
    }

    public void add(float value) {
        items.add(value);
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public void clear() {
        items.clear();
    }
}
