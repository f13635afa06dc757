package de.jalmetix.main;

/**
 * The ordinal is the tooltip library's anchor position, so the order must stay as it is.
 */
public enum ToolTipPosition {
    TOP,
    BOTTOM,
    LEFT,
    RIGHT
}
