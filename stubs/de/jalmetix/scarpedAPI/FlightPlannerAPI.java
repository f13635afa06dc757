// Stand-in for the engine's FlightPlannerAPI. The app only names its nested types (through FlightPlanPoints in
// Extensions.kt); nothing calls it.
package de.jalmetix.scarpedAPI;

public class FlightPlannerAPI {

    public static class FlightPlan {

        public static class Point {
        }
    }
}
