// Stand-in for Google Maps' GoogleMap (the served Maps SDK is AndroidX-only). It draws nothing and
// keeps the camera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * Keeps the camera position that moveCamera sets, with the zoom held at or above the minimum.
 */
public class GoogleMap {
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition cameraPosition;
    private float minZoom;
    private boolean myLocationEnabled;

    GoogleMap() {
    }

    public void setMinZoomPreference(float minZoom) {
        this.minZoom = minZoom;
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition position = update.position;
        cameraPosition = new CameraPosition(position.target, Math.max(position.zoom, minZoom));
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }
}
