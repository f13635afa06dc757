// Stand-in for the engine's SWIG std::vector wrappers: the base of every *Array class of this package.
package de.jalmetix.scarpedAPI;

import java.util.ArrayList;
import java.util.Collection;

public class SwigVector<T> {
    protected final ArrayList<T> items;

    public SwigVector() {
        items = new ArrayList<>();
    }

    public SwigVector(Collection<? extends T> values) {
        items = new ArrayList<>(values);
    }

    /**
     * SWIG's pointer constructor: the vector registered under cPtr in scarpedAPIJNI's handle table is
     * shared (not copied), as a SWIG proxy shares the native vector; 0 gives an empty vector. An owning
     * proxy takes the vector over, so its handle is released.
     */
    @SuppressWarnings("unchecked")
    protected SwigVector(long cPtr, boolean cMemoryOwn) {
        Object o = scarpedAPIJNI.getObject(cPtr);
        items = (o instanceof SwigVector) ? ((SwigVector<T>) o).items : new ArrayList<T>();
        if (cMemoryOwn) {
            scarpedAPIJNI.deleteHandle(cPtr);
        }
    }

    protected static long getCPtr(SwigVector<?> obj) {
        return scarpedAPIJNI.newHandle(obj);
    }

    public long size() {
        return items.size();
    }

    public T get(int i) {
        return items.get(i);
    }

    public void add(T value) {
        items.add(value);
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public void clear() {
        items.clear();
    }
}
