/*
 * A single no-argument notice that the shape layers have changed.
 */
package de.jalmetix.interfaces;

public interface IShapeLayerStateCallback {

    public void onShapeLayersChanged();
}
