/*
 * Two commands: fly to a shape by its BigInteger id, and end the search.
 */
package de.jalmetix.interfaces;

import java.math.BigInteger;

public interface IShapeSearchActivity {

    public void flyToShape(BigInteger shapeID);

    public void endSearch();
}
