// Stand-in for the engine's SWIG enum LoggedInState (login state of a server session); swigValue is the constant's position.
package de.jalmetix.scarpedAPI;

public enum LoggedInState {
  LoggedIn,
  NotLoggedIn,
  CurrentlyVerifying,
  NotYetVerified;

  public final int swigValue() {
    return ordinal();
  }

  public static LoggedInState swigToEnum(int swigValue) {
    LoggedInState[] values = values();
    if (swigValue >= 0 && swigValue < values.length) {
      return values[swigValue];
    }
    throw new IllegalArgumentException("No enum " + LoggedInState.class + " with value " + swigValue);
  }
}
