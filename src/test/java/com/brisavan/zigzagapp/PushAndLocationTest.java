/*
 * Covers push registration, incoming push messages and LocationService, with a CourierBackend
 * started before every test and stopped after it. Pushes are imitated by broadcasting the receive
 * intent carrying a "message" extra. Location fixes are fed in through AppRun.fix and then read
 * back as the space-separated records the backend keeps.
 */
package com.brisavan.zigzagapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;

import com.brisavan.zigzagapp.activity.MainActivity;
import com.brisavan.zigzagapp.backend.CourierBackend;
import com.brisavan.zigzagapp.service.services.LocationService;
import com.brisavan.zigzagapp.user.UserPreferences;
import com.mapquest.android.maps.MyLocationOverlay;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushAndLocationTest {
    private CourierBackend backend;
    private Context app;

    @Before
    public void setUp() throws Exception {
        backend = AppRun.backend();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private void push(String message) throws InterruptedException {
        // The extra carries the message text, which the receiver is expected to parse as JSON.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", message));
        AppRun.waitUntil(() -> true);
    }

    @Test
    public void registersOnceAndSendsIdUnderUid() throws Exception {
        MainActivity main = AppRun.mainScreen().get();
        // Registration finishes asynchronously after the main screen opens; the wait ends once the
        // backend holds an id under UID.
        AppRun.waitUntil(() -> backend.regId(AppRun.UID) != null);
        UserPreferences preferences = new UserPreferences(app);
        String id = preferences.gcmRegId();
        assertEquals(backend.regId(AppRun.UID), id);
        assertEquals(true, id.startsWith("com.brisavan.zigzagapp:" + main.getString(R.string.SENDER_ID)));
        // The stored app version is 1, next to the id.
        assertEquals(1, preferences.appVersion());

        // Opening the main screen again must keep the same id, both locally and on the backend.
        AppRun.mainScreen();
        assertEquals(id, preferences.gcmRegId());
        assertEquals(id, backend.regId(AppRun.UID));
    }

    @Test
    public void pushesReachTheListAfterComingBack() throws Exception {
        ActivityController<MainActivity> controller = AppRun.mainScreen();
        MainActivity main = controller.get();
        // Pause and resume first, so the pushes below reach a screen that has come back to the
        // front.
        controller.pause().resume();

        // A message that is not JSON shows no dialog.
        push("not a message");
        assertNull(AppRun.dialogMessage());

        // call 1 changes one point's status; the dialog names the point, and the drawer regroups
        // only after OK, with status 2 shown as "Выполнено".
        push("{\"call\":1,\"params\":{\"id\":102,\"status\":2}}");
        assertEquals(main.getString(R.string.points_status_change_msg, "Аптека «Здоровье»"), AppRun.dialogMessage());
        assertEquals("Аптека «Здоровье»", AppRun.drawerRows(main).get(0));
        AppRun.pressOk();
        assertEquals("Аптека «Здоровье» (Выполнено)", AppRun.drawerRows(main).get(1));

        // Changes the stored point directly; a call 2 message then reloads the whole list after
        // OK, so the new status 4 shows as "Пропущено".
        backend.point(AppRun.UID, 103).addProperty("status", 4);
        push("{\"call\":2}");
        assertEquals(main.getString(R.string.points_list_change_msg), AppRun.dialogMessage());
        AppRun.pressOk();
        AppRun.waitUntil(() -> AppRun.drawerRows(main).contains("Кафе «Ромашка» (Пропущено)"));
    }

    @Test
    public void locationServiceSendsAcceptedFixes() throws Exception {
        MainActivity main = AppRun.mainScreen().get();
        Intent started = shadowOf(main).getNextStartedService();
        assertEquals(LocationService.class.getName(), started.getComponent().getClassName());
        // The test builds the service from the intent main started and drives its lifecycle
        // itself.
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class, started).create().startCommand(0, 1);

        AppRun.fix(LocationManager.NETWORK_PROVIDER, 55.75, 37.61, 100);
        AppRun.waitUntil(() -> backend.fixes().size() == 1);
        // Record fields, split on spaces: [0] uid, [1] latitude and [2] longitude with "_" in
        // place of ".", [4] provider, [5] "0_0"; [3] is not checked.
        String[] fix = backend.fixes().get(0).split(" ");
        assertEquals(AppRun.UID, fix[0]);
        assertEquals("55_75", fix[1]);
        assertEquals("37_61", fix[2]);
        assertEquals("network", fix[4]);
        assertEquals("0_0", fix[5]);

        AppRun.fix(LocationManager.GPS_PROVIDER, 55.7, 37.6, 2500);
        List<LocationListener> listeners = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .getLocationUpdateListeners(LocationManager.GPS_PROVIDER);
        for (LocationListener listener : listeners) {
            if (!(listener instanceof MyLocationOverlay)) {
                // Only the service's listeners are told GPS is available; the map's own
                // MyLocationOverlay is left out.
                listener.onStatusChanged(LocationManager.GPS_PROVIDER, LocationProvider.AVAILABLE, null);
            }
        }
        AppRun.fix(LocationManager.NETWORK_PROVIDER, 55.8, 37.7, 100);
        AppRun.fix(LocationManager.GPS_PROVIDER, 55.71, 37.62, 2000);
        AppRun.waitUntil(() -> backend.fixes().size() >= 2);
        // The pause and the extra pass give any late send time to arrive before the exact count is
        // checked.
        Thread.sleep(300);
        AppRun.waitUntil(() -> true);
        // Only the second GPS fix is sent: neither the 2500 GPS fix before the status change nor
        // the network fix after it reaches the backend.
        assertEquals(2, backend.fixes().size());
        assertEquals(true, backend.fixes().get(1).startsWith(AppRun.UID + " 55_71 37_62 "));

        // two fixes before either is sent: each goes with its own coordinates
        PausedExecutorService sends = new PausedExecutorService();
        // Holds the sends, so both fixes below are queued before either one runs.
        ShadowPausedAsyncTask.overrideExecutor(sends);
        AppRun.fix(LocationManager.GPS_PROVIDER, 55.72, 37.63, 10);
        AppRun.fix(LocationManager.GPS_PROVIDER, 55.73, 37.64, 10);
        sends.runAll();
        assertEquals(true, backend.fixes().get(2).startsWith(AppRun.UID + " 55_72 37_63 "));
        assertEquals(true, backend.fixes().get(3).startsWith(AppRun.UID + " 55_73 37_64 "));

        service.destroy();
        for (LocationListener listener : shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .getLocationUpdateListeners(LocationManager.GPS_PROVIDER)) {
            // After destroy, only the map's overlay is still listening to GPS.
            assertEquals(true, listener instanceof MyLocationOverlay);
        }
    }
}
