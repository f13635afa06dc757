// Stand-in for the engine's Vector3f (e.g. lon, lat, height of a shape vertex in a given SRS).
package de.jalmetix.scarpedAPI;

public class Vector3f {
    private float x;
    private float y;
    private float z;

    public Vector3f() {
    }

    public Vector3f(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getZ() {
        return z;
    }
}
