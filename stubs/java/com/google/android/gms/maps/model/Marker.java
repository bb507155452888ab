// Stand-in for Google Maps (com.google.android.gms.maps.model): a marker on the map, made by
// GoogleMap.addMarker from its MarkerOptions; keeps whether its info window (title/snippet) is open.
package com.google.android.gms.maps.model;

public class Marker {
    private final LatLng position;
    private final String title;
    private final String snippet;
    private boolean infoWindowShown;

    public Marker(MarkerOptions options) {
        this.position = options.position;
        this.title = options.title;
        this.snippet = options.snippet;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    @Override
    public String toString() {
        return "Marker " + position + " '" + title + "' '" + snippet + "'";
    }
}
