// Stand-in for the engine's DSOpenState: open state of a DS lift, slope or ski circuit ("state" in the store's feeds).
package de.jalmetix.scarpedAPI;

public enum DSOpenState {
    opened,
    closed
}
