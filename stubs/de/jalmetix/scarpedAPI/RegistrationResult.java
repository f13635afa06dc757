// Stand-in for the engine's SWIG enum RegistrationResult (result of a registration request); swigValue is the constant's position.
package de.jalmetix.scarpedAPI;

public enum RegistrationResult {
  REGISTRATION_OKAY,
  REGISTRATION_FAILURE,
  EMAIL_ALREADY_IN_USE,
  USERNAME_ALREADY_IN_USE;

  public final int swigValue() {
    return ordinal();
  }

  public static RegistrationResult swigToEnum(int swigValue) {
    RegistrationResult[] values = values();
    if (swigValue >= 0 && swigValue < values.length) {
      return values[swigValue];
    }
    throw new IllegalArgumentException("No enum " + RegistrationResult.class + " with value " + swigValue);
  }
}
