// Stand-in for the engine's TrackManagerAPI (SWIG proxy of the native track store, recorder and multi-live-tracking
// client). Tracks are kept as JSON files <persistents>/tracks/<id>.json; statistics and series are computed from the
// samples. Multi-live-tracking reads and writes the server store (<store>/mlt/positions.json, groups.json,
// friends.json) in place of the community server, which can't be had.
package de.jalmetix.scarpedAPI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

public class TrackManagerAPI {

    /** (user id, track id) of one user followed by multi-live-tracking. */
    public static class MLTTrackId {
        private final long uid;
        private final int trackId;

        public MLTTrackId(long uid, int trackId) {
            this.uid = uid;
            this.trackId = trackId;
        }

        public long getUid() {
            return uid;
        }

        public int getTrackId() {
            return trackId;
        }
    }

    private static final int INVALID_TRACK_ID = -1;
    /** Track renderables get ids above this base, apart from the shape renderables. */
    private static final BigInteger TRACK_RENDERABLE_BASE = BigInteger.ONE.shiftLeft(48);
    /** Below this speed (m/s) the time between two samples does not count as in motion. */
    private static final double MOTION_SPEED = 0.5;
    private static final double EARTH_RADIUS = 6371000.0;
    private static final long STORE_INTERVAL_MS = 5000;
    private static final long MLT_POLL_MS = 1000;
    private static final int MLT_OWN_POSITIONS_KEPT = 500;

    private static final String[] TRACK_TYPES = {
            "Hiking", "Running", "Biking", "MountainBiking", "Skiing", "SkiTouring", "CrossCountrySkiing",
            "Snowshoeing", "Climbing", "Other"
    };
    private static final String[] SKILLS = {"beginner", "intermediate", "advanced", "expert"};
    private static final float[][] MLT_PALETTE = {
            {0.90f, 0.10f, 0.10f, 1f}, {0.10f, 0.45f, 0.90f, 1f}, {0.10f, 0.65f, 0.20f, 1f}, {0.95f, 0.55f, 0.05f, 1f},
            {0.60f, 0.20f, 0.75f, 1f}, {0.05f, 0.70f, 0.70f, 1f}, {0.85f, 0.20f, 0.60f, 1f}, {0.45f, 0.30f, 0.15f, 1f}
    };

    private static final class Sample {
        final long time;
        final double lat;
        final double lon;
        final double height;
        final boolean segmentStart;

        Sample(long time, double lat, double lon, double height, boolean segmentStart) {
            this.time = time;
            this.lat = lat;
            this.lon = lon;
            this.height = height;
            this.segmentStart = segmentStart;
        }
    }

    private static final class Image {
        final String path;
        final double lat;
        final double lon;
        final double height;

        Image(String path, double lat, double lon, double height) {
            this.path = path;
            this.lat = lat;
            this.lon = lon;
            this.height = height;
        }
    }

    private static final class Track {
        final int id;
        String name = "";
        String description = "";
        String comment = "";
        String type = "";
        String region = "";
        String author = "";
        String origin = "";
        long creationTime = System.currentTimeMillis();
        BigInteger nid;
        boolean temporary;
        long session;
        long uid;
        final ArrayList<Sample> samples = new ArrayList<>();
        final ArrayList<Image> images = new ArrayList<>();
        long lastStored;

        Track(int id) {
            this.id = id;
        }
    }

    private final ScarpedApplication app;
    private final File tracksDir;
    private final TreeMap<Integer, Track> tracks = new TreeMap<>();
    private final HashMap<Integer, String> removedOrigins = new HashMap<>();
    private final Set<Integer> renderedTracks = new HashSet<>();
    private int nextTrackId = 1;
    private int currentlyRecording = INVALID_TRACK_ID;
    private boolean newSegmentPending;
    private boolean renderingTrackImages = true;
    private float[] userTrackColor = {1f, 0f, 0f, 1f};
    private float[] gpxImportTrackColor = {0f, 0f, 1f, 1f};
    private float[] sharedTrackColor = {0f, 0.6f, 0f, 1f};
    private float[] recordingTrackColor = {1f, 0.5f, 0f, 1f};

    private final CopyOnWriteArrayList<TrackChangeCallback> trackCallbacks = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<MultiLiveTrackingCallback> mltCallbacks = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<GroupsChangeCallback> groupsCallbacks = new CopyOnWriteArrayList<>();

    // multi-live-tracking state
    private boolean mltRunning;
    private long mltUid;
    private long mltSession;
    private XLContentServerRequests mltServerRequests;
    private ScheduledExecutorService mltPoller;
    private final LinkedHashMap<Long, Integer> mltUserTracks = new LinkedHashMap<>();
    private final HashMap<Long, Long> mltUserIndex = new HashMap<>();
    private long mltNextUserIndex = 1;
    private final HashMap<Long, Boolean> mltUserEnabled = new HashMap<>();
    private HashMap<Long, String> mltGroupSnapshot = new HashMap<>();
    private boolean mltGroupsChecked;
    private Set<Long> mltFriends;
    private final Set<Long> mltInvitesSeen = new HashSet<>();

    public TrackManagerAPI(ScarpedApplication app) {
        this.app = app;
        this.mltUid = scarpedAPI.getInvalidUID();
        this.tracksDir = new File(app.getPersistentsPath(), "tracks");
        loadTracks();
        loadColors();
    }

    // ------------------------------------------------------------------ ids, origins, types

    public static int getInvalidTrackId() {
        return INVALID_TRACK_ID;
    }

    public static String getOriginGPXImport() {
        return "GPXImport";
    }

    public static String getOriginShared() {
        return "Shared";
    }

    public static String getOriginKomootTourPlanned() {
        return "KomootTourPlanned";
    }

    public static String getOriginMLTSession() {
        return "MLTSession";
    }

    public static String getOriginGroupOwn() {
        return "GroupOwn";
    }

    public static String getOriginGroupImported() {
        return "GroupImported";
    }

    public static String getOriginGroupShared() {
        return "GroupShared";
    }

    public static String getOriginGroupKomoot() {
        return "GroupKomoot";
    }

    public static String getOriginGroupMLT() {
        return "GroupMLT";
    }

    /** Own recorded tracks have the empty origin; every origin the engine does not know counts as own. */
    public String getOriginGroup(String origin) {
        if (getOriginGPXImport().equals(origin)) {
            return getOriginGroupImported();
        }
        if (getOriginShared().equals(origin)) {
            return getOriginGroupShared();
        }
        if (origin != null && origin.startsWith("Komoot")) {
            return getOriginGroupKomoot();
        }
        if (getOriginMLTSession().equals(origin)) {
            return getOriginGroupMLT();
        }
        return getOriginGroupOwn();
    }

    public synchronized String getOriginGroup(int trackId) {
        Track t = tracks.get(trackId);
        if (t != null) {
            return getOriginGroup(t.origin);
        }
        String removed = removedOrigins.get(trackId);
        return removed == null ? "" : getOriginGroup(removed);
    }

    public StringArray getTypeList() {
        StringArray types = new StringArray();
        for (String type : TRACK_TYPES) {
            types.add(type);
        }
        return types;
    }

    // ------------------------------------------------------------------ track list

    public synchronized boolean trackExists(int trackId) {
        return tracks.containsKey(trackId);
    }

    public synchronized IntArray getTrackIds() {
        IntArray ids = new IntArray();
        for (Integer id : tracks.keySet()) {
            ids.add(id);
        }
        return ids;
    }

    /** With withoutTemporary the temporary tracks (not yet persisted) are left out. */
    public synchronized IntArray getTrackIds(boolean withoutTemporary) {
        IntArray ids = new IntArray();
        for (Track t : tracks.values()) {
            if (!withoutTemporary || !t.temporary) {
                ids.add(t.id);
            }
        }
        return ids;
    }

    public synchronized long getNumberOfTracks() {
        return tracks.size();
    }

    // ------------------------------------------------------------------ metadata

    public synchronized String getName(int trackId) {
        Track t = tracks.get(trackId);
        return t == null ? "" : t.name;
    }

    public synchronized String getDescription(int trackId) {
        Track t = tracks.get(trackId);
        return t == null ? "" : t.description;
    }

    public synchronized String getComment(int trackId) {
        Track t = tracks.get(trackId);
        return t == null ? "" : t.comment;
    }

    public synchronized String getType(int trackId) {
        Track t = tracks.get(trackId);
        return t == null ? "" : t.type;
    }

    public synchronized String getRegion(int trackId) {
        Track t = tracks.get(trackId);
        return t == null ? "" : t.region;
    }

    public synchronized String getAuthor(int trackId) {
        Track t = tracks.get(trackId);
        return t == null ? "" : t.author;
    }

    public synchronized String getOrigin(int trackId) {
        Track t = tracks.get(trackId);
        return t == null ? "" : t.origin;
    }

    public synchronized void setName(int trackId, String name) {
        Track t = tracks.get(trackId);
        if (t != null) {
            t.name = nonNull(name);
        }
    }

    public synchronized void setDescription(int trackId, String description) {
        Track t = tracks.get(trackId);
        if (t != null) {
            t.description = nonNull(description);
        }
    }

    public synchronized void setComment(int trackId, String comment) {
        Track t = tracks.get(trackId);
        if (t != null) {
            t.comment = nonNull(comment);
        }
    }

    public synchronized void setType(int trackId, String type) {
        Track t = tracks.get(trackId);
        if (t != null) {
            t.type = nonNull(type);
        }
    }

    public synchronized void setRegion(int trackId, String region) {
        Track t = tracks.get(trackId);
        if (t != null) {
            t.region = nonNull(region);
        }
    }

    public synchronized void setAuthor(int trackId, String author) {
        Track t = tracks.get(trackId);
        if (t != null) {
            t.author = nonNull(author);
        }
    }

    public synchronized void setOrigin(int trackId, String origin) {
        Track t = tracks.get(trackId);
        if (t != null) {
            t.origin = nonNull(origin);
        }
    }

    public synchronized Date getCreationTime(int trackId) {
        Track t = tracks.get(trackId);
        return t == null ? new Date(0) : new Date(t.creationTime);
    }

    public synchronized void setCreationTime(int trackId, Date time) {
        Track t = tracks.get(trackId);
        if (t != null && time != null) {
            t.creationTime = time.getTime();
        }
    }

    /** Server node id after sync; the invalid NID while the track has never been synced. */
    public synchronized BigInteger getNID(int trackId) {
        Track t = tracks.get(trackId);
        return t == null || t.nid == null ? scarpedAPI.getInvalidNID() : t.nid;
    }

    public synchronized void setNID(int trackId, BigInteger nid) {
        Track t = tracks.get(trackId);
        if (t != null) {
            t.nid = nid;
        }
    }

    /** The track as the JSON text of its file (format in the notes: tracks/<id>.json); null for an unknown track. */
    public synchronized String getTrackJson(int trackId) {
        Track t = tracks.get(trackId);
        JSONObject o = t == null ? null : toJson(t);
        return o == null ? null : o.toString();
    }

    /** A new stored track from a text of getTrackJson (new id, no NID); the invalid id for a text that is no track. */
    public int addTrackFromJson(String json) {
        return addTrackFromJson(json, false);
    }

    /** With temporary the track stays in memory until persistTrack. */
    int addTrackFromJson(String json, boolean temporary) {
        int id;
        synchronized (this) {
            JSONObject o;
            try {
                o = new JSONObject(json);
            } catch (JSONException | NullPointerException e) {
                return INVALID_TRACK_ID;
            }
            Track t = newTrack();
            readTrack(t, o, System.currentTimeMillis());
            t.nid = null;
            t.temporary = temporary;
            if (!temporary) {
                writeTrack(t);
            }
            id = t.id;
        }
        fireTrackAdded(id);
        return id;
    }

    /** Puts the samples of a text of getTrackJson in place of the track's own (in memory; a temporary track's download). */
    synchronized void setSamplesFromJson(int trackId, String json) {
        Track t = tracks.get(trackId);
        Track read = new Track(trackId);
        try {
            readTrack(read, new JSONObject(json), 0);
        } catch (JSONException e) {
            return;
        }
        if (t != null) {
            t.samples.clear();
            t.samples.addAll(read.samples);
        }
    }

    // ------------------------------------------------------------------ storing, deleting, temporary tracks

    /** Writes the track's file; a temporary track stays in memory until persistTrack. */
    public void store(int trackId) {
        synchronized (this) {
            Track t = tracks.get(trackId);
            if (t == null) {
                return;
            }
            if (!t.temporary) {
                writeTrack(t);
            }
        }
        fireMetaDataChanged(trackId);
    }

    public synchronized boolean isTemporaryTrack(int trackId) {
        Track t = tracks.get(trackId);
        return t != null && t.temporary;
    }

    public void persistTrack(int trackId) {
        synchronized (this) {
            Track t = tracks.get(trackId);
            if (t == null) {
                return;
            }
            t.temporary = false;
            writeTrack(t);
        }
        fireMetaDataChanged(trackId);
    }

    public void deleteTrack(int trackId) {
        synchronized (this) {
            Track t = tracks.remove(trackId);
            if (t == null) {
                return;
            }
            removedOrigins.put(trackId, t.origin);
            renderedTracks.remove(trackId);
            if (currentlyRecording == trackId) {
                currentlyRecording = INVALID_TRACK_ID;
            }
            for (Map.Entry<Long, Integer> e : new ArrayList<>(mltUserTracks.entrySet())) {
                if (e.getValue() == trackId) {
                    mltUserTracks.remove(e.getKey());
                }
            }
            new File(tracksDir, trackId + ".json").delete();
            File imageDir = imageDir(trackId);
            File[] files = imageDir.listFiles();
            if (files != null) {
                for (File f : files) {
                    f.delete();
                }
            }
            imageDir.delete();
        }
        for (TrackChangeCallback cb : trackCallbacks) {
            cb.onTrackRemoved(trackId);
        }
    }

    // ------------------------------------------------------------------ recording (fed by the tracking service)

    /** Creates a new own track that becomes the currently recording one. */
    public int startRecording() {
        int id;
        synchronized (this) {
            Track t = newTrack();
            t.creationTime = System.currentTimeMillis();
            writeTrack(t);
            currentlyRecording = t.id;
            newSegmentPending = false;
            id = t.id;
        }
        fireTrackAdded(id);
        return id;
    }

    public void addSample(int trackId, double lat, double lon, double height, long timeMillis) {
        Sample s;
        boolean publish;
        synchronized (this) {
            Track t = tracks.get(trackId);
            if (t == null) {
                return;
            }
            boolean segmentStart = false;
            if (trackId == currentlyRecording && newSegmentPending) {
                segmentStart = !t.samples.isEmpty();
                newSegmentPending = false;
            }
            // a fix without altitude has no finite height: kept as 0, JSON has no NaN
            s = new Sample(timeMillis, lat, lon, Double.isInfinite(height) || Double.isNaN(height) ? 0 : height, segmentStart);
            t.samples.add(s);
            if (!t.temporary && System.currentTimeMillis() - t.lastStored >= STORE_INTERVAL_MS) {
                writeTrack(t);
            }
            publish = mltRunning && trackId == currentlyRecording;
            if (publish) {
                publishOwnPosition(s);
            }
        }
        fireSampleAdded(trackId, s);
    }

    public synchronized void pauseRecording() {
        Track t = tracks.get(currentlyRecording);
        if (t != null) {
            writeTrack(t);
        }
    }

    /** The next sample starts a new segment: the pause counts in getDuration(true) only, not in the distance. */
    public synchronized void resumeRecording() {
        newSegmentPending = true;
    }

    public void stopRecording() {
        int id;
        synchronized (this) {
            id = currentlyRecording;
            Track t = tracks.get(id);
            if (t != null) {
                writeTrack(t);
            }
            currentlyRecording = INVALID_TRACK_ID;
            newSegmentPending = false;
        }
        if (id != INVALID_TRACK_ID) {
            fireMetaDataChanged(id);
        }
    }

    public void abortRecording() {
        int id;
        synchronized (this) {
            id = currentlyRecording;
            currentlyRecording = INVALID_TRACK_ID;
            newSegmentPending = false;
        }
        if (id != INVALID_TRACK_ID) {
            deleteTrack(id);
        }
    }

    public synchronized int getCurrentlyRecordingTrack() {
        return currentlyRecording;
    }

    // ------------------------------------------------------------------ samples, series, statistics

    /** Number of samples; raw and processed samples are the same here, so both forms count alike. */
    public synchronized long calculateSampleCount(int trackId) {
        Track t = tracks.get(trackId);
        return t == null ? 0 : t.samples.size();
    }

    public synchronized long calculateSampleCount(int trackId, boolean raw) {
        return calculateSampleCount(trackId);
    }

    public synchronized void calculateLatLonHeightShort(int trackId, long sampleIdx, float[] lat, float[] lon, float[] height) {
        Track t = tracks.get(trackId);
        if (t == null || sampleIdx < 0 || sampleIdx >= t.samples.size()) {
            return;
        }
        Sample s = t.samples.get((int) sampleIdx);
        lat[0] = (float) s.lat;
        lon[0] = (float) s.lon;
        height[0] = (float) s.height;
    }

    /** Appends, for every sample from fromIndex on, the distance from the start (m), the speed (m/s) and the height (m). */
    public synchronized void getSeries(int trackId, FloatArray distances, FloatArray speeds, FloatArray elevations, long fromIndex) {
        Track t = tracks.get(trackId);
        if (t == null) {
            return;
        }
        double dist = 0;
        for (int i = 0; i < t.samples.size(); i++) {
            Sample s = t.samples.get(i);
            double speed = 0;
            if (i > 0 && !s.segmentStart) {
                Sample p = t.samples.get(i - 1);
                double d = distance(p, s);
                dist += d;
                double dt = (s.time - p.time) / 1000.0;
                speed = dt > 0 ? d / dt : 0;
            }
            if (i >= fromIndex) {
                distances.add((float) dist);
                speeds.add((float) speed);
                elevations.add((float) s.height);
            }
        }
    }

    public synchronized TrackStatistics getTrackStatistics(int trackId) {
        Track t = tracks.get(trackId);
        List<Sample> samples = t == null ? Collections.<Sample>emptyList() : t.samples;
        int n = samples.size();
        if (n == 0) {
            return new TrackStatistics(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        }
        double length = 0, up = 0, down = 0, maxSpeed = 0, speed = 0;
        double inMotion = 0, withoutPauses = 0;
        double minH = Double.MAX_VALUE, maxH = -Double.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            Sample s = samples.get(i);
            minH = Math.min(minH, s.height);
            maxH = Math.max(maxH, s.height);
            if (i == 0 || s.segmentStart) {
                speed = 0;
                continue;
            }
            Sample p = samples.get(i - 1);
            double d = distance(p, s);
            length += d;
            double dh = s.height - p.height;
            if (dh > 0) {
                up += dh;
            } else {
                down -= dh;
            }
            double dt = (s.time - p.time) / 1000.0;
            speed = 0;
            if (dt > 0) {
                withoutPauses += dt;
                speed = d / dt;
                maxSpeed = Math.max(maxSpeed, speed);
                if (speed >= MOTION_SPEED) {
                    inMotion += dt;
                }
            }
        }
        double withPauses = (samples.get(n - 1).time - samples.get(0).time) / 1000.0;
        double average = inMotion > 0 ? length / inMotion : 0;
        return new TrackStatistics(speed, maxSpeed, average, samples.get(n - 1).height, minH, maxH, up, down, length,
                (float) withPauses, (float) withoutPauses, (float) inMotion);
    }

    /** Time (ms) of the first sample, its position put into pos; -1 without samples. */
    public synchronized long getFirstSample(int trackId, GeodCoordFloat pos) {
        Track t = tracks.get(trackId);
        if (t == null || t.samples.isEmpty()) {
            return -1;
        }
        return fill(t.samples.get(0), pos);
    }

    public synchronized long getLastSample(int trackId, GeodCoordFloat pos) {
        Track t = tracks.get(trackId);
        if (t == null || t.samples.isEmpty()) {
            return -1;
        }
        return fill(t.samples.get(t.samples.size() - 1), pos);
    }

    /** Camera target framing the track: centre of its bounding box, distance from its extent; distance -1 without samples. */
    public synchronized FlyToInformation getFlyToInfo(int trackId) {
        FlyToInformation fti = new FlyToInformation();
        Track t = tracks.get(trackId);
        if (t == null || t.samples.isEmpty()) {
            fti.setDistance(-1f);
            return fti;
        }
        double minLat = 90, maxLat = -90, minLon = 180, maxLon = -180, sumH = 0;
        for (Sample s : t.samples) {
            minLat = Math.min(minLat, s.lat);
            maxLat = Math.max(maxLat, s.lat);
            minLon = Math.min(minLon, s.lon);
            maxLon = Math.max(maxLon, s.lon);
            sumH += s.height;
        }
        double extent = haversine(minLat, minLon, maxLat, maxLon);
        fti.setTargetPosition(new GeodCoordFloat((float) ((minLat + maxLat) / 2), (float) ((minLon + maxLon) / 2)));
        fti.setTargetHeight((float) (sumH / t.samples.size()));
        fti.setDistance((float) Math.max(500.0, extent * 1.5));
        fti.setTrackId(trackId);
        return fti;
    }

    // ------------------------------------------------------------------ cutting

    /**
     * New track from the sample ranges [beginIdx[i], endIdx[i]]: with inside the samples in the ranges, else the samples
     * outside all of them. Returns the new id, or the invalid id when no sample is left.
     */
    public int cutTrack(int trackId, UIntArray beginIdx, UIntArray endIdx, String name, boolean inside) {
        int id;
        synchronized (this) {
            Track src = tracks.get(trackId);
            if (src == null) {
                return INVALID_TRACK_ID;
            }
            ArrayList<Sample> kept = new ArrayList<>();
            boolean gap = false;
            for (int i = 0; i < src.samples.size(); i++) {
                boolean inRange = false;
                for (int r = 0; r < beginIdx.size() && r < endIdx.size(); r++) {
                    if (i >= beginIdx.get(r) && i <= endIdx.get(r)) {
                        inRange = true;
                        break;
                    }
                }
                if (inRange == inside) {
                    Sample s = src.samples.get(i);
                    boolean segmentStart = !kept.isEmpty() && (gap || s.segmentStart);
                    kept.add(new Sample(s.time, s.lat, s.lon, s.height, segmentStart));
                    gap = false;
                } else {
                    gap = true;
                }
            }
            if (kept.isEmpty()) {
                return INVALID_TRACK_ID;
            }
            Track t = newTrack();
            t.name = nonNull(name);
            t.type = src.type;
            t.region = src.region;
            t.description = src.description;
            t.creationTime = kept.get(0).time > 0 ? kept.get(0).time : System.currentTimeMillis();
            t.samples.addAll(kept);
            writeTrack(t);
            id = t.id;
        }
        fireTrackAdded(id);
        return id;
    }

    // ------------------------------------------------------------------ GPX

    public IntArray importGPXTrack(String gpxXml) {
        return importGPXTrack(gpxXml, false);
    }

    /** One track per <trk> of the GPX text; a text that is not GPX gives an empty array. */
    public IntArray importGPXTrack(String gpxXml, boolean temporary) {
        IntArray ids = new IntArray();
        Element root;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setErrorHandler(new DefaultHandler());
            Document doc = builder.parse(new ByteArrayInputStream(gpxXml.getBytes(StandardCharsets.UTF_8)));
            root = doc.getDocumentElement();
        } catch (Exception e) {
            return ids;
        }
        if (root == null || !"gpx".equals(localName(root))) {
            return ids;
        }
        long metadataTime = -1;
        Element metadata = child(root, "metadata");
        if (metadata != null) {
            metadataTime = parseTime(text(child(metadata, "time")));
        }
        ArrayList<Track> parsed = new ArrayList<>();
        try {
            for (Element trk : children(root, "trk")) {
                Track t = new Track(INVALID_TRACK_ID);
                t.name = nonNull(text(child(trk, "name")));
                t.description = nonNull(text(child(trk, "desc")));
                t.comment = nonNull(text(child(trk, "cmt")));
                t.type = nonNull(text(child(trk, "type")));
                for (Element seg : children(trk, "trkseg")) {
                    boolean first = true;
                    for (Element pt : children(seg, "trkpt")) {
                        double lat = Double.parseDouble(pt.getAttribute("lat"));
                        double lon = Double.parseDouble(pt.getAttribute("lon"));
                        String ele = text(child(pt, "ele"));
                        double h = ele == null || ele.trim().isEmpty() ? 0 : Double.parseDouble(ele.trim());
                        long time = parseTime(text(child(pt, "time")));
                        t.samples.add(new Sample(Math.max(time, 0), lat, lon, h, first && !t.samples.isEmpty()));
                        first = false;
                    }
                }
                if (metadataTime > 0) {
                    t.creationTime = metadataTime;
                } else if (!t.samples.isEmpty() && t.samples.get(0).time > 0) {
                    t.creationTime = t.samples.get(0).time;
                }
                parsed.add(t);
            }
        } catch (NumberFormatException e) {
            // a point without readable coordinates: not GPX
            return ids;
        }
        ArrayList<Integer> created = new ArrayList<>();
        synchronized (this) {
            for (Track p : parsed) {
                Track t = newTrack();
                t.temporary = temporary;
                t.origin = getOriginGPXImport();
                t.name = p.name;
                t.description = p.description;
                t.comment = p.comment;
                t.type = p.type;
                t.creationTime = p.creationTime;
                t.samples.addAll(p.samples);
                if (!temporary) {
                    writeTrack(t);
                }
                created.add(t.id);
                ids.add(t.id);
            }
        }
        for (int id : created) {
            fireTrackAdded(id);
        }
        return ids;
    }

    /** The track as GPX 1.1 text; null for an unknown track. */
    public synchronized String exportGPXTrack(int trackId) {
        Track t = tracks.get(trackId);
        if (t == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        sb.append("<gpx version=\"1.1\" creator=\"scarpedAPI\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n");
        sb.append(" <metadata><time>").append(formatTime(t.creationTime)).append("</time></metadata>\n");
        sb.append(" <trk>\n");
        sb.append("  <name>").append(escape(t.name)).append("</name>\n");
        if (!t.comment.isEmpty()) {
            sb.append("  <cmt>").append(escape(t.comment)).append("</cmt>\n");
        }
        if (!t.description.isEmpty()) {
            sb.append("  <desc>").append(escape(t.description)).append("</desc>\n");
        }
        if (!t.type.isEmpty()) {
            sb.append("  <type>").append(escape(t.type)).append("</type>\n");
        }
        boolean open = false;
        for (Sample s : t.samples) {
            if (!open || s.segmentStart) {
                if (open) {
                    sb.append("  </trkseg>\n");
                }
                sb.append("  <trkseg>\n");
                open = true;
            }
            sb.append("   <trkpt lat=\"").append(s.lat).append("\" lon=\"").append(s.lon).append("\"><ele>")
                    .append(s.height).append("</ele>");
            if (s.time > 0) {
                sb.append("<time>").append(formatTime(s.time)).append("</time>");
            }
            sb.append("</trkpt>\n");
        }
        if (open) {
            sb.append("  </trkseg>\n");
        }
        sb.append(" </trk>\n</gpx>\n");
        return sb.toString();
    }

    /** Writes the GPX text of the track to filePath; false for an unknown track or a failed write. */
    public boolean exportGPXTrack(int trackId, String filePath) {
        String gpx = exportGPXTrack(trackId);
        if (gpx == null) {
            return false;
        }
        try (OutputStream out = new FileOutputStream(filePath)) {
            out.write(gpx.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    // ------------------------------------------------------------------ images

    public synchronized XLContentFileArray getImages(int trackId) {
        XLContentFileArray files = new XLContentFileArray();
        Track t = tracks.get(trackId);
        if (t != null) {
            for (Image image : t.images) {
                files.add(new XLContentFile(image.path));
            }
        }
        return files;
    }

    /** Copies the picture into the track's image folder; an invalid position takes the track's last sample. */
    public void addImage(int trackId, String path, GeodCoordHFloat pos) {
        addImageCopy(trackId, path, pos);
    }

    public void addImageSimpleCopy(int trackId, String path, GeodCoordHFloat pos) {
        addImageCopy(trackId, path, pos);
    }

    private void addImageCopy(int trackId, String path, GeodCoordHFloat pos) {
        synchronized (this) {
            Track t = tracks.get(trackId);
            File source = new File(path);
            if (t == null || !source.isFile()) {
                return;
            }
            File dir = imageDir(trackId);
            dir.mkdirs();
            File target = new File(dir, source.getName());
            for (int n = 1; target.exists(); n++) {
                target = new File(dir, n + "_" + source.getName());
            }
            try {
                copy(source, target);
            } catch (IOException e) {
                return;
            }
            double lat = 0, lon = 0, h = 0;
            Sample last = t.samples.isEmpty() ? null : t.samples.get(t.samples.size() - 1);
            if (last != null) {
                lat = last.lat;
                lon = last.lon;
                h = last.height;
            }
            GeodCoordFloat coord = pos == null ? null : pos.getGeodCoord();
            if (coord != null && coord.isValid()) {
                lat = coord.getLat();
                lon = coord.getLon();
            }
            t.images.add(new Image(target.getAbsolutePath(), lat, lon, h));
            if (!t.temporary) {
                writeTrack(t);
            }
        }
        fireImageRenderingChanged();
    }

    public void removeImage(int trackId, XLContentFile file) {
        synchronized (this) {
            Track t = tracks.get(trackId);
            if (t == null || file == null) {
                return;
            }
            for (int i = 0; i < t.images.size(); i++) {
                if (t.images.get(i).path.equals(file.getPathString())) {
                    Image removed = t.images.remove(i);
                    if (removed.path.startsWith(imageDir(trackId).getAbsolutePath())) {
                        new File(removed.path).delete();
                    }
                    if (!t.temporary) {
                        writeTrack(t);
                    }
                    break;
                }
            }
        }
        fireImageRenderingChanged();
    }

    public synchronized boolean imagesExist() {
        for (Track t : tracks.values()) {
            if (!t.images.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    public synchronized boolean getRenderingTrackImages() {
        return renderingTrackImages;
    }

    public void setRenderingTrackImages(boolean rendering) {
        synchronized (this) {
            renderingTrackImages = rendering;
        }
        fireImageRenderingChanged();
    }

    // ------------------------------------------------------------------ rendering

    public synchronized void enableTrackRendering(int trackId) {
        if (tracks.containsKey(trackId)) {
            renderedTracks.add(trackId);
        }
    }

    public synchronized void disableTrackRendering(int trackId) {
        renderedTracks.remove(trackId);
    }

    /** Called every frame: drops the rendering of tracks that are gone. */
    public synchronized void updateTrackRenderables() {
        renderedTracks.retainAll(tracks.keySet());
    }

    public BigInteger getTrackRenderableId(int trackId) {
        return TRACK_RENDERABLE_BASE.add(BigInteger.valueOf(trackId));
    }

    public synchronized int getTrackIDfromShapeRenderableID(BigInteger renderableId) {
        if (renderableId == null || renderableId.compareTo(TRACK_RENDERABLE_BASE) < 0) {
            return INVALID_TRACK_ID;
        }
        BigInteger id = renderableId.subtract(TRACK_RENDERABLE_BASE);
        if (id.bitLength() > 31 || !tracks.containsKey(id.intValue())) {
            return INVALID_TRACK_ID;
        }
        return id.intValue();
    }

    // ------------------------------------------------------------------ colours

    public synchronized Vector4f getUserTrackColor() {
        return color(userTrackColor);
    }

    public synchronized Vector4f getGPXImportTrackColor() {
        return color(gpxImportTrackColor);
    }

    public synchronized Vector4f getSharedTrackColor() {
        return color(sharedTrackColor);
    }

    public synchronized Vector4f getCurrentlyRecordingTrackColor() {
        return color(recordingTrackColor);
    }

    public synchronized void setUserTrackColor(Vector4f c) {
        userTrackColor = components(c);
        storeColors();
    }

    public synchronized void setGPXImportTrackColor(Vector4f c) {
        gpxImportTrackColor = components(c);
        storeColors();
    }

    public synchronized void setSharedTrackColor(Vector4f c) {
        sharedTrackColor = components(c);
        storeColors();
    }

    public synchronized void setCurrentlyRecordingTrackColor(Vector4f c) {
        recordingTrackColor = components(c);
        storeColors();
    }

    // ------------------------------------------------------------------ callbacks

    public void registerTrackChangeCallback(TrackChangeCallback cb) {
        if (cb != null && !trackCallbacks.contains(cb)) {
            trackCallbacks.add(cb);
        }
    }

    public void unregisterTrackChangeCallback(TrackChangeCallback cb) {
        trackCallbacks.remove(cb);
    }

    public void registerMultiLiveTrackingCallback(MultiLiveTrackingCallback cb) {
        if (cb != null && !mltCallbacks.contains(cb)) {
            mltCallbacks.add(cb);
        }
    }

    public void unregisterMultiLiveTrackingCallback(MultiLiveTrackingCallback cb) {
        mltCallbacks.remove(cb);
    }

    /** A callback registered after the groups were first read gets onGroupsChecked at once. */
    public void registerGroupsChangeCallback(GroupsChangeCallback cb) {
        if (cb == null || groupsCallbacks.contains(cb)) {
            return;
        }
        groupsCallbacks.add(cb);
        boolean checked;
        synchronized (this) {
            checked = mltRunning && mltGroupsChecked;
        }
        if (checked) {
            cb.onGroupsChecked();
        }
    }

    public void unregisterGroupsChangeCallback(GroupsChangeCallback cb) {
        groupsCallbacks.remove(cb);
    }

    private void fireTrackAdded(int id) {
        for (TrackChangeCallback cb : trackCallbacks) {
            cb.onTrackAdded(id);
        }
    }

    private void fireMetaDataChanged(int id) {
        for (TrackChangeCallback cb : trackCallbacks) {
            cb.onTrackMetaDataChanged(id);
        }
    }

    private void fireSampleAdded(int id, Sample s) {
        for (TrackChangeCallback cb : trackCallbacks) {
            cb.onTrackSampleAdded(id, (float) s.lat, (float) s.lon, (float) s.height, s.time);
        }
    }

    private void fireImageRenderingChanged() {
        for (TrackChangeCallback cb : trackCallbacks) {
            cb.onTracksImageRenderingChanged();
        }
    }

    // ------------------------------------------------------------------ multi-live-tracking

    public synchronized XLContentServerRequests getMultiLiveTrackingServerRequestsObject() {
        if (mltServerRequests == null) {
            mltServerRequests = app.getServerCommunicationAPI().createXLContentServerRequests();
        }
        return mltServerRequests;
    }

    /** Community mode (uids of accounts) unless the content's regions.json says "multiLiveTrackingCommunity": false. */
    public boolean isMultiLiveTrackingCommunityMode() {
        return ContentFiles.readObject(new File(app.getPersistentsPath(), "regions.json")).optBoolean("multiLiveTrackingCommunity", true);
    }

    public synchronized long getMultiLiveTrackingUID() {
        return mltRunning ? mltUid : scarpedAPI.getInvalidUID();
    }

    /** Starts following the users visible to uid; the server-requests object, or null for the invalid uid. */
    public XLContentServerRequests startMultiLiveTracking(long uid) {
        return startMultiLiveTracking(uid, "");
    }

    /** The token authenticates at the real server; the store needs none. */
    public XLContentServerRequests startMultiLiveTracking(long uid, String token) {
        if (uid == scarpedAPI.getInvalidUID()) {
            return null;
        }
        synchronized (this) {
            if (mltRunning && mltUid == uid) {
                return getMultiLiveTrackingServerRequestsObject();
            }
        }
        stopMultiLiveTracking();
        XLContentServerRequests requests;
        synchronized (this) {
            requests = getMultiLiveTrackingServerRequestsObject();
            mltRunning = true;
            mltUid = uid;
            mltSession = System.currentTimeMillis() / 1000;
            mltGroupSnapshot = new HashMap<>();
            mltGroupsChecked = false;
            mltFriends = null;
            mltInvitesSeen.clear();
            mltPoller = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread th = new Thread(r, "MLT-poll");
                th.setDaemon(true);
                return th;
            });
        }
        for (MultiLiveTrackingCallback cb : mltCallbacks) {
            cb.onMultiLiveTrackingStarted();
        }
        syncMultiLiveTracking();
        synchronized (this) {
            if (mltPoller != null) {
                mltPoller.scheduleWithFixedDelay(this::syncMultiLiveTracking, MLT_POLL_MS, MLT_POLL_MS, TimeUnit.MILLISECONDS);
            }
        }
        return requests;
    }

    public void stopMultiLiveTracking() {
        ArrayList<Long> lost;
        synchronized (this) {
            if (!mltRunning) {
                return;
            }
            mltRunning = false;
            if (mltPoller != null) {
                mltPoller.shutdownNow();
                mltPoller = null;
            }
            lost = new ArrayList<>(mltUserTracks.keySet());
            for (int id : mltUserTracks.values()) {
                Track t = tracks.get(id);
                if (t != null) {
                    writeTrack(t);
                }
            }
            mltUserTracks.clear();
            mltUid = scarpedAPI.getInvalidUID();
        }
        for (long uid : lost) {
            for (MultiLiveTrackingCallback cb : mltCallbacks) {
                cb.onMultiLiveTrackingUserLost(uid);
            }
        }
        for (MultiLiveTrackingCallback cb : mltCallbacks) {
            cb.onMultiLiveTrackingStopped();
        }
    }

    public synchronized MLTIDArray getMultiLiveTrackingTrackIds() {
        MLTIDArray ids = new MLTIDArray();
        for (Map.Entry<Long, Integer> e : mltUserTracks.entrySet()) {
            ids.add(new MLTTrackId(e.getKey(), e.getValue()));
        }
        return ids;
    }

    public synchronized int getMultiLiveTrackingTrackId(long uid) {
        Integer id = mltUserTracks.get(uid);
        return id == null ? INVALID_TRACK_ID : id;
    }

    /** Time (ms) of the user's last known position, put into pos; -1 when none is known. */
    public synchronized long getMultiLiveTrackingLastUpdate(long uid, GeodCoordFloat pos) {
        Integer id = mltUserTracks.get(uid);
        if (id != null && tracks.containsKey(id) && !tracks.get(id).samples.isEmpty()) {
            List<Sample> samples = tracks.get(id).samples;
            return fill(samples.get(samples.size() - 1), pos);
        }
        if (mltRunning && uid == mltUid) {
            JSONArray own = userEntry(readJson(mltFile("positions.json")), uid).optJSONArray("positions");
            if (own != null && own.length() > 0) {
                JSONObject p = own.optJSONObject(own.length() - 1);
                return fill(new Sample(p.optLong("time"), p.optDouble("lat"), p.optDouble("lon"), p.optDouble("height", 0), false), pos);
            }
        }
        return -1;
    }

    public Vector4f getMultiLiveTrackingTrackColor(long uid) {
        return getMultiLiveTrackingTrackColor(uid, false);
    }

    /** Colour of the user's palette entry (by user index); the same on the topo map and in 3D. */
    public Vector4f getMultiLiveTrackingTrackColor(long uid, boolean forTopoMap) {
        long index = getMultiLiveTrackingUserIndex(uid);
        return color(MLT_PALETTE[(int) ((index - 1) % MLT_PALETTE.length)]);
    }

    /** Stable number of the user for legends: 1, 2, ... in the order the users were first seen. */
    public synchronized long getMultiLiveTrackingUserIndex(long uid) {
        Long index = mltUserIndex.get(uid);
        if (index == null) {
            index = mltNextUserIndex++;
            mltUserIndex.put(uid, index);
        }
        return index;
    }

    public synchronized String getMultiLiveTrackingUserAbbreviation(long uid) {
        return userEntry(readJson(mltFile("positions.json")), uid).optString("abbreviation", "");
    }

    public synchronized boolean isMultiLiveTrackingTrack(int trackId) {
        Track t = tracks.get(trackId);
        return t != null && getOriginMLTSession().equals(t.origin);
    }

    /** Ids of the recorded MLT sessions (one per start of multi-live-tracking), oldest first. */
    public synchronized UIntArray getMultiLiveTrackingSessionIdsArray() {
        TreeSet<Long> sessions = new TreeSet<>();
        for (Track t : tracks.values()) {
            if (t.session != 0) {
                sessions.add(t.session);
            }
        }
        UIntArray ids = new UIntArray();
        for (long s : sessions) {
            ids.add(s);
        }
        return ids;
    }

    public synchronized IntArray getMultiLiveTrackingSession(long sessionId) {
        IntArray ids = new IntArray();
        for (Track t : tracks.values()) {
            if (t.session == sessionId && sessionId != 0) {
                ids.add(t.id);
            }
        }
        return ids;
    }

    /** Shows (true) or hides the user's track. */
    public synchronized void enableMultiLiveTrackingUser(long uid, boolean enabled) {
        mltUserEnabled.put(uid, enabled);
        Integer id = mltUserTracks.get(uid);
        if (id != null) {
            if (enabled) {
                enableTrackRendering(id);
            } else {
                disableTrackRendering(id);
            }
        }
    }

    /** Accepts the friendship invitation of uid: both become friends of each other in the store. */
    public void sendMLTFriendAccept(long uid, String name) {
        synchronized (this) {
            if (!mltRunning) {
                return;
            }
            JSONObject all = readJson(mltFile("friends.json"));
            try {
                JSONObject own = friendsEntry(all, mltUid);
                JSONObject other = friendsEntry(all, uid);
                addLong(own.getJSONArray("friends"), uid);
                addLong(other.getJSONArray("friends"), mltUid);
                removeInvite(own.getJSONArray("invites"), uid);
            } catch (JSONException e) {
                return;
            }
            writeJson(mltFile("friends.json"), all);
            if (mltFriends != null) {
                mltFriends.add(uid);
            }
        }
        for (MultiLiveTrackingCallback cb : mltCallbacks) {
            cb.onMultiLiveTrackingFriendListChanged();
        }
        syncMultiLiveTracking();
    }

    /** Ends the friendship with uid (or declines its invitation) on both sides. */
    public void sendMLTFriendDelete(long uid) {
        synchronized (this) {
            if (!mltRunning) {
                return;
            }
            JSONObject all = readJson(mltFile("friends.json"));
            try {
                JSONObject own = friendsEntry(all, mltUid);
                JSONObject other = friendsEntry(all, uid);
                removeLong(own.getJSONArray("friends"), uid);
                removeLong(other.getJSONArray("friends"), mltUid);
                removeInvite(own.getJSONArray("invites"), uid);
            } catch (JSONException e) {
                return;
            }
            writeJson(mltFile("friends.json"), all);
            if (mltFriends != null) {
                mltFriends.remove(uid);
            }
        }
        for (MultiLiveTrackingCallback cb : mltCallbacks) {
            cb.onMultiLiveTrackingFriendListChanged();
        }
        syncMultiLiveTracking();
    }

    public synchronized String multiLiveTrackingGetUserSkill(long uid) {
        return userEntry(readJson(mltFile("positions.json")), uid).optString("skill", "");
    }

    public StringArray multiLiveTrackingGetPossibleSkills() {
        StringArray skills = new StringArray();
        for (String s : SKILLS) {
            skills.add(s);
        }
        return skills;
    }

    /** Publishes the own skill in the store. */
    public synchronized void multiLiveTrackingUserUpdate(String skill) {
        if (!mltRunning) {
            return;
        }
        JSONObject all = readJson(mltFile("positions.json"));
        try {
            JSONObject own = all.optJSONObject(Long.toString(mltUid));
            if (own == null) {
                own = new JSONObject();
                all.put(Long.toString(mltUid), own);
            }
            own.put("skill", nonNull(skill));
        } catch (JSONException e) {
            return;
        }
        writeJson(mltFile("positions.json"), all);
    }

    /** Groups the own user belongs to (invitations included), as the store holds them. */
    public synchronized GroupArray multiLiveTrackingGetGroups() {
        GroupArray result = new GroupArray();
        if (!mltRunning) {
            return result;
        }
        for (Group g : readGroups(readJson(mltFile("groups.json")))) {
            if (isMember(g, mltUid)) {
                result.add(g);
            }
        }
        return result;
    }

    /** New group owned by the own user, the invitees pending until they accept. */
    public void multiLiveTrackingGroupCreate(String name, UIntArray invitees) {
        synchronized (this) {
            if (!mltRunning) {
                return;
            }
            JSONObject all = readJson(mltFile("groups.json"));
            try {
                long gid = Math.max(1, all.optLong("nextGid", 1));
                all.put("nextGid", gid + 1);
                JSONObject g = new JSONObject();
                g.put("gid", gid);
                g.put("name", nonNull(name));
                g.put("owner", mltUid);
                JSONArray members = new JSONArray();
                members.put(memberJson(mltUid, true, true));
                g.put("members", members);
                groupsArray(all).put(g);
                addInvitees(g, invitees);
            } catch (JSONException e) {
                return;
            }
            writeJson(mltFile("groups.json"), all);
        }
        syncMultiLiveTracking();
    }

    public void multiLiveTrackingGroupInvite(long gid, UIntArray invitees) {
        changeGroup(gid, g -> addInvitees(g, invitees));
    }

    /** Removes uid from the group: the owner may remove anyone, others only themselves. */
    public void multiLiveTrackingGroupKick(long gid, long uid) {
        changeGroup(gid, g -> {
            if (g.optLong("owner") == mltUid || uid == mltUid) {
                removeMember(g, uid);
            }
        });
    }

    public void multiLiveTrackingGroupAcceptInvitation(long gid) {
        changeGroup(gid, g -> setMember(g, mltUid, true, true));
    }

    public void multiLiveTrackingGroupLeave(long gid) {
        changeGroup(gid, g -> removeMember(g, mltUid));
    }

    public void multiLiveTrackingGroupRename(long gid, String name) {
        changeGroup(gid, g -> g.put("name", nonNull(name)));
    }

    public void multiLiveTrackingGroupSetActive(long gid, boolean active) {
        changeGroup(gid, g -> {
            JSONObject m = findMember(g, mltUid);
            if (m != null) {
                setMember(g, mltUid, m.optBoolean("accepted"), active);
            }
        });
    }

    /** Ends the group's session: the group is removed from the store for all members. */
    public void multiLiveTrackingGroupFinish(long gid) {
        synchronized (this) {
            if (!mltRunning) {
                return;
            }
            JSONObject all = readJson(mltFile("groups.json"));
            JSONArray groups = groupsArray(all);
            for (int i = 0; i < groups.length(); i++) {
                JSONObject g = groups.optJSONObject(i);
                if (g != null && g.optLong("gid") == gid && isMember(g, mltUid)) {
                    groups.remove(i);
                    writeJson(mltFile("groups.json"), all);
                    break;
                }
            }
        }
        syncMultiLiveTracking();
    }

    private interface GroupChange {
        void apply(JSONObject group) throws JSONException;
    }

    private void changeGroup(long gid, GroupChange change) {
        synchronized (this) {
            if (!mltRunning) {
                return;
            }
            JSONObject all = readJson(mltFile("groups.json"));
            JSONArray groups = groupsArray(all);
            for (int i = 0; i < groups.length(); i++) {
                JSONObject g = groups.optJSONObject(i);
                if (g != null && g.optLong("gid") == gid && isMember(g, mltUid)) {
                    try {
                        change.apply(g);
                        if (members(g).length() == 0) {
                            groups.remove(i);
                        } else if (findMember(g, g.optLong("owner")) == null) {
                            // the owner left: the first remaining member takes over
                            g.put("owner", members(g).optJSONObject(0).optLong("uid"));
                        }
                    } catch (JSONException e) {
                        return;
                    }
                    writeJson(mltFile("groups.json"), all);
                    break;
                }
            }
        }
        syncMultiLiveTracking();
    }

    /**
     * Reads the store: friends and invitations of the own user, its groups, and the positions of the users it may
     * follow (friends, and the accepted active members of groups in which it is accepted and active). Fires the
     * callbacks for every difference to the last read.
     */
    private void syncMultiLiveTracking() {
        ArrayList<Runnable> events = new ArrayList<>();
        synchronized (this) {
            if (!mltRunning) {
                return;
            }
            JSONObject positions = readJsonOrNull(mltFile("positions.json"));
            JSONObject friendsAll = readJsonOrNull(mltFile("friends.json"));
            JSONObject groupsAll = readJsonOrNull(mltFile("groups.json"));
            if (positions == null || friendsAll == null || groupsAll == null) {
                // a file being written just now: read again at the next poll
                return;
            }
            List<Group> groups = new ArrayList<>();
            HashMap<Long, String> snapshot = new HashMap<>();
            JSONArray groupsJson = groupsArray(groupsAll);
            for (int i = 0; i < groupsJson.length(); i++) {
                JSONObject g = groupsJson.optJSONObject(i);
                if (g != null && isMember(g, mltUid)) {
                    groups.add(toGroup(g));
                    snapshot.put(g.optLong("gid"), g.toString());
                }
            }

            // friends and invitations
            JSONObject ownFriends = friendsAll.optJSONObject(Long.toString(mltUid));
            Set<Long> friends = new LinkedHashSet<>();
            if (ownFriends != null) {
                JSONArray f = ownFriends.optJSONArray("friends");
                for (int i = 0; f != null && i < f.length(); i++) {
                    friends.add(f.optLong(i));
                }
                JSONArray inv = ownFriends.optJSONArray("invites");
                for (int i = 0; inv != null && i < inv.length(); i++) {
                    JSONObject o = inv.optJSONObject(i);
                    if (o != null && mltInvitesSeen.add(o.optLong("uid"))) {
                        final long from = o.optLong("uid");
                        final String name = o.optString("name", "");
                        events.add(() -> {
                            for (MultiLiveTrackingCallback cb : mltCallbacks) {
                                cb.onMultiLiveTrackingInvitationReceived(from, name);
                            }
                        });
                    }
                }
            }
            if (mltFriends != null && !mltFriends.equals(friends)) {
                for (long gone : mltFriends) {
                    if (!friends.contains(gone)) {
                        final String name = userEntry(positions, gone).optString("name", Long.toString(gone));
                        events.add(() -> {
                            for (MultiLiveTrackingCallback cb : mltCallbacks) {
                                cb.onMultiLiveTrackingDeletedByFriend(name);
                            }
                        });
                    }
                }
                events.add(() -> {
                    for (MultiLiveTrackingCallback cb : mltCallbacks) {
                        cb.onMultiLiveTrackingFriendListChanged();
                    }
                });
            }
            mltFriends = friends;

            // groups
            for (Map.Entry<Long, String> e : snapshot.entrySet()) {
                final long gid = e.getKey();
                String before = mltGroupSnapshot.get(gid);
                if (before == null) {
                    boolean invited = false;
                    for (Group g : groups) {
                        if (g.getGid() == gid) {
                            invited = !g.hasAccepted(mltUid);
                        }
                    }
                    final boolean isInvitation = invited;
                    events.add(() -> {
                        for (GroupsChangeCallback cb : groupsCallbacks) {
                            cb.onGroupAdded(gid);
                            if (isInvitation) {
                                cb.onGroupInvited(gid);
                            }
                        }
                    });
                } else if (!before.equals(e.getValue())) {
                    events.add(() -> {
                        for (GroupsChangeCallback cb : groupsCallbacks) {
                            cb.onGroupChanged(gid);
                        }
                    });
                }
            }
            for (final long gid : mltGroupSnapshot.keySet()) {
                if (!snapshot.containsKey(gid)) {
                    events.add(() -> {
                        for (GroupsChangeCallback cb : groupsCallbacks) {
                            cb.onGroupLost(gid);
                        }
                    });
                }
            }
            mltGroupSnapshot = snapshot;
            if (!mltGroupsChecked) {
                mltGroupsChecked = true;
                events.add(() -> {
                    for (GroupsChangeCallback cb : groupsCallbacks) {
                        cb.onGroupsChecked();
                    }
                });
            }

            // users and their positions
            Set<Long> visible = new LinkedHashSet<>(friends);
            for (Group g : groups) {
                if (g.hasAccepted(mltUid) && g.isActive(mltUid)) {
                    UIntArray members = g.getMembers();
                    for (int i = 0; i < members.size(); i++) {
                        long m = members.get(i);
                        if (g.hasAccepted(m) && g.isActive(m)) {
                            visible.add(m);
                        }
                    }
                }
            }
            visible.remove(mltUid);
            Set<Long> followed = new HashSet<>();
            for (final long uid : visible) {
                JSONObject entry = positions.optJSONObject(Long.toString(uid));
                if (entry == null) {
                    continue;
                }
                followed.add(uid);
                Integer trackId = mltUserTracks.get(uid);
                Track t = trackId == null ? null : tracks.get(trackId);
                if (t == null) {
                    t = newTrack();
                    t.origin = getOriginMLTSession();
                    t.session = mltSession;
                    t.uid = uid;
                    t.name = entry.optString("name", "");
                    t.author = t.name;
                    mltUserTracks.put(uid, t.id);
                    getMultiLiveTrackingUserIndex(uid);
                    Boolean enabled = mltUserEnabled.get(uid);
                    if (enabled == null || enabled) {
                        renderedTracks.add(t.id);
                    }
                    final int id = t.id;
                    events.add(() -> {
                        fireTrackAdded(id);
                        for (MultiLiveTrackingCallback cb : mltCallbacks) {
                            cb.onMultiLiveTrackingUserAdded(uid);
                        }
                    });
                }
                long last = t.samples.isEmpty() ? Long.MIN_VALUE : t.samples.get(t.samples.size() - 1).time;
                ArrayList<Sample> fresh = new ArrayList<>();
                JSONArray pos = entry.optJSONArray("positions");
                for (int i = 0; pos != null && i < pos.length(); i++) {
                    JSONObject p = pos.optJSONObject(i);
                    if (p != null && p.optLong("time") > last) {
                        fresh.add(new Sample(p.optLong("time"), p.optDouble("lat"), p.optDouble("lon"), p.optDouble("height", 0), false));
                    }
                }
                Collections.sort(fresh, (a, b) -> Long.compare(a.time, b.time));
                if (!fresh.isEmpty()) {
                    t.samples.addAll(fresh);
                    writeTrack(t);
                    final int id = t.id;
                    events.add(() -> {
                        for (Sample s : fresh) {
                            fireSampleAdded(id, s);
                        }
                        for (MultiLiveTrackingCallback cb : mltCallbacks) {
                            cb.onMultiLiveTrackingUserChanged(uid);
                        }
                    });
                } else if (trackId == null) {
                    writeTrack(t);
                }
            }
            for (final long uid : new ArrayList<>(mltUserTracks.keySet())) {
                if (!followed.contains(uid)) {
                    mltUserTracks.remove(uid);
                    events.add(() -> {
                        for (MultiLiveTrackingCallback cb : mltCallbacks) {
                            cb.onMultiLiveTrackingUserLost(uid);
                        }
                    });
                }
            }
        }
        for (Runnable r : events) {
            r.run();
        }
    }

    private void publishOwnPosition(Sample s) {
        JSONObject all = readJson(mltFile("positions.json"));
        try {
            JSONObject own = all.optJSONObject(Long.toString(mltUid));
            if (own == null) {
                own = new JSONObject();
                all.put(Long.toString(mltUid), own);
            }
            JSONArray positions = own.optJSONArray("positions");
            if (positions == null) {
                positions = new JSONArray();
                own.put("positions", positions);
            }
            JSONObject p = new JSONObject();
            p.put("time", s.time);
            p.put("lat", s.lat);
            p.put("lon", s.lon);
            p.put("height", s.height);
            positions.put(p);
            while (positions.length() > MLT_OWN_POSITIONS_KEPT) {
                positions.remove(0);
            }
        } catch (JSONException e) {
            return;
        }
        writeJson(mltFile("positions.json"), all);
    }

    private File mltFile(String name) {
        return new File(new File(String.valueOf(app.getServerStoreDir())), "mlt" + File.separator + name);
    }

    private static JSONObject userEntry(JSONObject positions, long uid) {
        JSONObject entry = positions.optJSONObject(Long.toString(uid));
        return entry == null ? new JSONObject() : entry;
    }

    private static JSONObject friendsEntry(JSONObject all, long uid) throws JSONException {
        JSONObject entry = all.optJSONObject(Long.toString(uid));
        if (entry == null) {
            entry = new JSONObject();
            all.put(Long.toString(uid), entry);
        }
        if (entry.optJSONArray("friends") == null) {
            entry.put("friends", new JSONArray());
        }
        if (entry.optJSONArray("invites") == null) {
            entry.put("invites", new JSONArray());
        }
        return entry;
    }

    private static void addLong(JSONArray array, long value) {
        for (int i = 0; i < array.length(); i++) {
            if (array.optLong(i) == value) {
                return;
            }
        }
        array.put(value);
    }

    private static void removeLong(JSONArray array, long value) {
        for (int i = array.length() - 1; i >= 0; i--) {
            if (array.optLong(i) == value) {
                array.remove(i);
            }
        }
    }

    private static void removeInvite(JSONArray invites, long uid) {
        for (int i = invites.length() - 1; i >= 0; i--) {
            JSONObject o = invites.optJSONObject(i);
            if (o != null && o.optLong("uid") == uid) {
                invites.remove(i);
            }
        }
    }

    private static JSONArray groupsArray(JSONObject all) {
        JSONArray groups = all.optJSONArray("groups");
        if (groups == null) {
            groups = new JSONArray();
            try {
                all.put("groups", groups);
            } catch (JSONException e) {
                // a fresh key can always be put
            }
        }
        return groups;
    }

    private static JSONArray members(JSONObject group) throws JSONException {
        JSONArray members = group.optJSONArray("members");
        if (members == null) {
            members = new JSONArray();
            group.put("members", members);
        }
        return members;
    }

    private static JSONObject findMember(JSONObject group, long uid) throws JSONException {
        JSONArray members = members(group);
        for (int i = 0; i < members.length(); i++) {
            JSONObject m = members.optJSONObject(i);
            if (m != null && m.optLong("uid") == uid) {
                return m;
            }
        }
        return null;
    }

    private static boolean isMember(JSONObject group, long uid) {
        try {
            return findMember(group, uid) != null;
        } catch (JSONException e) {
            return false;
        }
    }

    private static boolean isMember(Group group, long uid) {
        return group.getLastStateChangeTimestamp(uid) != null;
    }

    private static JSONObject memberJson(long uid, boolean accepted, boolean active) throws JSONException {
        JSONObject m = new JSONObject();
        m.put("uid", uid);
        m.put("accepted", accepted);
        m.put("active", active);
        m.put("changed", System.currentTimeMillis());
        return m;
    }

    private static void setMember(JSONObject group, long uid, boolean accepted, boolean active) throws JSONException {
        JSONObject m = findMember(group, uid);
        if (m != null) {
            m.put("accepted", accepted);
            m.put("active", active);
            m.put("changed", System.currentTimeMillis());
        }
    }

    private static void removeMember(JSONObject group, long uid) throws JSONException {
        JSONArray members = members(group);
        for (int i = members.length() - 1; i >= 0; i--) {
            JSONObject m = members.optJSONObject(i);
            if (m != null && m.optLong("uid") == uid) {
                members.remove(i);
            }
        }
    }

    private static void addInvitees(JSONObject group, UIntArray invitees) throws JSONException {
        for (int i = 0; invitees != null && i < invitees.size(); i++) {
            long uid = invitees.get(i);
            if (uid != scarpedAPI.getInvalidUID() && findMember(group, uid) == null) {
                members(group).put(memberJson(uid, false, false));
            }
        }
    }

    private static Group toGroup(JSONObject g) {
        ArrayList<Group.Member> members = new ArrayList<>();
        JSONArray m = g.optJSONArray("members");
        for (int i = 0; m != null && i < m.length(); i++) {
            JSONObject o = m.optJSONObject(i);
            if (o != null) {
                members.add(new Group.Member(o.optLong("uid"), o.optBoolean("accepted"), o.optBoolean("active"), o.optLong("changed")));
            }
        }
        return new Group(g.optLong("gid"), g.optString("name", ""), g.optLong("owner"), members);
    }

    private static List<Group> readGroups(JSONObject all) {
        ArrayList<Group> groups = new ArrayList<>();
        JSONArray array = groupsArray(all);
        for (int i = 0; i < array.length(); i++) {
            JSONObject g = array.optJSONObject(i);
            if (g != null) {
                groups.add(toGroup(g));
            }
        }
        return groups;
    }

    // ------------------------------------------------------------------ files

    private Track newTrack() {
        Track t = new Track(nextTrackId++);
        tracks.put(t.id, t);
        return t;
    }

    private File imageDir(int trackId) {
        return new File(new File(tracksDir, "images"), Integer.toString(trackId));
    }

    private void loadTracks() {
        File[] files = tracksDir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            String name = f.getName();
            if (!f.isFile() || !name.endsWith(".json") || !name.substring(0, name.length() - 5).matches("\\d+")) {
                continue;
            }
            int id = Integer.parseInt(name.substring(0, name.length() - 5));
            Track t = new Track(id);
            readTrack(t, readJson(f), f.lastModified());
            t.lastStored = System.currentTimeMillis();
            tracks.put(id, t);
            nextTrackId = Math.max(nextTrackId, id + 1);
        }
    }

    private static void readTrack(Track t, JSONObject o, long defaultCreationTime) {
        t.name = o.optString("name", "");
        t.description = o.optString("description", "");
        t.comment = o.optString("comment", "");
        t.type = o.optString("type", "");
        t.region = o.optString("region", "");
        t.author = o.optString("author", "");
        t.origin = o.optString("origin", "");
        t.creationTime = o.optLong("creationTime", defaultCreationTime);
        String nid = o.optString("nid", "");
        t.nid = nid.isEmpty() ? null : new BigInteger(nid);
        t.session = o.optLong("session", 0);
        t.uid = o.optLong("uid", 0);
        JSONArray samples = o.optJSONArray("samples");
        for (int i = 0; samples != null && i < samples.length(); i++) {
            JSONArray s = samples.optJSONArray(i);
            if (s != null) {
                t.samples.add(new Sample(s.optLong(0), s.optDouble(1), s.optDouble(2), s.optDouble(3, 0), s.optInt(4, 0) != 0));
            }
        }
        JSONArray images = o.optJSONArray("images");
        for (int i = 0; images != null && i < images.length(); i++) {
            JSONObject im = images.optJSONObject(i);
            if (im != null) {
                t.images.add(new Image(im.optString("path"), im.optDouble("lat", 0), im.optDouble("lon", 0), im.optDouble("height", 0)));
            }
        }
    }

    private static JSONObject toJson(Track t) {
        JSONObject o = new JSONObject();
        try {
            o.put("id", t.id);
            o.put("name", t.name);
            o.put("description", t.description);
            o.put("comment", t.comment);
            o.put("type", t.type);
            o.put("region", t.region);
            o.put("author", t.author);
            o.put("origin", t.origin);
            o.put("creationTime", t.creationTime);
            o.put("nid", t.nid == null ? "" : t.nid.toString());
            o.put("session", t.session);
            o.put("uid", t.uid);
            JSONArray samples = new JSONArray();
            for (Sample s : t.samples) {
                JSONArray a = new JSONArray();
                a.put(s.time);
                a.put(s.lat);
                a.put(s.lon);
                a.put(s.height);
                a.put(s.segmentStart ? 1 : 0);
                samples.put(a);
            }
            o.put("samples", samples);
            JSONArray images = new JSONArray();
            for (Image im : t.images) {
                JSONObject j = new JSONObject();
                j.put("path", im.path);
                j.put("lat", im.lat);
                j.put("lon", im.lon);
                j.put("height", im.height);
                images.put(j);
            }
            o.put("images", images);
        } catch (JSONException e) {
            // a value JSON can't hold (NaN position): the file is not written
            return null;
        }
        return o;
    }

    private void writeTrack(Track t) {
        JSONObject o = toJson(t);
        if (o != null && writeJson(new File(tracksDir, t.id + ".json"), o)) {
            t.lastStored = System.currentTimeMillis();
        }
    }

    private void loadColors() {
        JSONObject o = readJson(new File(tracksDir, "colors.json"));
        userTrackColor = readColor(o, "user", userTrackColor);
        gpxImportTrackColor = readColor(o, "gpxImport", gpxImportTrackColor);
        sharedTrackColor = readColor(o, "shared", sharedTrackColor);
        recordingTrackColor = readColor(o, "recording", recordingTrackColor);
    }

    private static float[] readColor(JSONObject o, String key, float[] fallback) {
        JSONArray a = o.optJSONArray(key);
        if (a == null || a.length() != 4) {
            return fallback;
        }
        return new float[]{(float) a.optDouble(0), (float) a.optDouble(1), (float) a.optDouble(2), (float) a.optDouble(3)};
    }

    private void storeColors() {
        JSONObject o = new JSONObject();
        try {
            o.put("user", colorJson(userTrackColor));
            o.put("gpxImport", colorJson(gpxImportTrackColor));
            o.put("shared", colorJson(sharedTrackColor));
            o.put("recording", colorJson(recordingTrackColor));
        } catch (JSONException e) {
            return;
        }
        writeJson(new File(tracksDir, "colors.json"), o);
    }

    private static JSONArray colorJson(float[] c) throws JSONException {
        JSONArray a = new JSONArray();
        for (float f : c) {
            a.put((double) f);
        }
        return a;
    }

    private static Vector4f color(float[] c) {
        return new Vector4f(c[0], c[1], c[2], c[3]);
    }

    private static float[] components(Vector4f c) {
        return new float[]{c.getX(), c.getY(), c.getZ(), c.getW()};
    }

    private static JSONObject readJson(File f) {
        JSONObject o = readJsonOrNull(f);
        return o == null ? new JSONObject() : o;
    }

    /** The file's object; an empty one for a missing file, null for a file that is no JSON object. */
    private static JSONObject readJsonOrNull(File f) {
        if (!f.isFile()) {
            return new JSONObject();
        }
        try (InputStream in = new FileInputStream(f)) {
            byte[] data = new byte[(int) f.length()];
            int off = 0;
            while (off < data.length) {
                int n = in.read(data, off, data.length - off);
                if (n < 0) {
                    break;
                }
                off += n;
            }
            return new JSONObject(new String(data, 0, off, StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    private static boolean writeJson(File f, JSONObject o) {
        File dir = f.getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        File tmp = new File(f.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            out.write(o.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            return false;
        }
        return tmp.renameTo(f);
    }

    private static void copy(File from, File to) throws IOException {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
    }

    // ------------------------------------------------------------------ helpers

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    private static long fill(Sample s, GeodCoordFloat pos) {
        if (pos != null) {
            pos.setLat((float) s.lat);
            pos.setLon((float) s.lon);
        }
        return s.time;
    }

    private static double distance(Sample a, Sample b) {
        return haversine(a.lat, a.lon, b.lat, b.lon);
    }

    private static double haversine(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1.0, Math.sqrt(a)));
    }

    private static String localName(Node n) {
        String name = n.getNodeName();
        int colon = name.indexOf(':');
        return colon >= 0 ? name.substring(colon + 1) : name;
    }

    private static List<Element> children(Element parent, String name) {
        ArrayList<Element> result = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(localName(n))) {
                result.add((Element) n);
            }
        }
        return result;
    }

    private static Element child(Element parent, String name) {
        List<Element> c = children(parent, name);
        return c.isEmpty() ? null : c.get(0);
    }

    private static String text(Element e) {
        return e == null ? null : e.getTextContent();
    }

    /** ISO 8601 time of GPX in ms; -1 when missing or unreadable. */
    private static long parseTime(String s) {
        if (s == null || s.trim().isEmpty()) {
            return -1;
        }
        s = s.trim();
        try {
            return java.time.OffsetDateTime.parse(s).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            try {
                return java.time.LocalDateTime.parse(s).toInstant(java.time.ZoneOffset.UTC).toEpochMilli();
            } catch (RuntimeException e2) {
                return -1;
            }
        }
    }

    private static String formatTime(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
