// Stand-in for the engine's GeodCoordDouble: a geodetic position (latitude, longitude in degrees, double).
// A default-constructed coordinate is invalid (e.g. "no position fix").
package de.jalmetix.scarpedAPI;

public class GeodCoordDouble {
    private double lat = Double.NaN;
    private double lon = Double.NaN;

    public GeodCoordDouble() {
    }

    public GeodCoordDouble(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public boolean isValid() {
        return Math.abs(lat) <= 90.0 && Math.abs(lon) <= 180.0;
    }
}
