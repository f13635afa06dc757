/*
 * Supplies one coordinate, as a Mapbox LatLng, on request.
 */
package de.jalmetix.interfaces;

import com.mapbox.mapboxsdk.geometry.LatLng;

public interface ICoordinatesInput {

    public LatLng getInputCoordinate();
}
