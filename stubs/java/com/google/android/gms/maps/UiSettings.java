// Stand-in for Google Maps' UiSettings (the served Maps SDK is AndroidX-only).
package com.google.android.gms.maps;

/**
 * The map's control settings; the plain stand-in map draws no controls.
 */
public class UiSettings {
    private boolean myLocationButtonEnabled = true;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }
}
