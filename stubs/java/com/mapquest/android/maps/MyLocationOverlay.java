/*
 * Stand-in for the MapQuest Android maps SDK, which no registry serves: a plain, drawing-free
 * replacement with only the members ZigZag calls, so the app runs and tests can see what it asks
 * of the map.
 */
package com.mapquest.android.maps;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Once enabled, takes fixes from the LocationManager's GPS and network providers; the runnables
 * given to runOnFirstFix run on the first fix.
 */
public class MyLocationOverlay extends Overlay implements LocationListener {
    private final LocationManager mLocationManager;
    private final List<Runnable> mOnFirstFix = new ArrayList<Runnable>();
    private GeoPoint mMyLocation;

    public MyLocationOverlay(Context context, MapView mapView) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setMarker(Drawable marker, int padding) {
    }

    public void setBeaconAnimationOutlinePaint(Paint paint) {
    }

    public void setBeaconAnimationFillPaint(Paint paint) {
    }

    public void enableMyLocation() {
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                mLocationManager.requestLocationUpdates(provider, 0L, 0f, this);
            } catch (RuntimeException e) {
                // the provider is missing on this device
            }
        }
    }

    public void disableMyLocation() {
        mLocationManager.removeUpdates(this);
    }

    public void enableCompass() {
    }

    public void disableCompass() {
    }

    public void runOnFirstFix(Runnable runnable) {
        if (mMyLocation != null) {
            runnable.run();
        } else {
            mOnFirstFix.add(runnable);
        }
    }

    public GeoPoint getMyLocation() {
        return mMyLocation;
    }

    @Override
    public void onLocationChanged(Location location) {
        mMyLocation = new GeoPoint(location.getLatitude(), location.getLongitude());
        List<Runnable> waiting = new ArrayList<Runnable>(mOnFirstFix);
        mOnFirstFix.clear();
        for (Runnable runnable : waiting) {
            runnable.run();
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
