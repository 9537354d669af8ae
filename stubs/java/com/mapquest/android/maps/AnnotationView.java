/*
 * Stand-in for the MapQuest Android maps SDK, which no registry serves: a plain, drawing-free
 * replacement with only the members ZigZag calls, so the app runs and tests can see what it asks
 * of the map.
 */
package com.mapquest.android.maps;

import android.widget.TextView;

/**
 * A bubble over the map with the item's title; hidden until shown.
 */
public class AnnotationView extends TextView {

    public AnnotationView(MapView mapView) {
        super(mapView.getContext());
        setVisibility(GONE);
        mapView.addView(this);
    }

    public void showAnnotationView(OverlayItem item) {
        setText(item.getTitle());
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }
}
