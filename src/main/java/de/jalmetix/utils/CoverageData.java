/*
 * Holds a single name per coverage row, set once at construction.
 */
package de.jalmetix.utils;

/*
 *  A row of RMCoverageAdapter.
 */
public class CoverageData {

    private String mName;

    public CoverageData(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
