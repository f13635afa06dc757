// Stand-in for the engine's GeodCoordFloat: a geodetic position (latitude, longitude in degrees, float).
// A default-constructed coordinate is invalid until an engine call fills it.
package de.jalmetix.scarpedAPI;

public class GeodCoordFloat {
    private float lat = Float.NaN;
    private float lon = Float.NaN;

    public GeodCoordFloat() {
    }

    public GeodCoordFloat(float lat, float lon) {
        this.lat = lat;
        this.lon = lon;
    }

    public float getLat() {
        return lat;
    }

    public void setLat(float lat) {
        this.lat = lat;
    }

    public float getLon() {
        return lon;
    }

    public void setLon(float lon) {
        this.lon = lon;
    }

    public boolean isValid() {
        return Math.abs(lat) <= 90f && Math.abs(lon) <= 180f;
    }
}
