/*
 * A single no-argument callback that signals an operation has completed.
 */
package de.jalmetix.interfaces;

public interface IOperationDone {

    public void operationDone();
}
