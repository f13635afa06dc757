package de.jalmetix.main;

/**
 * The region list as reached by the action "region_overview": all regions, selected as in
 * RMRegionSelectionSimple.
 */
public class RMRegionOverview extends RMRegionSelectionSimple {
}
