// Stand-in for the engine's DSWebcamType: how a DS webcam is shown ("type" in the store's webcams feed).
package de.jalmetix.scarpedAPI;

public enum DSWebcamType {
    image,
    iFrame,
    Feratel
}
