// Stand-in for the engine's ResponseBase: status code and message of a community-server answer (the server is the local store, see ServerStore).
package de.jalmetix.scarpedAPI;

public class ResponseBase {
    private int statusCode;
    private String statusMessage;

    public ResponseBase() {
        this(0, "");
    }

    ResponseBase(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }
}
