/*
 * Stand-in for the MapQuest Android maps SDK, which no registry serves: a plain, drawing-free
 * replacement with only the members ZigZag calls, so the app runs and tests can see what it asks
 * of the map.
 */
package com.mapquest.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
    private final MapController mController = new MapController(this);
    private final List<Overlay> mOverlays = new ArrayList<Overlay>();
    GeoPoint mCenter;
    int mZoom;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapController getController() {
        return mController;
    }

    public List<Overlay> getOverlays() {
        return mOverlays;
    }

    public GeoPoint getMapCenter() {
        return mCenter;
    }

    public int getZoomLevel() {
        return mZoom;
    }

    public void setBuiltInZoomControls(boolean on) {
    }

    public void destroy() {
        mOverlays.clear();
    }
}
