/*
 * Stand-in for the MapQuest Android maps SDK, which no registry serves: a plain, drawing-free
 * replacement with only the members ZigZag calls, so the app runs and tests can see what it asks
 * of the map.
 */
package com.mapquest.android.maps;

import android.content.Context;

/**
 * Keeps the route asked for (no routing service is reached) and reports it as a success.
 */
public class RouteManager {
    public interface RouteCallback {
        void onSuccess(RouteResponse response);

        void onError(RouteResponse response);
    }

    private RouteCallback mCallback;
    private RouteResponse mRoute;

    public RouteManager(Context context, String apiKey) {
    }

    public void setMapView(MapView mapView) {
    }

    public void setRouteCallback(RouteCallback callback) {
        mCallback = callback;
    }

    public void createRoute(String from, String to) {
        mRoute = new RouteResponse(from, to);
        if (mCallback != null) {
            mCallback.onSuccess(mRoute);
        }
    }

    public void clearRoute() {
        mRoute = null;
    }

    public RouteResponse getRoute() {
        return mRoute;
    }
}
