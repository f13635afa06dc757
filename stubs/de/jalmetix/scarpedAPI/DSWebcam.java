// Stand-in for the engine's DSWebcam: one webcam of the store's ds/webcams.json.
package de.jalmetix.scarpedAPI;

/**
 * Package-private constructor sets all four fields; getters return them unchanged.
 */
public class DSWebcam {
    private final String id;
    private final String name;
    private final String url;
    private final DSWebcamType type;

    DSWebcam(String id, String name, String url, DSWebcamType type) {
        this.id = id;
        this.name = name;
        this.url = url;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public DSWebcamType getType() {
        return type;
    }
}
