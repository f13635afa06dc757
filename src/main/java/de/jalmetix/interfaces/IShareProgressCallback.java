/*
 * Two no-argument outcomes of sharing: success and failure.
 */
package de.jalmetix.interfaces;

public interface IShareProgressCallback {

    public void onShareSuccess();

    public void onShareFailure();
}
