/*
 * Shows the user's points on a map, with a side drawer list, and builds a route from the current
 * position to the next pending point. GetAllPointsTask fetches the points off the UI thread.
 * fillPoints then stores each point with its extra fields in the local database, and reorderPoints
 * sorts them by status into the shared mPointsList, which fillMapRoute draws as numbered markers.
 * The drawer adapter, the map tap handlers and PointInfoActivity results all index into
 * mPointsList, so mSelectedPointIndex and mTappedPointIndex are positions in it. Push messages
 * arrive as local broadcasts and either change one point's status or trigger a full refetch.
 */
package com.brisavan.zigzagapp.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.mapquest.android.maps.AnnotationView;
import com.mapquest.android.maps.DefaultItemizedOverlay;
import com.mapquest.android.maps.GeoPoint;
import com.mapquest.android.maps.MapView;
import com.mapquest.android.maps.MyLocationOverlay;
import com.mapquest.android.maps.Overlay;
import com.mapquest.android.maps.OverlayItem;
import com.mapquest.android.maps.RouteManager;
import com.mapquest.android.maps.RouteResponse;
import com.brisavan.zigzagapp.R;
import com.brisavan.zigzagapp.adapters.PointsAdapter;
import com.brisavan.zigzagapp.enums.PointStatusEnum;
import com.brisavan.zigzagapp.enums.ResponseStatusEnum;
import com.brisavan.zigzagapp.greendao.Additional;
import com.brisavan.zigzagapp.greendao.Additional_value;
import com.brisavan.zigzagapp.greendao.DataBaseHelper;
import com.brisavan.zigzagapp.greendao.Point;
import com.brisavan.zigzagapp.service.RequestsService;
import com.brisavan.zigzagapp.service.models.AdditionalField;
import com.brisavan.zigzagapp.service.models.PointGcmMsg;
import com.brisavan.zigzagapp.service.models.PointModel;
import com.brisavan.zigzagapp.service.models.requests.GetAllPointsRequestModel;
import com.brisavan.zigzagapp.service.models.requests.SendLocationRequestModel;
import com.brisavan.zigzagapp.service.models.requests.SetGcmRegIdRequestModel;
import com.brisavan.zigzagapp.service.services.LocationService;
import com.brisavan.zigzagapp.service.web.GsonHelper;
import com.brisavan.zigzagapp.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class MainActivity extends BaseActivity {
    private static final int DEFAULT_ZOOM_LEVEL = 3;
    /**
     * Zoom used when centering on the user's own position, or on the first pending point when
     * there is no fix yet.
     */
    private static final int DEFAULT_ZOOM_LEVEL_FOR_LOCATION = 15;
    /**
     * Closer zoom used when PointInfoActivity returns a point location to show on the map.
     */
    private static final int ZOOM_LEVEL_FOR_LOCATION = 17;
    /**
     * Delay in milliseconds between runs of sendLocationRunnable, so 30 seconds.
     */
    private static final int SEND_LOCATION_INTERVAL = 30000;
    /**
     * Action and extra key of the local broadcast that mGcmReceiver listens for; the extra carries
     * a JSON string that is parsed into PointGcmMsg.
     */
    public static final String GCM_BROADCAST_RECEIVER_ACTION = "GCM_BROADCAST_RECEIVER_ACTION";
    public static final String GCM_DATA_MESSAGE = "GCM_DATA_MESSAGE";
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private ActionBar mActionBar;
    /**
     * MethodId values in a push message: 1 changes the status of one point, 2 means the whole list
     * changed and must be fetched again.
     */
    public final static int POINT_STATUS_CHANGE_METHOD = 1;
    public final static int POINTS_CHANGED_METHOD = 2;
    private PointsAdapter mPointsAdapter;
    private Handler mUiHandler = new Handler();
    /**
     * Points in display order as built by reorderPoints. The drawer adapter wraps this same
     * instance, so it is cleared and refilled in place and never replaced.
     */
    private ArrayList<PointModel> mPointsList = new ArrayList<PointModel>();
    /**
     * Shared by every PointInfoActivity launch; onActivityResult tells outcomes apart by the
     * extras returned, not by the code.
     */
    private static final int POINT_INFO_REQUEST_CODE = 1000;
    private ListView mLvPoints;
    private MapView mOsmMapView;
    private MyLocationOverlay mLocationOverlay;
    private AnnotationView mAnnotationView;
    private RouteManager mRouteManager;
    private Button btnBack;
    private Button btnToBase;
    private Button btnMyLocation;
    /**
     * Position in mPointsList of the point whose info screen was opened last, or -1 when none. The
     * back button and result handling read it, and it becomes stale after reorderPoints rebuilds
     * the list.
     */
    private int mSelectedPointIndex = -1;
    /**
     * Position of the point whose map marker was tapped. It is held until the annotation bubble is
     * clicked, then moved into mSelectedPointIndex and reset to -1.
     */
    private int mTappedPointIndex = -1;

    /**
     * Holds at most one marker: the point shown after PointInfoActivity asks to locate it. It is
     * cleared before each add.
     */
    private DefaultItemizedOverlay mPointInfoOverlay;
    private DefaultItemizedOverlay mPointsOverlay;
    /**
     * Set only when the first location fix arrives in initMap. While it is null, route building is
     * skipped and no location request is built.
     */
    private GeoPoint mLocation;
    private LocationManager mLocationManager;
    private LocationListener mLocationListener;
    private Context mAppContext;
    /**
     * Hold the running task instances so onDestroy can cancel them. Each task sets its field in
     * onPreExecute and clears it in onPostExecute.
     */
    private GetAllPointsTask getAllPointsTask;
    private SetGcmIdTask setGcmIdTask;
    /**
     * Static, so it reports across instances: true from onCreate until onDestroy of the latest
     * instance.
     */
    private static boolean isCreate = false;

    /**
     * Login time in milliseconds since the epoch. It stays 0 until setLoginTime is called.
     */
    private static long mLoginTime = 0;

    public static void setLoginTime(long mytime){
        mLoginTime = mytime;
    }
    /**
     * Returns whole seconds from login to the given millisecond time. For example, with a login at
     * 1,000,000 and mytime 1,045,500, the result is 45,500 / 1000 = 45, because long division
     * truncates. With no login set, it is seconds since the epoch.
     */
    public static long getLoginTime(long mytime){
        return (mytime - mLoginTime)/1000L;
    }

    /**
     * Lists the points that share one marker position so the user can pick one. Executed points
     * get a suffix in the list.
     */
    private void showListDialog(final ArrayList<PointModel> pointList) {
        ArrayAdapter<String> mArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        for (PointModel p : pointList) {
            if (p.Status == PointStatusEnum.Executed.getId()) {
                mArrayAdapter.add(p.Name+"(Выполнено)");
            }else{
                mArrayAdapter.add(p.Name);
            }
        }

        // The dialog reports `which` as a position in pointList, not in mPointsList. The selection
        // is therefore looked up again with indexOf, which uses equals and yields -1 if the point
        // is no longer in the main list.
        showListDialog("", mArrayAdapter, new OnItemClickDialogListener() {
            @Override
            public void onItemClick(BaseAdapter adapter, int which, long itemId, Object item) {
                Intent intent = new Intent(getBaseContext(), PointInfoActivity.class);
                intent.putExtra("POINT_INFO_EXTRA", pointList.get(which));
                startActivityForResult(intent, POINT_INFO_REQUEST_CODE);
                mSelectedPointIndex = mPointsList.indexOf(pointList.get(which));
                mDrawerLayout.closeDrawer(mLvPoints);
            }
        });
    }


    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mAppContext = getApplicationContext();
        isCreate = true;



        mActionBar = getSupportActionBar();

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The drawer toggle stays hidden until points arrive; fillPoints turns it back on when the
        // list is not empty.
        mDrawerLayout.setFocusableInTouchMode(false);
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                R.drawable.ic_drawer, R.string.drawer_open,
                R.string.drawer_close) {

            /**
             * Called when a drawer has settled in a completely closed state.
             */
            public void onDrawerClosed(View view) {
                supportInvalidateOptionsMenu();
            }

            /**
             * Called when a drawer has settled in a completely open state.
             */
            public void onDrawerOpened(View drawerView) {
                supportInvalidateOptionsMenu();
            }
        };

        mDrawerLayout.setDrawerListener(mDrawerToggle);
        setAbsVisible(false);

        // Drawer positions map directly to mPointsList because PointsAdapter is built on that
        // list.
        mLvPoints = (ListView) findViewById(R.id.vPoints);
        mLvPoints.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Log.d("TAG", "Opened item 2");
                Intent intent = new Intent(getBaseContext(), PointInfoActivity.class);
                intent.putExtra("POINT_INFO_EXTRA", mPointsList.get(i));
                startActivityForResult(intent, POINT_INFO_REQUEST_CODE);
                mSelectedPointIndex = i;
                mDrawerLayout.closeDrawer(mLvPoints);
            }
        });

        btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reopens the info screen for the point that was last selected and removes its
                // single marker. With nothing selected, the button just hides itself.
                if(mSelectedPointIndex!=-1) {
                    mAnnotationView.hide();
                    Intent intent = new Intent(getBaseContext(), PointInfoActivity.class);
                    intent.putExtra("POINT_INFO_EXTRA", mPointsList.get(mSelectedPointIndex));
                    startActivityForResult(intent, POINT_INFO_REQUEST_CODE);
                    mPointInfoOverlay.clear();
                    mOsmMapView.invalidate();
                } else {
                    btnBack.setVisibility(View.GONE);
                }
            }
        });

        btnToBase = (Button) findViewById(R.id.btnGoToBase);
        btnToBase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the first point flagged isBase == 1. Any current route is cleared first.
                // Without a fix no new route is made, and the drawer stays as it was.
                for (PointModel pointModel : mPointsList) {
                    if (pointModel.isBase == 1) {
                        mRouteManager.clearRoute();
                        if (mLocation != null){
                            String from = getJsonPoint(mLocation.getLatitude(), mLocation.getLongitude());
                            String to = getJsonPoint(pointModel.Latitude, pointModel.Longitude);
                            mRouteManager.createRoute(from, to);
                            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, mLvPoints);
                        }
                        break;
                    }
                }
                // Leaving for base drops any point selection and its marker, so the back button no
                // longer applies.
                if(mSelectedPointIndex!=-1) {
                    mAnnotationView.hide();
                    mPointInfoOverlay.clear();
                    mOsmMapView.invalidate();
                    btnBack.setVisibility(View.GONE);
                    mSelectedPointIndex = -1;
                }
            }
        });

        btnMyLocation = (Button) findViewById(R.id.btnMyLocation);
        btnMyLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recenters only once the overlay has a fix; before that the tap does nothing.
                if (mLocationOverlay.getMyLocation() != null) {
                    mOsmMapView.getController().setZoom(DEFAULT_ZOOM_LEVEL_FOR_LOCATION);
                    mOsmMapView.getController().animateTo(mLocationOverlay.getMyLocation());
                }
            }
        });

        // Registers with the push service only when no ID is stored for the current app version
        // code. RegisterGcm persists the new ID, so the next launch skips this step.
        if (checkPlayServices()) {
            mGoogleCloudMessaging = GoogleCloudMessaging.getInstance(this);
            String regid = getRegistrationId(this);

            if (StringUtils.isBlank(regid)) {
                new RegisterGcm().execute();
            }
        } else {
            Log.i("MyApp", "No valid Google Play Services APK found.");
        }

        initMap();

        // After recreation the points come from the bundle written in onSaveInstanceState, with no
        // network call. Otherwise the fetch is posted to the UI handler, so it runs in a later
        // message, after onCreate returns.
        if (savedInstanceState != null && savedInstanceState.containsKey("Points")) {
            List<PointModel> points = savedInstanceState.getParcelableArrayList("Points");
            fillPoints(points);
        } else {
            mUiHandler.post(getAllPointsRunnable);
        }

        // Starts the background location service with the user's uid as an extra.
        Intent serviceIntent = new Intent(this, LocationService.class);
        serviceIntent.putExtra("mUid", mUserPreferences.userUid());
        startService(serviceIntent);
        Log.d("SERVICE_LOG", "Service putted to start");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_refresh:
                // Removes a posted but not yet run fetch, so a refresh queues only one request.
                mUiHandler.removeCallbacks(getAllPointsRunnable);
                mUiHandler.post(getAllPointsRunnable);
                break;
            default:
                // Other items, including the home icon, go to the drawer toggle first, and to the
                // base class only if the toggle does not handle them.
                result = mDrawerToggle.onOptionsItemSelected(item);
                if (!result) {
                    result = super.onOptionsItemSelected(item);
                }
                break;
        }

        return result;
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (mDrawerToggle != null) {
            mDrawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggls
        if (mDrawerToggle != null) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Three outcomes: location extras show the point on the map, status extras update one
        // point, and a cancel or missing data resets the selection and unlocks the drawer. A
        // RESULT_OK with data but neither set of extras changes nothing.
        if (requestCode == POINT_INFO_REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            if (data.hasExtra("POINT_LONGITUDE_EXTRA") && data.hasExtra("POINT_LONGITUDE_EXTRA")) {
                GeoPoint pointLocation = new GeoPoint(
                        data.getDoubleExtra("POINT_LATITUDE_EXTRA", 0d),
                        data.getDoubleExtra("POINT_LONGITUDE_EXTRA", 0d));

                // The bounds check covers a list that shrank after the selection was made, for
                // example after a refetch. Zooming to the location still happens without a valid
                // selection.
                if(mSelectedPointIndex !=-1 &&mPointsList.size() > mSelectedPointIndex) {
                    mPointInfoOverlay.clear();
                    OverlayItem pointItem = new OverlayItem(pointLocation, mPointsList.get(mSelectedPointIndex).Name, mPointsList.get(mSelectedPointIndex).Street);
                    // While the point is shown, the drawer is locked and the back button is the
                    // way back to its info screen.
                    mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, mLvPoints);
                    setAbsVisible(false);
                    btnBack.setVisibility(View.VISIBLE);
                    mPointInfoOverlay.addItem(pointItem);
                    mAnnotationView.showAnnotationView(pointItem);

                    mOsmMapView.invalidate();
                }
                mOsmMapView.getController().setZoom(ZOOM_LEVEL_FOR_LOCATION);
                mOsmMapView.getController().animateTo(pointLocation);
            } else if (data.hasExtra("POINT_STATUS_EXTRA") && data.hasExtra("POINT_ID_EXTRA")) {
                // Updates only the first point with a matching Id. The comment is replaced only
                // when the extra is present.
                int pointId = data.getIntExtra("POINT_ID_EXTRA", 0);
                int pointStatus = data.getIntExtra("POINT_STATUS_EXTRA", 0);
                String comment = null;
                if (data.hasExtra("POINT_COMMENT_EXTRA"))
                    comment = data.getStringExtra("POINT_COMMENT_EXTRA");
                for (int i = 0; i < mPointsList.size(); i++) {
                    if (mPointsList.get(i).Id == pointId) {
                        mPointsList.get(i).Status = pointStatus;
                        if (comment != null)
                            mPointsList.get(i).Comment = comment;
                        // A copy is passed because reorderPoints clears mPointsList before reading
                        // its argument; passing mPointsList itself would leave it empty.
                        List<PointModel> points = new ArrayList<PointModel>();
                        points.addAll(mPointsList);
                        reorderPoints(points);
                        break;
                    }
                }
            }
        } else {
            // Reached on a cancel, on a null result or on another request code: the selection is
            // cleared and the drawer and its indicator come back.
            btnBack.setVisibility(View.GONE);
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, mLvPoints);
            setAbsVisible(true);
            mSelectedPointIndex = -1;
        }
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        // Returns false for every result other than SUCCESS. The resolution dialog is shown only
        // when the error is marked user-recoverable.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            return false;
        }
        return true;
    }

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     *
     * @return registration ID, or empty string if there is no existing
     * registration ID or the app version has changed.
     */
    private String getRegistrationId(Context context) {
        String registrationId = mUserPreferences.gcmRegId();
        int registeredVersion = mUserPreferences.appVersion();
        int currentVersion = getAppVersion(context);
        // A stored ID counts as missing when it was saved under a different version code. The
        // empty string returned here makes onCreate register again.
        if (StringUtils.isBlank(registrationId) || registeredVersion != currentVersion) {
            Log.i("MyApp", "Registration not found or App version changed.");
            return "";
        }

        return registrationId;
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        try {
            // Reads the version code of this app's own package.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    private GoogleCloudMessaging mGoogleCloudMessaging;
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Registers with the sender ID from resources. An IOException is swallowed and yields "", so
     * nothing is stored and registration is tried again on the next onCreate.
     */
    private class RegisterGcm extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... voids) {
            String regid = "";
            try {
                if (mGoogleCloudMessaging == null)
                    mGoogleCloudMessaging = GoogleCloudMessaging.getInstance(getApplicationContext());
                regid = mGoogleCloudMessaging.register(getString(R.string.SENDER_ID));
            } catch (IOException ex) {
            }
            return regid;
        }

        @Override
        protected void onPostExecute(String regid) {
            super.onPostExecute(regid);
            if (StringUtils.isNotBlank(regid)) {
                // The backend call runs asynchronously, so the ID and version code are stored
                // whatever that call's outcome.
                sendRegistrationIdToBackend(regid);

                // Persist the regID - no need to register again.
                mUserPreferences.appVersion(getAppVersion(mAppContext));
                mUserPreferences.gcmRegId(regid);
            }
        }
    }

    private void sendRegistrationIdToBackend(String regId) {
        // Pairs the user's uid with the new registration ID.
        SetGcmRegIdRequestModel setGcmRegIdRequest = new SetGcmRegIdRequestModel();
        setGcmRegIdRequest.Uid = mUserPreferences.userUid();
        setGcmRegIdRequest.reg_id = regId;

        new SetGcmIdTask().execute(setGcmRegIdRequest);
    }

    /**
     * Sends the registration ID to the server through mRequestsService. It has no UI, and its
     * result is ignored.
     */
    private class SetGcmIdTask extends AsyncTask<SetGcmRegIdRequestModel, Void, Void> {
        @Override
        protected void onPreExecute() {
            setGcmIdTask = this;
        }

        @Override
        protected Void doInBackground(SetGcmRegIdRequestModel... request) {
            // Fails on the background thread when no request is given.
            if (request == null || request.length == 0 || request[0] == null)
                throw new RuntimeException();

            mRequestsService.SetGcmRegId(request[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            setGcmIdTask = null;
        }
    }

    private final IntentFilter fGcmMessage = new IntentFilter(GCM_BROADCAST_RECEIVER_ACTION);

    /**
     * Registered in onResume and unregistered in onPause, so messages are handled only while the
     * activity is in the foreground. A payload that parses to null, or a MethodId other than the
     * two known values, is ignored.
     */
    public BroadcastReceiver mGcmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra(GCM_DATA_MESSAGE)) {
                String message = intent.getStringExtra(GCM_DATA_MESSAGE);

                Log.d("ZIGZAG", "GCM message = " + message);

                final PointGcmMsg pointGcmMsg = GsonHelper.fromJson(message, PointGcmMsg.class);
                if (pointGcmMsg == null)
                    return;

                switch (pointGcmMsg.MethodId) {
                    case POINT_STATUS_CHANGE_METHOD:
                        // Looks up the point by Id in mPointsList. No dialog appears if none
                        // matches.
                        for (int i = 0; i < mPointsList.size(); i++) {
                            if (mPointsList.get(i).Id == pointGcmMsg.Data.PointId) {
                                String msg = getString(R.string.points_status_change_msg, mPointsList.get(i).Name);
                                final PointModel point = mPointsList.get(i);
                                // The new status is applied only after the user dismisses the
                                // dialog; the point is fixed when the dialog is shown.
                                showInfoDialog(msg, new Runnable() {
                                    @Override
                                    public void run() {
                                        point.Status = pointGcmMsg.Data.Status;
                                        List<PointModel> points = new ArrayList<PointModel>();
                                        points.addAll(mPointsList);
                                        // The copy keeps reorderPoints from reading the list it
                                        // clears.
                                        reorderPoints(points);
                                    }
                                });
                                break;
                            }
                        }
                        break;
                    case POINTS_CHANGED_METHOD:
                        // The full refetch waits until the user dismisses the dialog.
                        showInfoDialog(R.string.points_list_change_msg, new Runnable() {
                            @Override
                            public void run() {
                                mUiHandler.post(getAllPointsRunnable);
                            }
                        });
                        break;
                }
            }
        }
    };

    // Builds a location request from the current position and reschedules itself.
    private Runnable sendLocationRunnable = new Runnable() {
        @Override
        public void run() {
            // Coordinates are encoded with makeCoordinates, and the time stamp is seconds since
            // login via getLoginTime.
            if (mLocation != null) {
                SendLocationRequestModel sendLocationRequest = new SendLocationRequestModel();
                sendLocationRequest.Uid = mUserPreferences.userUid();
                sendLocationRequest.Latitude = makeCoordinates(mLocation.getLatitude());
                sendLocationRequest.Longitude = makeCoordinates(mLocation.getLongitude());
                sendLocationRequest.DateStamp = getLoginTime(new Date().getTime());
            }
            // Reschedules itself even without a fix, so it keeps polling every 30 seconds until
            // onDestroy removes it.
            mUiHandler.postDelayed(this, SEND_LOCATION_INTERVAL);
        }
    };

    /**
     * Creates a new task on every run because an AsyncTask instance can execute only once.
     */
    private Runnable getAllPointsRunnable = new Runnable() {
        @Override
        public void run() {
            GetAllPointsRequestModel getAllPointsRequest = new GetAllPointsRequestModel();
            getAllPointsRequest.Uid = mUserPreferences.userUid();
            new GetAllPointsTask().execute(getAllPointsRequest);
        }
    };

    private class GetAllPointsTask extends AsyncTask<GetAllPointsRequestModel, Void, RequestsService.GetAllPointsResponse> {
        @Override
        protected void onPreExecute() {
            // While loading, a wait dialog is shown and the base button, the drawer and its
            // indicator are disabled. onPostExecute restores the base button, and fillPoints
            // restores the rest.
            showLoadingDialog(R.string.wait);
            getAllPointsTask = this;
            btnToBase.setVisibility(View.GONE);
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, mLvPoints);
            setAbsVisible(false);
        }

        @Override
        protected RequestsService.GetAllPointsResponse doInBackground(GetAllPointsRequestModel... request) {
            if (request == null || request.length == 0 || request[0] == null)
                throw new RuntimeException();

            return mRequestsService.GetAllPoints(request[0]);
        }

        @Override
        protected void onPostExecute(final RequestsService.GetAllPointsResponse response) {
            getAllPointsTask = null;
            hideAlertDialog();
            btnToBase.setVisibility(View.VISIBLE);
            // A null response is treated as a connection failure. A non-Ok status, or Ok with no
            // Context, shows the server message instead.
            if (response == null) {
                showInfoDialog(R.string.connection_error);
            } else if (response.Status == ResponseStatusEnum.Ok && response.Context != null) {
                // fillPoints runs in a later UI-thread message, after the loading dialog is
                // dismissed.
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        fillPoints(response.Context.PointsList);

                    }
                });
            } else {
                // defaultString turns a null message into an empty string for both the dialog and
                // the log.
                showInfoDialog(StringUtils.defaultString(response.Message));
                Logger.d("loginTaskResult", StringUtils.defaultString(response.Message));
            }
        }
    }


    /**
     * Time of the last back press in milliseconds. It starts at 0, so the first press always shows
     * the toast.
     */
    private long backPressedTime;
    @Override
    protected void onDestroy() {
        Log.d("SERVICE_LOG","onClick: Stopping service.");
        if (getAllPointsTask != null)
            getAllPointsTask.cancel(true);
        if (setGcmIdTask != null)
            setGcmIdTask.cancel(true);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mGcmReceiver);

        mOsmMapView.destroy();
        isCreate = false;
        mUiHandler.removeCallbacks(sendLocationRunnable);
        mUiHandler.removeCallbacks(getAllPointsRunnable);
        super.onDestroy();
    }

    /**
     * Builds the map overlays and listeners. The own-location overlay is added to the map only
     * when the first fix arrives, while the info and points overlays are added right away.
     */
    private void initMap()
    {
        mOsmMapView = (MapView) findViewById(R.id.mapview);
        mOsmMapView.setBuiltInZoomControls(true);

        mLocationOverlay = new MyLocationOverlay(this, mOsmMapView);
        Drawable icon = getResources().getDrawable(R.drawable.ic_curier_marker);
        mLocationOverlay.setMarker(icon, 3);

        Paint beaconAnimationOutlinePaint = new Paint();
        // The beacon around the own-position marker has a green outline at alpha 70 of 255 and a
        // green fill at alpha 30.
        beaconAnimationOutlinePaint.setColor(Color.GREEN);
        beaconAnimationOutlinePaint.setStrokeWidth(2.0f);
        beaconAnimationOutlinePaint.setStyle(Paint.Style.STROKE);
        beaconAnimationOutlinePaint.setAntiAlias(true);
        beaconAnimationOutlinePaint.setAlpha(70);

        Paint beaconAnimationFillPaint = new Paint();
        beaconAnimationFillPaint.setColor(Color.GREEN);
        beaconAnimationFillPaint.setStrokeWidth(2.0f);
        beaconAnimationFillPaint.setStyle(Paint.Style.FILL);
        beaconAnimationFillPaint.setAntiAlias(true);
        beaconAnimationFillPaint.setAlpha(30);

        mLocationOverlay.setBeaconAnimationOutlinePaint(beaconAnimationOutlinePaint);
        mLocationOverlay.setBeaconAnimationFillPaint(beaconAnimationFillPaint);

        mLocationOverlay.enableMyLocation();
        mLocationOverlay.runOnFirstFix(new Runnable() {
            public void run()
            {
                // The map, the list and the button change go through runOnUiThread so they land
                // on the UI thread whichever thread delivers the first fix.
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On the first fix the map centers on the user, stores mLocation and
                        // routes to the first point with NoStatus. reorderPoints places such
                        // points ahead of finished ones. If the points have not arrived yet, no
                        // route is made here; fillMapRoute makes it later.
                        if (mLocationOverlay.getMyLocation() != null) {
                            mOsmMapView.getController().setZoom(DEFAULT_ZOOM_LEVEL_FOR_LOCATION);
                            mOsmMapView.getController().animateTo(mLocationOverlay.getMyLocation());
                            mOsmMapView.getOverlays().add(mLocationOverlay);
                            mLocation = mLocationOverlay.getMyLocation();
                            for (int i = 0; i< mPointsList.size(); i++){
                                PointModel pModel = mPointsList.get(i);
                                if(pModel.Status == PointStatusEnum.NoStatus.getId()) {
                                    makeRoute(pModel);
                                    break;
                                }
                            }
                        }
                        // The my-location button appears after the first fix even if the overlay
                        // has no position.
                        btnMyLocation.setVisibility(View.VISIBLE);
                    }
                });
            }
        });
        icon = getResources().getDrawable(R.drawable.ic_marker);
        mPointInfoOverlay = new DefaultItemizedOverlay(icon);
        icon = getResources().getDrawable(R.drawable.ic_blue_marker_blank);
        mPointsOverlay = new DefaultItemizedOverlay(icon);

        mAnnotationView = new AnnotationView(mOsmMapView);
        mAnnotationView.setFocusable(true);
        mAnnotationView.setFocusableInTouchMode(true);
        mAnnotationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("TAG", "Info opened");
                // A marker tap takes priority over an older selection from the drawer or the list
                // dialog.
                if (mTappedPointIndex != -1) {
                    mSelectedPointIndex = mTappedPointIndex;
                    mTappedPointIndex = -1;
                }
                if(mSelectedPointIndex !=-1) {
                    Intent intent = new Intent(getBaseContext(), PointInfoActivity.class);
                    intent.putExtra("POINT_INFO_EXTRA", mPointsList.get(mSelectedPointIndex));
                    // Without a fix yet the position is left out, and the route starts from 0,0.
                    if (mLocation != null) {
                        intent.putExtra("CURRENT_LATITUDE", (float) mLocation.getLatitude());
                        intent.putExtra("CURRENT_LONGITUDE", (float) mLocation.getLongitude());
                    }

                    startActivityForResult(intent, POINT_INFO_REQUEST_CODE);

                }
                // Clicking the bubble always removes the single-point marker and hides the bubble,
                // whether or not an info screen opened.
                mPointInfoOverlay.clear();
                mOsmMapView.invalidate();
                mAnnotationView.hide();

            }
        });
        mPointInfoOverlay.setTapListener(new Overlay.OverlayTapListener() {
            @Override public void onTap(GeoPoint geoPoint, MapView mapView) {
                // Tapping the single-point marker shows its bubble again.
                int index = mPointInfoOverlay.getLastFocusedIndex();
                if (index > -1) {
                    OverlayItem tapped = mPointInfoOverlay.getItem(index);
                    mAnnotationView.showAnnotationView(tapped);
                }
            }
        });

        mPointsOverlay.setTapListener(new Overlay.OverlayTapListener() {
            @Override
            public void onTap(GeoPoint geoPoint, MapView mapView) {
                // Points at the same spot are found by truncating coordinates to 5 decimal places.
                // For example, 55.7512349 becomes floor(5575123.49) / 100000 = 55.75123. Points at
                // equal truncated coordinates whose name differs case-insensitively from the
                // marker title count as similar. The point whose name equals the title becomes
                // mTappedPointIndex.
                int index = mPointsOverlay.getLastFocusedIndex();
                if (index>-1) {
                    OverlayItem tapped = mPointsOverlay.getItem(index);
                    boolean hasSimilarPoints = false;
                    ArrayList<PointModel> similarPoints = new ArrayList<PointModel>();
                    for (int i = 0; i < mPointsList.size(); ++i) {
                        double point_lat = Math.floor(mPointsList.get(i).Latitude*100000)/100000;
                        double point_lon = Math.floor(mPointsList.get(i).Longitude*100000)/100000;
                        double tapped_lat = Math.floor(tapped.getPoint().getLatitude()*100000)/100000;
                        double tapped_lon = Math.floor(tapped.getPoint().getLongitude()*100000)/100000;

                        Log.d("MARKER_LOG",tapped_lat+" ; "+point_lat+" | "+tapped_lon+" ; "+point_lon);
                        if (point_lat == tapped_lat && point_lon == tapped_lon && !StringUtils.equalsIgnoreCase(mPointsList.get(i).Name, tapped.getTitle())) {
                            hasSimilarPoints = true;
                            similarPoints.add(mPointsList.get(i));
                        }
                        if (StringUtils.equalsIgnoreCase(mPointsList.get(i).Name, tapped.getTitle())) {
                            mTappedPointIndex = i;
                        }
                    }

                    // With no other point at the spot, the bubble opens. Otherwise a dialog lists
                    // the others plus the tapped point.
                    if (!hasSimilarPoints) {
                        mAnnotationView.showAnnotationView(tapped);
                    } else {
                        similarPoints.add(mPointsList.get(mTappedPointIndex));
                        showListDialog(similarPoints);
                    }
                }
            }
        });

        mOsmMapView.getOverlays().add(mPointInfoOverlay);
        mOsmMapView.getOverlays().add(mPointsOverlay);

        // The route manager uses the API key from resources and draws on this map view.
        mRouteManager = new RouteManager(this, getString(R.string.osm_api_key));
        mRouteManager.setMapView(mOsmMapView);

        mLocationOverlay.enableMyLocation();
        mLocationOverlay.enableCompass();
    }

    @Override
    protected void onPause() {
        // Location and compass updates stop while the activity is in the background, and push
        // messages are no longer received.
        mLocationOverlay.disableCompass();
        mLocationOverlay.disableMyLocation();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mGcmReceiver);
        super.onPause();
    }

    @Override
    protected void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mGcmReceiver);
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Mirrors onPause: push handling and location updates resume.
        LocalBroadcastManager.getInstance(this).registerReceiver(mGcmReceiver, fGcmMessage);
        mLocationOverlay.enableCompass();
        mLocationOverlay.enableMyLocation();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public void onBackPressed() {
        // An open drawer is closed first. Otherwise the activity finishes only if back is pressed
        // twice within 2000 ms. For example, a press at 10,000 shows the toast, and a second at
        // 11,500 finishes because 12,000 > 11,500; a second at 12,500 shows the toast again and
        // restarts the window.
        if (mDrawerLayout.isDrawerOpen(mLvPoints)) {
            mDrawerLayout.closeDrawer(mLvPoints);
        } else {

            if (backPressedTime + 2000 > System.currentTimeMillis()) {
                finish();
            } else {
                Toast.makeText(getBaseContext(), getString(R.string.press_again_to_quit), Toast.LENGTH_SHORT).show();
            }
            backPressedTime = System.currentTimeMillis();
        }
    }

    private void fillPoints(final List<PointModel> points) {
        // Every point is written to the local database before the list is sorted and drawn.
        if (points != null) {
            for(PointModel pmodel: points) {
                saveServerPoint(pmodel);
            }
        }
        // A null or empty result leaves mPointsList and the map markers as they were, and locks
        // the drawer closed.
        if (points != null && points.size() > 0) {
            reorderPoints(points);

            // Unlocks all drawers, then opens the point list so the user sees the new points at
            // once.
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            setAbsVisible(true);
            mDrawerLayout.openDrawer(mLvPoints);
        } else {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, mLvPoints);
            setAbsVisible(false);
        }
    }

    /**
     * Does nothing until both the action bar and the drawer toggle exist.
     */
    private void setAbsVisible(boolean state) {
        if (mActionBar != null && mDrawerToggle != null) {
            mActionBar.setDisplayHomeAsUpEnabled(state);
            mActionBar.setHomeButtonEnabled(state);
            mDrawerToggle.setDrawerIndicatorEnabled(state);
        }
    }

    /**
     * Rebuilds mPointsList in four passes: every status other than Canceled, Skipped and Executed
     * first, then Executed, Canceled and Skipped. Order inside each group follows the input, and
     * each point lands once. For example, statuses [Executed, NoStatus, Skipped, NoStatus] become
     * [NoStatus, NoStatus, Executed, Skipped].
     */
    private void reorderPoints(List<PointModel> points) {
        mPointsList.clear();
        for (PointModel point : points) {
            if (point.Status != PointStatusEnum.Canceled.getId() && point.Status != PointStatusEnum.Skipped.getId() && point.Status != PointStatusEnum.Executed.getId())
                mPointsList.add(point);
        }
        for (PointModel point : points) {
            if (point.Status == PointStatusEnum.Executed.getId())
                mPointsList.add(point);
        }
        for (PointModel point : points) {
            if (point.Status == PointStatusEnum.Canceled.getId())
                mPointsList.add(point);
        }
        for (PointModel point : points) {
            if (point.Status == PointStatusEnum.Skipped.getId())
                mPointsList.add(point);
        }

        // The adapter is created once on mPointsList, or again if the list view has lost it. Later
        // calls only notify it of changes.
        if (mPointsAdapter == null||mLvPoints.getAdapter() == null) {
            mPointsAdapter = new PointsAdapter(mAppContext, mPointsList);
            mLvPoints.setAdapter(mPointsAdapter);
        }

        mPointsAdapter.notifyDataSetChanged();
        // Markers and the route are redrawn from the new order, so marker numbers follow list
        // positions.
        fillMapRoute();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back under the same key in onCreate.
        outState.putParcelableArrayList("Points", mPointsList);
    }

    /**
     * Stores or updates the point under its server Id. An existing point first has all its
     * extra-field rows deleted, so repeated fetches do not duplicate them.
     */
    private void saveServerPoint(PointModel pModel) {
        DataBaseHelper mDataBaseHelper = new DataBaseHelper(this);

        boolean insert = false;
        Point mDataPoint = mDataBaseHelper.getPointByKey(pModel.Id);

        if (mDataPoint == null) {
            mDataPoint = new Point((long) pModel.Id);
            insert = true;
        }
        else {
            for (Additional addcl: mDataPoint.getAdditionalColumns()) {
                addcl.delete();
            }
        }

        for (AdditionalField field : pModel.Additional ) {
            // Fields with an empty value get no row at all.
            if (field.value.length() > 0 ) {
                Additional addColumn = new Additional();
                addColumn.setServer_id((long) field.id);
                addColumn.setPoint(mDataPoint);
                addColumn.setType(field.type);
                addColumn.setName(field.name);
                mDataBaseHelper.insertAdditional(addColumn);

                // A multilist value is split on commas into one value row each, so "a,b,c" gives
                // three rows; any other type gives a single row.
                if ("multilist".equals(field.type)) {
                    String[] values = field.value.split(",");
                    for (String value : values) {
                        Additional_value addValue = new Additional_value();
                        addValue.setAdditional(addColumn);
                        addValue.setValue(value);
                        mDataBaseHelper.insertAdditionalValue(addValue);
                    }
                } else {
                    Additional_value addValue = new Additional_value();
                    addValue.setAdditional(addColumn);
                    addValue.setValue(field.value);
                    mDataBaseHelper.insertAdditionalValue(addValue);
                }

            }
        }

        // A new point row is inserted last, after its extra-field rows were added.
        if (insert) mDataBaseHelper.insertPoint(mDataPoint);
    }

    /**
     * Clears markers and the route, then adds a marker for each NoStatus point. The first NoStatus
     * point in list order gets a route, or the map centers on it when there is no fix yet.
     */
    private void fillMapRoute() {
        boolean isRouted = false;
        Resources resources = getResources();

        mPointsOverlay.clear();
        mRouteManager.clearRoute();
        for (int i = 0; i <mPointsList.size(); ++i) {
            PointModel pointModel = mPointsList.get(i);
            if (pointModel.Status == PointStatusEnum.NoStatus.getId()) {
                OverlayItem pointItem = new OverlayItem(
                        new GeoPoint(pointModel.Latitude, pointModel.Longitude), pointModel.Name, pointModel.Street);
                try {
                    Drawable drawable = null;
                    ArrayList<PointModel> similarPoints = new ArrayList<PointModel>();
                    for (int j = 0; j < mPointsList.size(); j++) {
                        double point_lat = Math.round(mPointsList.get(i).Latitude*100000)/100000.0;
                        double point_lon = Math.round(mPointsList.get(i).Longitude*100000)/100000.0;
                        double tapped_lat = Math.round(mPointsList.get(j).Latitude*100000)/100000.0;
                        double tapped_lon = Math.round(mPointsList.get(j).Longitude*100000)/100000.0;

                        if (point_lat == tapped_lat && point_lon == tapped_lon && !StringUtils.equalsIgnoreCase(mPointsList.get(i).Name, mPointsList.get(j).Name)) {
                            similarPoints.add(mPointsList.get(i));

                        }
                    }

                    Log.d("MARKER_LOG","points:"+similarPoints.size());

                    if (pointModel.Status == PointStatusEnum.NoStatus.getId())
                        drawable = resources.getDrawable(resources.getIdentifier(getString(R.string.blue_marker_template, i + 1), "drawable", getPackageName()));
                    if (drawable != null) {
                        // Anchors the image bottom-center on the point. For example, a 40x60 image
                        // gets bounds -20, -60, 20, 0.
                        drawable.setBounds(0 - drawable.getIntrinsicWidth() / 2, 0 - drawable.getIntrinsicHeight(), drawable.getIntrinsicWidth() / 2, 0);
                        pointItem.setMarker(drawable);

                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                mPointsOverlay.addItem(pointItem);

                if (pointModel.Status == PointStatusEnum.NoStatus.getId()&&!isRouted) {
                    if (mLocation != null) {
                        makeRoute(pointModel);
                    } else {
                        mOsmMapView.getController().setZoom(DEFAULT_ZOOM_LEVEL_FOR_LOCATION);
                        mOsmMapView.getController().animateTo(new GeoPoint(pointModel.Latitude, pointModel.Longitude));
                    }
                    isRouted = true;
                }
            }
        }
        // When routing fails, a route to the first NoStatus point is built again, or the map
        // centers on it without a fix.
        mRouteManager.setRouteCallback(new RouteManager.RouteCallback() {
            @Override
            public void onSuccess(RouteResponse routeResponse) {

            }

            @Override
            public void onError(RouteResponse routeResponse) {
                for (PointModel point : mPointsList) {
                    if (point.Status == PointStatusEnum.NoStatus.getId()) {

                        if (mLocation != null) {
                            makeRoute(point);
                        } else {
                            mOsmMapView.getController().setZoom(DEFAULT_ZOOM_LEVEL_FOR_LOCATION);
                            mOsmMapView.getController().animateTo(new GeoPoint(point.Latitude, point.Longitude));
                        }
                        break;
                    }
                }
            }
        });
        mOsmMapView.invalidate(); // invalidate our map so it will redraw itself.
    }

    /**
     * Does nothing without a fix.
     */
    private void makeRoute(PointModel pointModel) {
        if (mLocation != null) {
            String from = getJsonPoint(mLocation.getLatitude(), mLocation.getLongitude());
            String to = getJsonPoint(pointModel.Latitude, pointModel.Longitude);
            mRouteManager.createRoute(from, to);
        }
    }

    /**
     * Swaps the decimal point for an underscore, so 55.75 becomes "55_75". Values that
     * Double.toString writes in exponent form keep the exponent, for example "1_0E-4".
     */
    private String makeCoordinates(Double coordinate) {
        return coordinate.toString().replace('.', '_');
    }

    /**
     * Builds the location string the route manager takes; for example, 55.75 and 37.61 give
     * {latLng:{lat:55.75,lng:37.61}}.
     */
    private String getJsonPoint(Double latitude, Double longitude) {
        return "{latLng:{lat:" + latitude.toString() + ",lng:" + longitude.toString() + "}}";
    }

    public static boolean isCreated() { return isCreate; }
}
