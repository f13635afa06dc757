/*
 * One callback that receives an untyped parameter object and whether the dismissal was accepted.
 */
package de.jalmetix.interfaces;

public interface IOnDismissCallback {

    public void onDismiss(Object callbackParameters, boolean accepted);
}
