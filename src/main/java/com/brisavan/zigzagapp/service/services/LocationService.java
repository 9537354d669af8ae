/*
 * Runs as an Android service that listens for GPS and network location fixes and uploads each
 * accepted one. onCreate fetches the LocationManager and calls init, which registers one listener
 * for both providers and a GPS status listener that counts satellites used in the fix; onDestroy
 * removes them. onStart reads the user id from the intent extras, so fixes handled before it carry
 * a null Uid. A network fix is skipped while GPS counts as usable, and a fix less accurate than
 * 2000 m is dropped. Each remaining fix becomes a new request that an AsyncTask sends through
 * RequestsService.
 */
package com.brisavan.zigzagapp.service.services;

import android.app.Service;
import android.content.Intent;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.brisavan.zigzagapp.service.RequestsService;
import com.brisavan.zigzagapp.service.models.requests.SendLocationRequestModel;
import com.brisavan.zigzagapp.util.Logger;

import java.sql.Timestamp;
import java.util.Date;

public class LocationService extends Service {
    /**
     * Worst accuracy accepted, in meters as Location.getAccuracy reports it; e.g. a 2500 m fix is
     * dropped, a 2000 m fix is kept.
     */
    private static final int RANGE_ACCURACY = 2000;
    private LocationManager locationManager;
    /**
     * Satellites used in the latest fix, recounted on each satellite-status event; three or more
     * make isGPSEnable true.
     */
    private int usedSatellitesCount = 0;
    /**
     * True only while the GPS provider's last reported status was AVAILABLE.
     */
    private boolean gpsProviderAvaible = false;
    /**
     * The request of the latest accepted fix; each fix gets a new one, which its background send
     * keeps.
     */
    SendLocationRequestModel request;
    /**
     * Copied into each request; stays null until onStart gets extras holding mUid.
     */
    String mUid;
    RequestsService mRequestsService;
    private LocationListener locationListener;
    private GpsStatus.Listener gpsStatusListener;


    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("SERVICE_LOG", "Service putted to start in application");
        // Must be set before init, which registers the listeners on it.
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        init();
        Log.v(getClass().getName(), "onCreate(..)");
    }

    @Override
    public IBinder onBind(Intent i) {
        Log.d("SERVICE_LOG", "Binded");
        Log.v(getClass().getName(), "onBind(..)");
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        Log.d("SERVICE_LOG", "started");
        super.onStart(intent, startId);
        Bundle extras = null;
        if (intent != null)
            extras = intent.getExtras();
        if (extras == null) {
            Log.d("Service", "null");
        } else {

            Log.d("Service", "not null");
            // Keys must match those the starting intent used; a missing key yields null, and an
            // rService extra of another type makes the cast throw.
            mUid = (String) extras.get("mUid");
            mRequestsService = (RequestsService) extras.get("rService");

        }
    }

    private void init() {
        // Gives the field a value before the first fix replaces it.
        this.request = new SendLocationRequestModel();
        locationListener = createLocationListener();
        // Each provider is asked for updates at most every 5000 ms and 10 m; if the GPS call
        // throws, the network call is skipped too, as both share this try.
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000L, 10.0f, locationListener);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000L, 10.0f, locationListener);
        } catch (Exception ex) {
            Logger.e(getClass().toString(), "create locationListener" + ex.toString());
        }
        // Kept in its own try so location updates still run when satellite status cannot be
        // registered.
        try {
            GpsStatus.Listener listener = createGpsStatusListener();
            locationManager.addGpsStatusListener(listener);
            gpsStatusListener = listener;
        } catch (Exception e) {
            Logger.e(getClass().toString(), "init satellite count " + e.toString());
        }
        startService();
    }

    @Override
    public void onDestroy() {
        // One call unregisters both providers, since they share one listener.
        locationManager.removeUpdates(locationListener);
        // Set only once added: where GpsStatus is not supported, removing throws as adding does.
        if (gpsStatusListener != null)
            locationManager.removeGpsStatusListener(gpsStatusListener);
        super.onDestroy();
    }

    /**
     * Only writes a log line with the current time.
     */
    private void startService() {
        Log.v(getClass().getName(), "AlarmManger started at " + (new Timestamp(System.currentTimeMillis()).toString()));
    }


    private GpsStatus.Listener createGpsStatusListener() {
        return new GpsStatus.Listener() {

            @Override
            public void onGpsStatusChanged(int event) {
                // Only satellite-status events carry a new satellite list; other GPS events are
                // ignored.
                if (event != GpsStatus.GPS_EVENT_SATELLITE_STATUS)
                    return;
                // Reset before counting so only this snapshot counts; e.g. 7 visible satellites
                // with 4 used in the fix give 4.
                LocationService.this.usedSatellitesCount = 0;
                for (GpsSatellite sat : locationManager.getGpsStatus(null).getSatellites()) {
                    if (sat.usedInFix())
                        LocationService.this.usedSatellitesCount++;
                }
            }

        };

    }

    private LocationListener createLocationListener() {
        return new LocationListener() {

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                // Only GPS status changes matter; network provider status is ignored.
                if (LocationManager.GPS_PROVIDER.equals(provider)) {
                    gpsProviderAvaible = status == LocationProvider.AVAILABLE;
                }
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }

            @Override
            public void onLocationChanged(Location location) {
                // network fixes are skipped while GPS is usable; inaccurate fixes are dropped
                if (!isNetworkProvider(location) || !isGPSEnable()) {
                    if (location != null && (location.getAccuracy() > RANGE_ACCURACY))
                        return;
                    updateLocation(location);
                }
            }
        };
    }

    private boolean isGPSEnable() {
        // E.g. 2 used satellites and no AVAILABLE status give false; either 3 satellites or
        // AVAILABLE alone give true.
        return gpsProviderAvaible || usedSatellitesCount >= 3;
    }

    private void updateLocation(Location location) {
        // A fresh object per fix, because the previous one may still be read by its SaveCoordinats
        // task; refilling it could send mixed fields.
        request = new SendLocationRequestModel();
        request.Uid = mUid;
        request.Latitude = makeCoordinates(location.getLatitude());
        request.Longitude = makeCoordinates(location.getLongitude());
        request.Speed = makeCoordinates((double) location.getSpeed());
        // Device clock when the fix is handled, not the fix's own time.
        request.DateStamp = new Date().getTime();
        request.provider = location.getProvider();
        // The three empty strings are ignored by doInBackground; the task must be created after
        // request is assigned above.
        new SaveCoordinats().execute("", "", "");
    }
    class SaveCoordinats extends AsyncTask<String, String, String> {
        /**
         * Captured on the calling thread when the task is built, so the send uses this fix even if
         * a later fix replaces the field.
         */
        private final SendLocationRequestModel request = LocationService.this.request;

        protected String doInBackground(String... params) {
            // Errors are logged and swallowed; a failed fix is not retried.
            try {
                RequestsService.getInstance().SendLocation(request);
            } catch (Exception ex) {
                Logger.e(ex);
            }
            return "";
        }

        protected void onPostExecute(String result) {

        }
    }

    private String makeCoordinates(Double d) {
        // E.g. 55.7558 becomes 55_7558; speed is widened from float, so 1.1f becomes
        // 1_100000023841858, and 1.0E-4 becomes 1_0E-4.
        return d.toString().replace('.', '_');
    }

    private boolean isNetworkProvider(Location location) {
        // A null location counts as not from the network provider.
        if (location == null)
            return false;
        return LocationManager.NETWORK_PROVIDER.equals(location.getProvider());
    }
}
