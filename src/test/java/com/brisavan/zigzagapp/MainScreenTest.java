/*
 * Robolectric tests that sign in through AppRun against a backend started in setUp and stopped in
 * tearDown, then drive MainActivity and check drawer rows, map state, started intents and stored
 * data. Expected values come from the sample points the backend serves for AppRun.UID. Some tests
 * change that data mid-test to see whether the screen loads it again. Map objects are read from
 * the screen's private fields by name, so renaming those fields breaks these tests.
 */
package com.brisavan.zigzagapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.LocationManager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;

import com.brisavan.zigzagapp.activity.MainActivity;
import com.brisavan.zigzagapp.activity.PointInfoActivity;
import com.brisavan.zigzagapp.backend.CourierBackend;
import com.brisavan.zigzagapp.greendao.Additional;
import com.brisavan.zigzagapp.greendao.DataBaseHelper;
import com.brisavan.zigzagapp.service.models.PointModel;
import com.brisavan.zigzagapp.user.UserPreferences;
import com.mapquest.android.maps.AnnotationView;
import com.mapquest.android.maps.DefaultItemizedOverlay;
import com.mapquest.android.maps.GeoPoint;
import com.mapquest.android.maps.MapView;
import com.mapquest.android.maps.RouteManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Rows with no label come first, then the two with the Executed label, then the Skipped one;
     * the labels come from the point_statuses array.
     */
    private static final List<String> ORDERED = Arrays.asList("Аптека «Здоровье»", "Кафе «Ромашка»",
            "Склад на Лесной (Выполнено)", "Офис «Вектор» (Выполнено)", "Магазин «Уют» (Пропущено)");
    private CourierBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = AppRun.backend();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * getNextStartedActivity takes the intent off the queue, so each call reads the next screen
     * started; the call fails unless that screen is PointInfoActivity.
     */
    private static int openedPointId(MainActivity main) {
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(PointInfoActivity.class.getName(), started.getComponent().getClassName());
        return ((PointModel) started.getParcelableExtra(PointInfoActivity.POINT_INFO_EXTRA)).Id;
    }

    @Test
    public void loadShowsOrderedListMarkersAndStoresFields() throws Exception {
        MainActivity main = AppRun.mainScreen().get();
        assertEquals(ORDERED, AppRun.drawerRows(main));
        MapView map = (MapView) main.findViewById(R.id.mapview);
        DefaultItemizedOverlay markers = AppRun.field(main, "mPointsOverlay");
        assertEquals(2, markers.size());
        assertEquals(55.758, map.getMapCenter().getLatitude(), 0);
        assertEquals(15, map.getZoomLevel());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnGoToBase).getVisibility());

        // A new helper has its own session, so it reads what the screen wrote to the database
        // rather than cached entities.
        List<Additional> fields = new DataBaseHelper(main).getPointByKey(102).getAdditionalColumns();
        assertEquals(1, fields.size());
        assertEquals("2", fields.get(0).getValues().get(0).getValue());

        // a refresh from the menu shows the server's change and replaces the stored fields
        backend.point(AppRun.UID, 102).addProperty("status", 4);
        backend.point(AppRun.UID, 102).getAsJsonArray("additional").get(0).getAsJsonObject().addProperty("value", "5");
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
        // The refresh runs in the background; waiting for the first row to change shows the new
        // list is in place, with 102 now among the Skipped rows at index 3.
        AppRun.waitUntil(() -> AppRun.drawerRows(main).get(0).equals("Кафе «Ромашка»"));
        assertEquals("Аптека «Здоровье» (Пропущено)", AppRun.drawerRows(main).get(3));
        fields = new DataBaseHelper(main).getPointByKey(102).getAdditionalColumns();
        assertEquals(1, fields.size());
        // There is still one field and it holds 5, so the refresh replaced the stored values
        // instead of adding to them.
        assertEquals("5", fields.get(0).getValues().get(0).getValue());
    }

    @Test
    public void loadErrorsShowConnectionErrorOrServerMessage() throws Exception {
        Intent next = AppRun.signIn(AppRun.LOGIN, AppRun.PASSWORD);
        // Sign in once, then swap the stored uid for one the backend does not know, so the load
        // answer carries the server's message, which the dialog shows as is.
        new UserPreferences(RuntimeEnvironment.getApplication()).userUid("nobody");
        Robolectric.buildActivity(MainActivity.class, next).setup();
        AppRun.waitUntil(() -> "Курьер не найден".equals(AppRun.dialogMessage()));

        // A base path the backend does not serve makes the load end in the connection_error
        // dialog; the same intent is reused for this second screen.
        System.setProperty("zigzag.baseUrl", backend.baseUrl() + "missing/");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        AppRun.waitUntil(() -> main.getString(R.string.connection_error).equals(AppRun.dialogMessage()));
    }

    @Test
    public void opensPointFromDrawerAnnotationAndPickList() throws Exception {
        MainActivity main = AppRun.mainScreen().get();
        ListView drawer = AppRun.drawer(main);
        drawer.performItemClick(drawer.getChildAt(0), 1, 103);
        assertEquals(103, openedPointId(main));

        DefaultItemizedOverlay markers = AppRun.field(main, "mPointsOverlay");
        MapView map = (MapView) main.findViewById(R.id.mapview);
        AnnotationView annotation = AppRun.field(main, "mAnnotationView");
        // With no location fix yet, the annotation opens the point without CURRENT_LATITUDE.
        markers.onTap(new GeoPoint(55.758, 37.622), map);
        annotation.performClick();
        assertFalse(shadowOf(main).getNextStartedActivity().hasExtra("CURRENT_LATITUDE"));

        // After a GPS fix, the same tap and click send the fix's latitude as a float.
        AppRun.fix(LocationManager.GPS_PROVIDER, 55.75, 37.61, 10);
        markers.onTap(new GeoPoint(55.758, 37.622), map);
        assertEquals("Аптека «Здоровье»", annotation.getText().toString());
        annotation.performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(102, ((PointModel) started.getParcelableExtra(PointInfoActivity.POINT_INFO_EXTRA)).Id);
        assertEquals(55.75f, started.getFloatExtra("CURRENT_LATITUDE", 0), 0);

        // A tap at 55.74, 37.6 brings up a list dialog; its first item opens point 104.
        markers.onTap(new GeoPoint(55.74, 37.6), map);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // peek leaves the intent queued, so openedPointId can still take it and the same intent
        // can then be given a result.
        Intent picked = shadowOf(main).peekNextStartedActivity();
        assertEquals(104, openedPointId(main));
        // "show on the map" from the picked point marks that point
        shadowOf(main).receiveResult(picked, Activity.RESULT_OK, new Intent()
                .putExtra(PointInfoActivity.POINT_LATITUDE_EXTRA, 55.74).putExtra(PointInfoActivity.POINT_LONGITUDE_EXTRA, 37.6));
        // The returned coordinates move the annotation to the point found there.
        assertEquals("Офис «Вектор»", annotation.getText().toString());
    }

    @Test
    public void statusResultRegroupsList() throws Exception {
        MainActivity main = AppRun.mainScreen().get();
        ListView drawer = AppRun.drawer(main);
        // Opens point 102 from the first row, then returns RESULT_OK with status 2 for id 102.
        drawer.performItemClick(drawer.getChildAt(0), 0, 102);
        Intent started = shadowOf(main).getNextStartedActivity();
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, new Intent()
                .putExtra(PointInfoActivity.POINT_ID_EXTRA, 102)
                .putExtra(PointInfoActivity.POINT_STATUS_EXTRA, 2));
        // 102 leaves the unlabelled group and, now with the Executed label, sorts before the other
        // Executed point.
        assertEquals(Arrays.asList("Кафе «Ромашка»", "Аптека «Здоровье» (Выполнено)", "Склад на Лесной (Выполнено)"),
                AppRun.drawerRows(main).subList(0, 3));
    }

    @Test
    public void mapButtonsRouteToBaseAndCentreOnLocation() throws Exception {
        MainActivity main = AppRun.mainScreen().get();
        View myLocation = main.findViewById(R.id.btnMyLocation);
        assertEquals(View.GONE, myLocation.getVisibility());
        AppRun.fix(LocationManager.GPS_PROVIDER, 55.75, 37.61, 10);
        RouteManager routes = AppRun.field(main, "mRouteManager");
        // After the fix, the route runs to point 102's coordinates.
        assertEquals("{latLng:{lat:55.758,lng:37.622}}", routes.getRoute().to);

        main.findViewById(R.id.btnGoToBase).performClick();
        // Go to base routes from the last fix to 55.781, 37.588.
        assertEquals("{latLng:{lat:55.75,lng:37.61}}", routes.getRoute().from);
        assertEquals("{latLng:{lat:55.781,lng:37.588}}", routes.getRoute().to);

        assertEquals(View.VISIBLE, myLocation.getVisibility());
        MapView map = (MapView) main.findViewById(R.id.mapview);
        map.getController().animateTo(new GeoPoint(0, 0));
        // After the map is moved away, the button recentres it on the fix.
        myLocation.performClick();
        assertEquals(55.75, map.getMapCenter().getLatitude(), 0);
    }

    @Test
    public void backClosesDrawerThenNeedsTwoPresses() throws Exception {
        MainActivity main = AppRun.mainScreen().get();
        DrawerLayout layout = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        // Nothing draws in the test, so settle steps the drawer's slide; after load the drawer is
        // open and unlocked.
        AppRun.settle(layout);
        assertTrue(layout.isDrawerOpen(AppRun.drawer(main)));
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, layout.getDrawerLockMode(AppRun.drawer(main)));
        // The first back closes the open drawer and keeps the screen.
        main.onBackPressed();
        AppRun.settle(layout);
        assertFalse(layout.isDrawerOpen(AppRun.drawer(main)));
        assertFalse(main.isFinishing());
        // With the drawer closed, the next back only shows the press-again toast, and one more
        // finishes the screen; no time passes between the presses.
        main.onBackPressed();
        assertEquals(main.getString(R.string.press_again_to_quit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void recreationKeepsOrderedListWithoutRequest() throws Exception {
        ActivityController<MainActivity> controller = AppRun.mainScreen();
        // The backend's data changes before recreation, yet the rows still equal ORDERED, so the
        // recreated screen restores the saved list instead of loading again.
        backend.point(AppRun.UID, 102).addProperty("status", 4);
        controller.recreate();
        // A condition that holds at once still idles the main looper one time, letting posted work
        // finish.
        AppRun.waitUntil(() -> true);
        assertEquals(ORDERED, AppRun.drawerRows(controller.get()));
    }
}
