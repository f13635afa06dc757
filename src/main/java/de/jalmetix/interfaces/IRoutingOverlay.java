package de.jalmetix.interfaces;

import java.math.BigInteger;

public interface IRoutingOverlay {

    boolean isRoutingActive();   // return true, if we have a running routing

    void setShowPicker(boolean showPicker);

    boolean getShowPicker();

    boolean shouldShowActionBar();
    /**
     * Shape ids are BigInteger, not long.
     */
    void selectTargetShape(BigInteger shapeId, boolean snapToUserPosition);

    /**
     * Takes the activity class itself, not an instance.
     */
    void setDisplayClass(Class<?> superActivityClass);
}
