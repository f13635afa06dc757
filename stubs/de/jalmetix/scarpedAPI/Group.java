// Stand-in for the engine's Group (SWIG value class): one multi-live-tracking group as the server store holds it
// (<store>/mlt/groups.json, read by TrackManagerAPI).
package de.jalmetix.scarpedAPI;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Group {
    static final class Member {
        final long uid;
        final boolean accepted;
        final boolean active;
        final long changed;

        Member(long uid, boolean accepted, boolean active, long changed) {
            this.uid = uid;
            this.accepted = accepted;
            this.active = active;
            this.changed = changed;
        }
    }

    private final long gid;
    private final String name;
    private final long owner;
    private final List<Member> members;

    Group(long gid, String name, long owner, List<Member> members) {
        this.gid = gid;
        this.name = name;
        this.owner = owner;
        this.members = new ArrayList<>(members);
    }

    public long getGid() {
        return gid;
    }

    public String getName() {
        return name;
    }

    public long getOwner() {
        return owner;
    }

    /** uids of all members, the owner included, invited ones too. */
    public UIntArray getMembers() {
        UIntArray uids = new UIntArray();
        for (Member m : members) {
            uids.add(m.uid);
        }
        return uids;
    }

    public boolean isOwner(long uid) {
        return owner == uid;
    }

    public boolean hasAccepted(long uid) {
        Member m = member(uid);
        return m != null && m.accepted;
    }

    public boolean isActive(long uid) {
        Member m = member(uid);
        return m != null && m.active;
    }

    /** When the member last joined, accepted or changed its active state; null for a non-member. */
    public Date getLastStateChangeTimestamp(long uid) {
        Member m = member(uid);
        return m == null ? null : new Date(m.changed);
    }

    private Member member(long uid) {
        for (Member m : members) {
            if (m.uid == uid) {
                return m;
            }
        }
        return null;
    }
}
