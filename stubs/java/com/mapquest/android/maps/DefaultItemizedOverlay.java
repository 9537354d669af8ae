/*
 * Stand-in for the MapQuest Android maps SDK, which no registry serves: a plain, drawing-free
 * replacement with only the members ZigZag calls, so the app runs and tests can see what it asks
 * of the map.
 */
package com.mapquest.android.maps;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public class DefaultItemizedOverlay extends Overlay {
    private final Drawable mDefaultMarker;
    private final List<OverlayItem> mItems = new ArrayList<OverlayItem>();
    private int mLastFocusedIndex = -1;
    private OverlayTapListener mTapListener;

    public DefaultItemizedOverlay(Drawable defaultMarker) {
        mDefaultMarker = defaultMarker;
    }

    public void addItem(OverlayItem item) {
        mItems.add(item);
    }

    public OverlayItem getItem(int index) {
        return mItems.get(index);
    }

    public int size() {
        return mItems.size();
    }

    public void clear() {
        mItems.clear();
        mLastFocusedIndex = -1;
    }

    public int getLastFocusedIndex() {
        return mLastFocusedIndex;
    }

    public void setTapListener(OverlayTapListener listener) {
        mTapListener = listener;
    }

    /**
     * What the map calls on a touch at a point: the first item standing there gets the focus (or
     * none, -1), then the tap listener hears of it. True when an item was hit.
     */
    public boolean onTap(GeoPoint point, MapView mapView) {
        mLastFocusedIndex = -1;
        for (int i = 0; i < mItems.size() && mLastFocusedIndex < 0; i++) {
            GeoPoint at = mItems.get(i).getPoint();
            if (at.getLatitude() == point.getLatitude() && at.getLongitude() == point.getLongitude()) {
                mLastFocusedIndex = i;
            }
        }
        if (mTapListener != null) {
            mTapListener.onTap(point, mapView);
        }
        return mLastFocusedIndex >= 0;
    }
}
