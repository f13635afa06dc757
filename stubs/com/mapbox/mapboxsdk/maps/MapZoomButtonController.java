// Stand-in for Mapbox 6.8.1's MapZoomButtonController, compiled over the AAR's class (same name wins):
// the framework's ZoomButtonsController has no zoom controls under Robolectric (its setZoomSpeed fails),
// so this one keeps the listener and the visibility that the UI settings allow, without the pop-up window.
package com.mapbox.mapboxsdk.maps;

import android.widget.ZoomButtonsController;

final class MapZoomButtonController {
    private UiSettings uiSettings;
    private ZoomButtonsController.OnZoomListener onZoomListener;
    private boolean visible;

    MapZoomButtonController(ZoomButtonsController zoomButtonsController) {
    }

    void bind(UiSettings uiSettings, ZoomButtonsController.OnZoomListener onZoomListener) {
        this.uiSettings = uiSettings;
        this.onZoomListener = onZoomListener;
    }

    void setVisible(boolean visible) {
        if (uiSettings != null && !uiSettings.isZoomControlsEnabled()) {
            return;
        }
        this.visible = visible;
    }
}
