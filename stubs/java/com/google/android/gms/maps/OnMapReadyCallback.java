// Stand-in for Google Maps' OnMapReadyCallback (the served Maps SDK is AndroidX-only).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
