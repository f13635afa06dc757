package de.jalmetix.utils;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import de.jalmetix.scarpedAPI.Group;
import de.jalmetix.scarpedAPI.UIntArray;
import de.jalmetix.scarpedAPI.scarpedAPI;

/*
 *  A live tracking group as the app keeps and edits it: id, name, owner, the members, which of
 *  them have accepted the invitation, which have the group active, and when each member last
 *  changed state. Copies are independent, so a copy can be edited while the server's group
 *  changes in the background.
 */
public class MLTGroup {

    private long mGid;
    private String mName;
    private long mOwner;
    private Set<Long> mMembers = new LinkedHashSet<Long>();
    private Set<Long> mAccepted = new HashSet<Long>();
    private Set<Long> mActive = new HashSet<Long>();
    private HashMap<Long, Date> mLastStateChange = new HashMap<Long, Date>();

    /**
     * Copy of a group; null gives a new, empty group without id and owner.
     */
    public MLTGroup(MLTGroup group) {
        if (group == null) {
            mGid = scarpedAPI.getInvalidGID();
            mName = "";
            mOwner = scarpedAPI.getInvalidUID();
            return;
        }
        mGid = group.mGid;
        mName = group.mName;
        mOwner = group.mOwner;
        mMembers.addAll(group.mMembers);
        mAccepted.addAll(group.mAccepted);
        mActive.addAll(group.mActive);
        mLastStateChange.putAll(group.mLastStateChange);
    }

    /**
     * The group as the engine reports it.
     */
    public MLTGroup(Group group) {
        mGid = group.getGid();
        mName = group.getName();
        mOwner = group.getOwner();
        UIntArray members = group.getMembers();
        for (int i = 0; i < members.size(); ++i) {
            long uid = members.get(i);
            mMembers.add(uid);
            if (group.hasAccepted(uid)) {
                mAccepted.add(uid);
            }
            if (group.isActive(uid)) {
                mActive.add(uid);
            }
            mLastStateChange.put(uid, group.getLastStateChangeTimestamp(uid));
        }
    }

    public long getGid() {
        return mGid;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public long getOwner() {
        return mOwner;
    }

    public boolean isOwner(long uid) {
        return mOwner == uid;
    }

    /**
     * Makes uid the owner; the owner is a member who has accepted.
     */
    public void addOwner(long uid) {
        mOwner = uid;
        mMembers.add(uid);
        mAccepted.add(uid);
        mLastStateChange.put(uid, new Date());
    }

    public Set<Long> getMembers() {
        return mMembers;
    }

    public void addMember(long uid) {
        if (mMembers.add(uid)) {
            mLastStateChange.put(uid, new Date());
        }
    }

    public void removeMember(long uid) {
        mMembers.remove(uid);
        mAccepted.remove(uid);
        mActive.remove(uid);
        mLastStateChange.remove(uid);
    }

    public boolean hasAccepted(long uid) {
        return mAccepted.contains(uid);
    }

    public boolean isActive(long uid) {
        return mActive.contains(uid);
    }

    /**
     * When the member was last invited, accepted, or switched the group on or off; null for
     * someone who is not a member.
     */
    public Date getLastStateChangeTimestamp(long uid) {
        return mLastStateChange.get(uid);
    }
}
