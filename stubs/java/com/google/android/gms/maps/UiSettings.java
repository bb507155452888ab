// Stand-in for Google Maps (com.google.android.gms.maps): the map's gesture switches.
package com.google.android.gms.maps;

public class UiSettings {
    private boolean allGesturesEnabled = true;

    public void setAllGesturesEnabled(boolean enabled) {
        allGesturesEnabled = enabled;
    }

    public boolean isScrollGesturesEnabled() {
        return allGesturesEnabled;
    }
}
