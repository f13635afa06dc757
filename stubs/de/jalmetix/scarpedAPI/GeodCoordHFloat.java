// Stand-in for the engine's GeodCoordHFloat: a geodetic position with a height in metres (float).
package de.jalmetix.scarpedAPI;

public class GeodCoordHFloat {
    private GeodCoordFloat geodCoord;
    private float height;

    public GeodCoordHFloat() {
        geodCoord = new GeodCoordFloat();
    }

    public GeodCoordHFloat(GeodCoordFloat geodCoord, float height) {
        this.geodCoord = geodCoord;
        this.height = height;
    }

    public GeodCoordFloat getGeodCoord() {
        return geodCoord;
    }

    public void setGeodCoord(GeodCoordFloat geodCoord) {
        this.geodCoord = geodCoord;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }
}
