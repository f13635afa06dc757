// Stand-in for the engine's SWIG enum LoginResult (result of a login request); swigValue is the constant's position.
package de.jalmetix.scarpedAPI;

public enum LoginResult {
  LOGIN_OKAY,
  ALREADY_LOGGED_IN,
  LOGIN_FAILURE,
  WRONG_USERNAME_PASSWORD_COMBINATION,
  NOT_ACTIVATED_OR_BLOCKED;

  public final int swigValue() {
    return ordinal();
  }

  public static LoginResult swigToEnum(int swigValue) {
    LoginResult[] values = values();
    if (swigValue >= 0 && swigValue < values.length) {
      return values[swigValue];
    }
    throw new IllegalArgumentException("No enum " + LoginResult.class + " with value " + swigValue);
  }
}
