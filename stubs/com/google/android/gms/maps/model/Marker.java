// Stand-in for Google Maps' Marker, which no registry serves here: one marker put on the map.
package com.google.android.gms.maps.model;

public final class Marker {

    private final String title;

    public Marker(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
