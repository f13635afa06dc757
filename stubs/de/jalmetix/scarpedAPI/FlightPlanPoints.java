// Stand-in for the engine's SWIG vector FlightPlanPoints (std::vector<FlightPlannerAPI::FlightPlan::Point>).
package de.jalmetix.scarpedAPI;

public class FlightPlanPoints extends SwigVector<FlightPlannerAPI.FlightPlan.Point> {
    public FlightPlanPoints() {
    }
}
