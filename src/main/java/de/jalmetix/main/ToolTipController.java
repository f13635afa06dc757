package de.jalmetix.main;

/*
 *  Host of a tooltip fragment: closes the tooltip.
 */
public interface ToolTipController {

    public void hideToolTip();
}
