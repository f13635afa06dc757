// Stand-in for the engine's RoutingServerRequestsCallback: hears the result of RoutingServerRequests.routeAsync once.
// The app subclasses it.
package de.jalmetix.scarpedAPI;

public class RoutingServerRequestsCallback {
    public RoutingServerRequestsCallback() {
    }

    public void onRouteResult(RoutingServerRequests.ResultRoute result) {
    }
}
