// Stand-in for the engine's SWIG module class scarpedAPI: its package functions (the invalid ids). Every valid
// id the stand-in hands out is above 0, so 0 is the invalid value of each kind (as the app's own
// PreferenceKeys.InvalidShapeID and CoordinatesInput.InvalidRenderableID assume).
package de.jalmetix.scarpedAPI;

import java.math.BigInteger;

public class scarpedAPI {

  public static long getInvalidUID() {
    return 0;
  }

  public static long getInvalidGID() {
    return 0;
  }

  public static BigInteger getInvalidNID() {
    return BigInteger.ZERO;
  }

  public static long getInvalidRouteID() {
    return 0;
  }

  public static BigInteger getInvalidShapeID() {
    return BigInteger.ZERO;
  }

  public static BigInteger getInvalidShapeRenderableID() {
    return BigInteger.ZERO;
  }
}
