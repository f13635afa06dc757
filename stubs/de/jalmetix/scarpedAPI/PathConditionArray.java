// Stand-in for the engine's PathConditionArray (SWIG vector of ShapeDatabaseAPI.path_condition_t): path conditions.
package de.jalmetix.scarpedAPI;

public class PathConditionArray extends SwigVector<ShapeDatabaseAPI.path_condition_t> {
    public PathConditionArray() {
    }
}
