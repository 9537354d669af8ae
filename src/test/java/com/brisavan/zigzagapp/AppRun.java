package com.brisavan.zigzagapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brisavan.zigzagapp.activity.MainActivity;
import com.brisavan.zigzagapp.backend.CourierBackend;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Runs the app as its host does: the launcher screen, the backend stand-in, the looper. */
public final class AppRun {
    public static final String LOGIN = "ivanov";
    public static final String PASSWORD = "zigzag1";
    public static final String UID = "c0ffee01";

    private AppRun() {
    }

    /** Starts the backend stand-in and points the app at it. */
    public static CourierBackend backend() throws Exception {
        CourierBackend backend = CourierBackend.start();
        System.setProperty("zigzag.baseUrl", backend.baseUrl());
        return backend;
    }

    /** Runs the main looper until the condition holds; background tasks run meanwhile. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** The message of the dialog on screen, or null. */
    public static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() && shadowOf(dialog).getMessage() != null
                ? shadowOf(dialog).getMessage().toString() : null;
    }

    /** Closes the dialog on screen with OK. */
    public static void pressOk() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the manifest's launcher screen, types the login and password and presses the button.
     * Returns the screen the app opened next, or null when a dialog stays.
     */
    public static Intent signIn(String login, String password) throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<?> launcher = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(android.app.Activity.class), launch).setup();
        ((TextView) launcher.get().findViewById(R.id.etLogin)).setText(login);
        ((TextView) launcher.get().findViewById(R.id.etPassword)).setText(password);
        launcher.get().findViewById(R.id.btnLogin).performClick();
        waitUntil(() -> launcher.get().isFinishing() || dialogMessage() != null && !dialogMessage().equals(
                launcher.get().getString(R.string.wait)));
        return shadowOf(launcher.get()).getNextStartedActivity();
    }

    /** Signs the sample courier in and opens the main screen once its points are in the drawer. */
    public static ActivityController<MainActivity> mainScreen() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, signIn(LOGIN, PASSWORD)).setup();
        waitUntil(() -> drawer(main.get()).getAdapter() != null);
        return main;
    }

    /** A private field of the app's own, as the screen holds it. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) throws Exception {
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    /** A location fix from the given provider, as the device would deliver it 6 s after the last. */
    public static void fix(String provider, double latitude, double longitude, float accuracy) {
        shadowOf(Looper.getMainLooper()).idleFor(6, java.util.concurrent.TimeUnit.SECONDS);
        android.location.Location location = new android.location.Location(provider);
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        shadowOf((android.location.LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the drawer's slide finish; nothing draws here to drive it. */
    public static void settle(android.support.v4.widget.DrawerLayout drawer) {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(16, java.util.concurrent.TimeUnit.MILLISECONDS);
            drawer.computeScroll();
        }
    }

    public static ListView drawer(MainActivity main) {
        return (ListView) main.findViewById(R.id.vPoints);
    }

    /** The drawer's rows as they read. */
    public static List<String> drawerRows(MainActivity main) {
        ListView drawer = drawer(main);
        ListAdapter adapter = drawer.getAdapter();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            rows.add(((TextView) adapter.getView(i, null, drawer)).getText().toString());
        }
        return rows;
    }
}
