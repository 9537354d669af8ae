/*
 * Stand-in for the MapQuest Android maps SDK, which no registry serves: a plain, drawing-free
 * replacement with only the members ZigZag calls, so the app runs and tests can see what it asks
 * of the map.
 */
package com.mapquest.android.maps;

public abstract class Overlay {
    public interface OverlayTapListener {
        void onTap(GeoPoint geoPoint, MapView mapView);
    }
}
