/*
 * Stand-in for the MapQuest Android maps SDK, which no registry serves: a plain, drawing-free
 * replacement with only the members ZigZag calls, so the app runs and tests can see what it asks
 * of the map.
 */
package com.mapquest.android.maps;

public class MapController {
    private final MapView mMapView;

    MapController(MapView mapView) {
        mMapView = mapView;
    }

    public void setZoom(int zoom) {
        mMapView.mZoom = zoom;
    }

    public void animateTo(GeoPoint point) {
        mMapView.mCenter = point;
    }
}
