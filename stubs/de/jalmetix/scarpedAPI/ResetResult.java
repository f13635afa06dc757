// Stand-in for the engine's SWIG enum ResetResult (result of a password reset request); swigValue is the constant's position.
package de.jalmetix.scarpedAPI;

public enum ResetResult {
  RESET_OKAY,
  RESET_FAILURE,
  USERNAME_OR_EMAIL_DONT_EXIST;

  public final int swigValue() {
    return ordinal();
  }

  public static ResetResult swigToEnum(int swigValue) {
    ResetResult[] values = values();
    if (swigValue >= 0 && swigValue < values.length) {
      return values[swigValue];
    }
    throw new IllegalArgumentException("No enum " + ResetResult.class + " with value " + swigValue);
  }
}
