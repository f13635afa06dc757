// Stand-in for the engine's SWIG enum ActionResult (result of a server action); swigValue is the constant's position.
package de.jalmetix.scarpedAPI;

public enum ActionResult {
  ACTION_OKAY,
  ACTION_FAILURE;

  public final int swigValue() {
    return ordinal();
  }

  public static ActionResult swigToEnum(int swigValue) {
    ActionResult[] values = values();
    if (swigValue >= 0 && swigValue < values.length) {
      return values[swigValue];
    }
    throw new IllegalArgumentException("No enum " + ActionResult.class + " with value " + swigValue);
  }
}
