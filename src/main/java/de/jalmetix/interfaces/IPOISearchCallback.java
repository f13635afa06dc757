/*
 * One callback that hands over a POISearcher.SearchData for the picked entry.
 */
package de.jalmetix.interfaces;

import de.jalmetix.utils.POISearcher;

public interface IPOISearchCallback {

    public void pickedPOI(POISearcher.SearchData data);
}
