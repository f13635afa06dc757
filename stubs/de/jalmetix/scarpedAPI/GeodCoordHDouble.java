// Stand-in for the engine's GeodCoordHDouble: a geodetic position with a height in metres (double).
package de.jalmetix.scarpedAPI;

public class GeodCoordHDouble {
    private GeodCoordDouble geodCoord;
    private double height;

    public GeodCoordHDouble(GeodCoordDouble geodCoord, double height) {
        this.geodCoord = geodCoord;
        this.height = height;
    }

    public GeodCoordDouble getGeodCoord() {
        return geodCoord;
    }

    public double getHeight() {
        return height;
    }
}
