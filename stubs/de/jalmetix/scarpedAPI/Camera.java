// Stand-in for the engine's camera state (returned by NavigationAPI.getCamera() and
// ShapeDatabaseAPI.getGroupCamera()): eye position and height, heading, pitch (0 = straight down),
// field of view and distance to the point looked at.
package de.jalmetix.scarpedAPI;

public class Camera {
    private GeodCoordFloat camPos = new GeodCoordFloat();
    float height;
    float heading;
    float pitch;
    float fov = NavigationAPI.DEFAULT_FOV;
    float distance;

    Camera() {
    }

    void set(double lat, double lon, double height, double heading, double pitch, double fov, double distance) {
        this.camPos = new GeodCoordFloat((float) lat, (float) lon);
        this.height = (float) height;
        this.heading = (float) heading;
        this.pitch = (float) pitch;
        this.fov = (float) fov;
        this.distance = (float) distance;
    }

    public GeodCoordFloat getCamPos() {
        return camPos;
    }
}
