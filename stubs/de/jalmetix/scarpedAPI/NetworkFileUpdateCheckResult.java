// Stand-in for the engine's SWIG enum NetworkFileUpdateCheckResult (result of checking a network file against its local copy); swigValue is the constant's position.
package de.jalmetix.scarpedAPI;

public enum NetworkFileUpdateCheckResult {
  FileUpToDate,
  FileOutdated,
  FileNotDownloaded,
  FileDoesNotExist,
  CheckFailed;

  public final int swigValue() {
    return ordinal();
  }

  public static NetworkFileUpdateCheckResult swigToEnum(int swigValue) {
    NetworkFileUpdateCheckResult[] values = values();
    if (swigValue >= 0 && swigValue < values.length) {
      return values[swigValue];
    }
    throw new IllegalArgumentException("No enum " + NetworkFileUpdateCheckResult.class + " with value " + swigValue);
  }
}
