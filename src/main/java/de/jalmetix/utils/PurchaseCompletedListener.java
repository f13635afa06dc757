/*
 * Callback for the end of a purchase: a result or a cancellation.
 */
package de.jalmetix.utils;

public interface PurchaseCompletedListener {

    public void onCompleted(boolean purchaseSuccessful);

    public void onCancelled();
}
