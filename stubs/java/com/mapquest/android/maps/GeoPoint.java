/*
 * Stand-in for the MapQuest Android maps SDK, which no registry serves: a plain, drawing-free
 * replacement with only the members ZigZag calls, so the app runs and tests can see what it asks
 * of the map.
 */
package com.mapquest.android.maps;

public class GeoPoint {
    private final double mLatitude;
    private final double mLongitude;

    public GeoPoint(double latitude, double longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }
}
