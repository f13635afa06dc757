// Stand-in for the engine's FlyToInformation: a fly-to order (target position and height, viewing distance, and the
// shape or track flown to). A distance below 0 means no fly-to is possible.
package de.jalmetix.scarpedAPI;

import java.math.BigInteger;

public class FlyToInformation {
    private GeodCoordFloat targetPosition = new GeodCoordFloat();
    private float targetHeight;
    private float distance = -1f;
    private BigInteger shapeId = scarpedAPI.getInvalidShapeID();
    private int trackId = TrackManagerAPI.getInvalidTrackId();

    public FlyToInformation() {
    }

    public GeodCoordFloat getTargetPosition() {
        return targetPosition;
    }

    public void setTargetPosition(GeodCoordFloat targetPosition) {
        this.targetPosition = targetPosition;
    }

    public float getTargetHeight() {
        return targetHeight;
    }

    public void setTargetHeight(float targetHeight) {
        this.targetHeight = targetHeight;
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public BigInteger getShapeId() {
        return shapeId;
    }

    public void setShapeId(BigInteger shapeId) {
        this.shapeId = shapeId;
    }

    public int getTrackId() {
        return trackId;
    }

    public void setTrackId(int trackId) {
        this.trackId = trackId;
    }

    public boolean isValid() {
        return targetPosition != null && targetPosition.isValid() && distance >= 0f;
    }
}
