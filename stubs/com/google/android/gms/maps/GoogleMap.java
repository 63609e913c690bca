// Stand-in for Google Maps' GoogleMap, which no registry serves here: keeps the markers it is given and lets its view lay them out.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    private final MapView mapView;
    final List<Marker> markers = new ArrayList<>();

    GoogleMap(MapView mapView) {
        this.mapView = mapView;
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker marker = new Marker(options.getTitle());
        markers.add(marker);
        mapView.showMarkers(markers);
        return marker;
    }

    public void clear() {
        markers.clear();
        mapView.showMarkers(markers);
    }
}
