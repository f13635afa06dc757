// Stand-in for the engine's TerrainCoordinates: a camera position over the terrain (position and height in metres).
package de.jalmetix.scarpedAPI;

public class TerrainCoordinates {
    private final GeodCoordDouble geodCoord;
    private final double height;

    public TerrainCoordinates(GeodCoordDouble geodCoord, double height) {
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
