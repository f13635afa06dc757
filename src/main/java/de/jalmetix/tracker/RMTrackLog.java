/*
 * Keeps a local copy of one track's metadata and statistics, read from the track manager, so
 * screens can show them and edit the metadata before writing it back. The constructor calls
 * refresh, which reads creation time, origin, server link and sharer, then metadata, then
 * statistics. Most setters change only the local copy, and save pushes all five metadata fields to
 * the manager when hasUnsavedChanges finds a difference. The type setter with statistics refresh
 * is the exception: it writes at once and marks the log dirty so the next save still stores.
 */
package de.jalmetix.tracker;

import de.jalmetix.scarpedAPI.TrackManagerAPI;
import de.jalmetix.scarpedAPI.TrackStatistics;
import de.jalmetix.utils.CommonUtils;
import de.jalmetix.utils.PreferenceKeys;
import de.jalmetix.utils.ScarpedApp;
import de.jalmetix.utils.XLContentUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RMTrackLog {
    /**
     * Built once when the class loads, from the translated pattern; getName uses it when the track
     * has no name.
     */
    private static final SimpleDateFormat sNameDateFormat = new SimpleDateFormat(CommonUtils.translateString("trackingDateFormat"));

    private TrackManagerAPI mTrackMan;
    private final int mTrackId;
    /**
     * Set only by setType with a statistics refresh, because the manager already holds that type
     * and the field comparison would miss it; cleared by save.
     */
    private boolean mFlagDirty = false;
    /**
     * True if API post-initialization is done or this is the track id saved as the current track;
     * touch clears it.
     */
    private boolean mNew;

    private String mName;
    private String mDescription;
    private String mComment;
    private String mType;
    private String mRegion;
    private Date mUTCCreationTime;
    private String mOrigin;

    /* track statistics */
    private float duration;
    /**
     * Both durations are in seconds; they are rounded to whole seconds before HH:MM:SS formatting.
     */
    private float timeInMotion;
    /**
     * Speeds are in m/s; the km/h getters multiply by 3.6, so 5 m/s becomes 18 km/h.
     */
    private double speedCur;
    private double speedMax;
    private double speedAvg;
    private double eleCur;
    private double eleMin;
    private double eleMax;
    private double eleUp;
    private double eleDown;
    /**
     * In metres; getDistanceInKm divides by 1000, so 12345 m is passed to Utils.round as 12.345
     * with 2 places.
     */
    private double distance;
    /**
     * Stays null unless refresh finds a shared origin; isShare and getSharerName test that null.
     */
    private String sharer_name;

    private boolean associatedWithServer;

    public RMTrackLog(int trackId) {
        mTrackMan = ScarpedApp.getInstance().getScarpedApp().getTrackManagerAPI();
        mTrackId = trackId;

        mNew = (ScarpedApp.isAPIPostInitializationDone() || (trackId == PreferenceKeys.get(PreferenceKeys.currTrackId)));

        // Loads all state now, so every getter has a value right after construction.
        refresh();
    }

    public void refresh() {
        mUTCCreationTime = mTrackMan.getCreationTime(mTrackId);
        mOrigin = mTrackMan.getOrigin(mTrackId);
        associatedWithServer = XLContentUtils.isTrackAssociatedWithServer(mTrackId);

        // Only shared-origin tracks take the manager's author as the sharer name.
        if (mTrackMan.getOrigin(mTrackId).equals(TrackManagerAPI.getOriginShared())) {
            sharer_name = mTrackMan.getAuthor(mTrackId);
        }

        // Reloading metadata overwrites any local edits that were not yet saved.
        refreshMetaData();
        refreshStats();
    }

    public void refreshStats() {
        TrackStatistics stats = mTrackMan.getTrackStatistics(mTrackId);
        this.speedCur = stats.getSpeed();
        this.speedMax = stats.getMaxSpeed();
        this.speedAvg = stats.getAverageSpeed();
        this.eleCur = stats.getElevation();
        this.eleMin = stats.getElevationMin();
        this.eleMax = stats.getElevationMax();
        this.eleUp = stats.getElevationUp();
        this.eleDown = stats.getElevationDown();
        this.distance = stats.getLength();
        // Statistics are copied once here; the getters return these copies until refreshStats runs
        // again.
        this.duration = stats.getDuration(true);
        this.timeInMotion = stats.getDurationInMotion();
    }

    public void refreshMetaData() {
        mName = mTrackMan.getName(mTrackId);
        mDescription = mTrackMan.getDescription(mTrackId);
        mComment = mTrackMan.getComment(mTrackId);
        mType = mTrackMan.getType(mTrackId);
        mRegion = mTrackMan.getRegion(mTrackId);
    }

    /** returns the current speed in km/h */
    public double getCurrentSpeedInKmH() {
        return getCurrentSpeed() * 3.6;
    }

    /** returns the current speed in m/s */
    public double getCurrentSpeed() {
        return this.speedCur;
    }

    /** returns the maximum speed in km/h */
    public double getMaxSpeedInKmH() {
        return this.speedMax * 3.6;
    }

    /** returns the current altitude in m */
    public double getAltitudeInM() {
        return this.eleCur;
    }

    /** returns the minimum altitude in m */
    public double getMinAltitudeInM() {
        return this.eleMin;
    }

    /** returns the maximum altitude in m */
    public double getMaxAltitudeInM() {
        return this.eleMax;
    }

    /** returns the total ascent in m */
    public double getAscentInM() {
        return this.eleUp;
    }

    /** returns the total descent in m */
    public double getDescentInM() {
        return this.eleDown;
    }

    /** returns the average speed in km/h */
    public double getAverageSpeedInKmH() {
        return this.speedAvg * 3.6;
    }

    /** returns the track length in km */
    public double getDistanceInKm() {
        return Utils.round(this.distance / 1000.0, 2);
    }

    /** returns the track id */
    public int getTrackId() {
        return mTrackId;
    }

    /**associated with a server*/
    public boolean isAssociatedWithServer(){
        return associatedWithServer;
    }

    public void setAssociatedWithServer(boolean associated){
        // Changes only the local flag; the next refresh reads it again from the content utilities.
        this.associatedWithServer = associated;
    }

    /** returns if the track is a shared one*/
    public boolean isShare(){
        return this.sharer_name != null;
    }

    /** returns sharers name, if any*/
    public String getSharerName(){
        return sharer_name == null ? "" : sharer_name;
    }

    /*
     * getter & setter for track's name
     */
    public void setName(String trackName) {
        // True only when the values differ, including null versus text; two nulls or equal strings
        // leave the field as it is.
        if ((mName != null && !mName.equals(trackName)) || (trackName != null && !trackName.equals(mName))) {
            mName = trackName;
        }
    }

    public String getName() {
        // Needs mName to be non-null; an empty name falls back to the creation time in the shared
        // date format.
        if (mName.isEmpty() == true) {
            return sNameDateFormat.format(getUTCCreationTime());
        } else {
            return mName;
        }
    }


    /*
     * getter & setter for description
     */
    public void setDescription(String description) {
        if ((mDescription != null && !mDescription.equals(description))
                || (description != null && !description.equals(mDescription))) {
            mDescription = description;
        }
    }

    public String getDescription() {
        return mDescription;
    }

    /*
     * getter & setter for comment
     */
    public void setComment(String comment) {
        if ((mComment != null && !mComment.equals(comment))
                || (comment != null && !comment.equals(mComment))) {
            mComment = comment;
        }
    }

    public String getComment() {
        return mComment;
    }

    /*
     * getter & setter for type / sport
     */
    public void setType(String type, boolean withStatRefresh) {
        if ((mType != null && !mType.equals(type))
                || (type != null && !type.equals(mType))) {
            mType = type;
            // The manager gets the type only if the track still exists; the statistics are then
            // read again once the new type is stored.
            if (withStatRefresh && mTrackMan.trackExists(mTrackId)) {
                mTrackMan.setType(mTrackId, this.mType);
                mFlagDirty = true;
                refreshStats();
            }
        }
    }

    /**
     * Changes the local type only; the manager gets it on save.
     */
    public void setType(String type) {
        setType(type, false);
    }

    public String getType() {
        return mType;
    }

    /*
     * getter & setter for region
     */
    public void setRegion(String region) {
        if ((mRegion != null && !mRegion.equals(region))
                || (region != null && !region.equals(mRegion))) {
            mRegion = region;
        }
    }

    public String getRegion() {
        return mRegion;
    }

    /*
     * getter for origin
     */
    public String getOrigin() {
        return mOrigin;
    }

    /*
     * getter for creation time
     */
    public Date getUTCCreationTime(){
        return mUTCCreationTime;
    }

    /*
     * getter for track duration
     */
    public float getDuration() {
        return duration;
    }

    public String getDurationString() {
        return Utils.formatSecondsToHHMMSS(Math.round(duration));
    }

    public String getTimeInMotion() {
        return Utils.formatSecondsToHHMMSS(Math.round(timeInMotion));
    }

    /*
     * generate a proposed name for the track
     */
    public static String getTrackName(String trackName, int num) {
        // num is zero-based, so an empty name with num 0 gives "Track 1"; any non-empty name is
        // kept.
        if (trackName.length() == 0) {
            return "Track " + (num + 1);
        }
        return trackName;
    }

    /*
     * check for changes to the track's metadata
     */
    public boolean hasUnsavedChanges() {
        // The dirty flag short-circuits; otherwise each metadata field is compared with the
        // manager's stored value.
        if (mFlagDirty)
            return true;
        // Name and type must be non-null; description, comment and region may be null. Each is
        // compared against the value the manager has stored.
        if (!mName.equals(mTrackMan.getName(mTrackId)))
            return true;
        if (differs(mComment, mTrackMan.getComment(mTrackId)))
            return true;
        if (!mType.equals(mTrackMan.getType(mTrackId)))
            return true;
        if (differs(mRegion, mTrackMan.getRegion(mTrackId)))
            return true;
        if (differs(mDescription, mTrackMan.getDescription(mTrackId)))
            return true;
        return false;
    }

    private static boolean differs(String a, String b) {
        // Null-aware inequality: (null, null) is false, (null, "a") is true, ("a", "a") is false.
        return a == null ? b != null : !a.equals(b);
    }

    /*
     * Save settings if changed
     */
    public void save() {
        // Does nothing for a deleted track; when any field differs, all five are written and then
        // stored in one step.
        if (mTrackMan.trackExists(mTrackId) && hasUnsavedChanges()) {
            mTrackMan.setName(mTrackId, mName);
            mTrackMan.setDescription(mTrackId, mDescription);
            mTrackMan.setComment(mTrackId, mComment);
            mTrackMan.setType(mTrackId, mType);
            mTrackMan.setRegion(mTrackId, mRegion);
            mTrackMan.store(mTrackId);
            // Cleared after storing, since the manager now holds every local value.
            mFlagDirty = false;
        }
    }

    /**
     * Date and time
     */
    public String getCreationDateTimeString() {
        // Builds a new formatter on each call using the detailed translated pattern.
        return new SimpleDateFormat(CommonUtils.translateString("trackingDateFormatDetailed")).format(getUTCCreationTime());
    }


    /*
     * Date
     */
    public String getCreationDateString() {
        // Same pattern as the shared formatter, but a new instance is built on each call.
        return new SimpleDateFormat(CommonUtils.translateString("trackingDateFormat")).format(getUTCCreationTime());
    }


    /**
     * container for raw samples?
     */
    public Boolean containsRawSamples() {
        // The true argument is passed through to the manager's count; any count above zero means
        // raw samples exist.
        if (mTrackMan.calculateSampleCount(mTrackId, true) > 0L) {
            return true;
        }
        return false;
    }

    public Boolean isNew() {
        return mNew;
    }

    /**
     * Clears the new mark for this object only; nothing is written to the manager.
     */
    public void touch() {
        mNew = false;
    }
}
