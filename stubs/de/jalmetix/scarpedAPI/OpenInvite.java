// Stand-in for the engine's OpenInvite: a track another user shared with the logged-in user, not yet answered.
package de.jalmetix.scarpedAPI;

import java.math.BigInteger;

public class OpenInvite {
    private final BigInteger originalNid;
    private final long sharerUid;
    private final String sharerName;
    private final String trackName;

    OpenInvite(BigInteger originalNid, long sharerUid, String sharerName, String trackName) {
        this.originalNid = originalNid;
        this.sharerUid = sharerUid;
        this.sharerName = sharerName;
        this.trackName = trackName;
    }

    public BigInteger getOriginal_nid() {
        return originalNid;
    }

    public long getSharer_uid() {
        return sharerUid;
    }

    public String getSharer_name() {
        return sharerName;
    }

    public String getTrack_name() {
        return trackName;
    }
}
