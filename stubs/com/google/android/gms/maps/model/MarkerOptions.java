// Stand-in for Google Maps' MarkerOptions, which no registry serves here: what a marker shows.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    private String title;

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public String getTitle() {
        return title;
    }
}
