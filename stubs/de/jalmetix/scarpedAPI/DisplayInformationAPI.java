// Stand-in for the engine's DisplayInformationAPI: the size of the GL surface and the network policy the user set
// (whether connections, and streaming of map data over them, are allowed).
package de.jalmetix.scarpedAPI;

public class DisplayInformationAPI {

    private volatile int width;
    private volatile int height;
    private volatile boolean connectionsAllowed = true;
    private volatile boolean streamingAllowed = true;

    public DisplayInformationAPI(ScarpedApplication app) {
    }

    public void setResolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void connectionsAllowed(boolean allowed) {
        connectionsAllowed = allowed;
    }

    public boolean areConnectionsAllowed() {
        return connectionsAllowed;
    }

    public void streamingAllowed(boolean allowed) {
        streamingAllowed = allowed;
    }

    public boolean isStreamingAllowed() {
        return streamingAllowed;
    }
}
