// Stand-in for the engine's PathConditionStatus: state of a path, ordered by severity.
package de.jalmetix.scarpedAPI;

public enum PathConditionStatus {
    unknown, green, yellow, red, red_and_blocked
}
