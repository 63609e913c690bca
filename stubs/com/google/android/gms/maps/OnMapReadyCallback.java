// Stand-in for Google Maps' OnMapReadyCallback, which no registry serves here: told when the map is ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
