// Stand-in for the engine's ChallengeStats: descent (m) and distance (m) of the logged-in user's tracks
// uploaded to the community server (the local store) during the last seven days.
package de.jalmetix.scarpedAPI;

import java.math.BigInteger;

public class ChallengeStats {
    private BigInteger descent;
    private BigInteger distance;

    ChallengeStats(BigInteger descent, BigInteger distance) {
        this.descent = descent;
        this.distance = distance;
    }

    public ChallengeStats(long cPtr, boolean cMemoryOwn) {
        ChallengeStats source = (ChallengeStats) scarpedAPIJNI.getObject(cPtr);
        descent = source == null ? BigInteger.ZERO : source.descent;
        distance = source == null ? BigInteger.ZERO : source.distance;
        if (cMemoryOwn) {
            scarpedAPIJNI.deleteHandle(cPtr);
        }
    }

    public BigInteger getDescent() {
        return descent;
    }

    public BigInteger getDistance() {
        return distance;
    }
}
