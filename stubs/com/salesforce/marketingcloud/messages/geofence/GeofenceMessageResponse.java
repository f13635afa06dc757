// Stand-in for the Salesforce Marketing Cloud SDK's GeofenceMessageResponse, which no registry serves.
// The app only receives it in a listener and reads nothing from it.
package com.salesforce.marketingcloud.messages.geofence;

public class GeofenceMessageResponse {
}
