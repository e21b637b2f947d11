// Stand-in for Google Maps' CameraPosition (the served Maps SDK is AndroidX-only).
package com.google.android.gms.maps.model;

/**
 * Where the camera looks, and at what zoom.
 */
public class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
