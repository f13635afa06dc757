// Stand-in for the engine's Vector3i (element of Vector3iArray: a map tile as x, y, zoom).
package de.jalmetix.scarpedAPI;

public class Vector3i {
    private int x;
    private int y;
    private int z;

    public Vector3i(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }
}
