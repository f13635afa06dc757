// Stand-in for the engine's OfflineCoverageAPI: the offline map packages (coverages) of the regions, listed in
// regions.json under each region's "coverages". A coverage's index is its position counted over all regions in file
// order. Its state is read from the persistents folder: coverages/<id> is the downloaded package, coverages/<id>.part
// a download in progress.
package de.jalmetix.scarpedAPI;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public class OfflineCoverageAPI {

    public enum CoverageStatus {
        NotDownloaded,
        Downloading,
        UpToDate,
        Outdated,
        Dead
    }

    private final File coveragesDir;
    private final List<JSONObject> coverages = new ArrayList<>();
    /** Per coverage: the technical name and the region name of its region. */
    private final List<String[]> regionNames = new ArrayList<>();

    public OfflineCoverageAPI(ScarpedApplication app) {
        coveragesDir = new File(app.getPersistentsPath(), "coverages");
        DynamicRegionsAPI regions = app.getDynamicRegionsAPI();
        JSONArray list = ContentFiles.readObject(new File(app.getPersistentsPath(), "regions.json")).optJSONArray("regions");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONArray regionCoverages = list.optJSONObject(i).optJSONArray("coverages");
            for (int j = 0; regionCoverages != null && j < regionCoverages.length(); j++) {
                JSONObject coverage = regionCoverages.optJSONObject(j);
                if (coverage == null || coverage.optString("id").isEmpty()) {
                    throw new RuntimeException("regions.json: coverage " + j + " of " + regions.getName(i) + " has no id");
                }
                coverages.add(coverage);
                regionNames.add(new String[] {regions.getName(i), regions.getRegionName(i)});
            }
        }
    }

    private JSONObject coverage(long index) {
        return (index >= 0 && index < coverages.size()) ? coverages.get((int) index) : null;
    }

    /** The coverages of the region with this name (technical name or region name). */
    public UIntArray getCoverageIndicesForAssociatedRegion(String regionName) {
        UIntArray result = new UIntArray();
        for (int i = 0; i < coverages.size(); i++) {
            if (regionNames.get(i)[0].equals(regionName) || regionNames.get(i)[1].equals(regionName)) {
                result.add(i);
            }
        }
        return result;
    }

    public String getCoverageName(long index) {
        JSONObject coverage = coverage(index);
        return coverage == null ? "" : coverage.optString("name", coverage.optString("id"));
    }

    public String getCoverageID(long index) {
        JSONObject coverage = coverage(index);
        return coverage == null ? "" : coverage.optString("id");
    }

    /** The downloaded package of the coverage (coverages/<id> in the persistents folder). */
    public File getCoverageFile(long index) {
        return new File(coveragesDir, getCoverageID(index));
    }

    /** Where a download of the coverage writes until it is complete (coverages/<id>.part). */
    public File getCoverageDownloadFile(long index) {
        return new File(coveragesDir, getCoverageID(index) + ".part");
    }

    public boolean isCoverageAvailable(long index) {
        return coverage(index) != null && getCoverageFile(index).isFile();
    }

    /** Size of the package in bytes ("size" in regions.json). */
    public BigInteger getCoverageSize(long index) {
        JSONObject coverage = coverage(index);
        return BigInteger.valueOf(coverage == null ? 0 : coverage.optLong("size"));
    }

    public BigInteger getCoverageBytesDownloaded(long index) {
        if (coverage(index) == null) {
            return BigInteger.ZERO;
        }
        if (getCoverageFile(index).isFile()) {
            return BigInteger.valueOf(getCoverageFile(index).length());
        }
        return BigInteger.valueOf(getCoverageDownloadFile(index).length());
    }

    /**
     * Dead: no longer offered ("dead": true); Outdated: downloaded before the package's "updated" time (ms since 1970);
     * UpToDate: downloaded; Downloading: a .part file exists; NotDownloaded otherwise.
     */
    public CoverageStatus getCoverageStatus(long index) {
        JSONObject coverage = coverage(index);
        if (coverage == null) {
            return CoverageStatus.NotDownloaded;
        }
        if (coverage.optBoolean("dead")) {
            return CoverageStatus.Dead;
        }
        File file = getCoverageFile(index);
        if (file.isFile()) {
            return file.lastModified() < coverage.optLong("updated") ? CoverageStatus.Outdated : CoverageStatus.UpToDate;
        }
        if (getCoverageDownloadFile(index).isFile()) {
            return CoverageStatus.Downloading;
        }
        return CoverageStatus.NotDownloaded;
    }
}
