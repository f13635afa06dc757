/*
 * Two no-argument notifications, one after events update and one after path conditions update.
 */
package de.jalmetix.interfaces;

public interface IBerchtesgadenServerRequestsCallback {

    public void onEventsUpdated();

    public void onPathConditionsUpdated();
}
