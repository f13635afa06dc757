// Stand-in for the engine's XLContentFile (SWIG value class): a file attached to a track, kept by TrackManagerAPI.
package de.jalmetix.scarpedAPI;

import java.io.File;

public class XLContentFile {
    private final String path;

    public XLContentFile(String path) {
        this.path = path == null ? "" : path;
    }

    public boolean isValid() {
        return !path.isEmpty() && new File(path).isFile();
    }

    public String getPathString() {
        return path;
    }
}
