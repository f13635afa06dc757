/*
 * One callback that receives a BigInteger shape id with float x and y coordinates.
 */
package de.jalmetix.interfaces;

import java.math.BigInteger;

public interface IMapClickCallback {

    public void pickedShape(BigInteger shapeId, float x, float y);
}
