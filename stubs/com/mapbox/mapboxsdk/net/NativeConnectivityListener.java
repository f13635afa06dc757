// Stand-in for Mapbox 6.8.1's NativeConnectivityListener, compiled over the AAR's class (same name wins):
// the real one forwards the network state to the native libmapbox-gl, which can't load here; this keeps it.
package com.mapbox.mapboxsdk.net;

class NativeConnectivityListener implements ConnectivityListener {
    private volatile boolean connected = true;

    NativeConnectivityListener() {
    }

    @Override
    public void onNetworkStateChanged(boolean connected) {
        this.connected = connected;
    }
}
