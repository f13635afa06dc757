// Stand-in for Google Play services maps.model.LatLngBounds: the served play-services-maps clashes with basement 8.4.0.
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    /**
     * Accepts southwest latitude above northeast; the Maps library throws IllegalArgumentException
     * instead.
     */
    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public boolean contains(LatLng point) {
        boolean lon = southwest.longitude <= northeast.longitude
                ? southwest.longitude <= point.longitude && point.longitude <= northeast.longitude
                : southwest.longitude <= point.longitude || point.longitude <= northeast.longitude;
        return lon && southwest.latitude <= point.latitude && point.latitude <= northeast.latitude;
    }
}
