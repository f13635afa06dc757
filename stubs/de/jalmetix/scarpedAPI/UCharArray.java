// Stand-in for the engine's SWIG vector UCharArray (std::vector<unsigned char>). Its elements are handed out as primitive short (as SWIG does), so it
// keeps its own list instead of extending SwigVector<Short>, whose get() returns the boxed type.
package de.jalmetix.scarpedAPI;

import java.util.ArrayList;

public class UCharArray {
    private final ArrayList<Short> items = new ArrayList<>();

    public UCharArray() {
    }

    public long size() {
        return items.size();
    }

    public short get(int i) {
        return items.get(i);
    }

    public void add(short value) {
        items.add(value);
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public void clear() {
        items.clear();
    }
}
