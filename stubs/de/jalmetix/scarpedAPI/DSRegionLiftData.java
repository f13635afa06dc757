// Stand-in for the engine's DSRegionLiftData: the lifts of one ski resort of a DS region; the open count is counted from their states.
package de.jalmetix.scarpedAPI;

public class DSRegionLiftData {
    private final int skiresortRID;
    private final DSLiftsArray lifts;

    DSRegionLiftData(int skiresortRID, DSLiftsArray lifts) {
        this.skiresortRID = skiresortRID;
        this.lifts = lifts;
    }

    public DSLiftsArray getLifts() {
        return lifts;
    }

    public long getOpenLiftCount() {
        long count = 0;
        for (int i = 0; i < lifts.size(); i++) {
            if (lifts.get(i).getState() == DSOpenState.opened) {
                count++;
            }
        }
        return count;
    }

    public int getSkiresortRID() {
        return skiresortRID;
    }
}
