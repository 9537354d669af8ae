/*
 * Stand-in for the MapQuest Android maps SDK, which no registry serves: a plain, drawing-free
 * replacement with only the members ZigZag calls, so the app runs and tests can see what it asks
 * of the map.
 */
package com.mapquest.android.maps;

/**
 * A route asked for, from and to as the app wrote them.
 */
public class RouteResponse {
    public final String from;
    public final String to;

    RouteResponse(String from, String to) {
        this.from = from;
        this.to = to;
    }
}
