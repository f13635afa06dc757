// Stand-in for the engine's TrackStatistics (SWIG value class): figures computed by TrackManagerAPI from a track's
// samples. Speeds in m/s, heights and length in m, durations in s.
package de.jalmetix.scarpedAPI;

/**
 * Holds twelve figures fixed once by the package-private constructor and returned unchanged by the
 * getters, except that getElevationMin and getElevationMax narrow their stored doubles to float,
 * and getDuration returns the with-pauses figure when its flag is true, else the without-pauses
 * one.
 */
public class TrackStatistics {
    private final double speed;
    private final double maxSpeed;
    private final double averageSpeed;
    private final double elevation;
    private final double elevationMin;
    private final double elevationMax;
    private final double elevationUp;
    private final double elevationDown;
    private final double length;
    private final float durationWithPauses;
    private final float durationWithoutPauses;
    private final float durationInMotion;

    TrackStatistics(double speed, double maxSpeed, double averageSpeed, double elevation, double elevationMin,
                    double elevationMax, double elevationUp, double elevationDown, double length,
                    float durationWithPauses, float durationWithoutPauses, float durationInMotion) {
        this.speed = speed;
        this.maxSpeed = maxSpeed;
        this.averageSpeed = averageSpeed;
        this.elevation = elevation;
        this.elevationMin = elevationMin;
        this.elevationMax = elevationMax;
        this.elevationUp = elevationUp;
        this.elevationDown = elevationDown;
        this.length = length;
        this.durationWithPauses = durationWithPauses;
        this.durationWithoutPauses = durationWithoutPauses;
        this.durationInMotion = durationInMotion;
    }

    public double getSpeed() {
        return speed;
    }

    public double getMaxSpeed() {
        return maxSpeed;
    }

    public double getAverageSpeed() {
        return averageSpeed;
    }

    public double getElevation() {
        return elevation;
    }

    public float getElevationMin() {
        return (float) elevationMin;
    }

    public float getElevationMax() {
        return (float) elevationMax;
    }

    public double getElevationUp() {
        return elevationUp;
    }

    public double getElevationDown() {
        return elevationDown;
    }

    public double getLength() {
        return length;
    }

    /** Time from the first to the last sample; with includingPauses false the pauses between segments are left out. */
    public float getDuration(boolean includingPauses) {
        return includingPauses ? durationWithPauses : durationWithoutPauses;
    }

    public float getDurationInMotion() {
        return durationInMotion;
    }
}
