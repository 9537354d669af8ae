package com.brisavan.zigzagapp;

import android.content.Intent;

import com.brisavan.zigzagapp.activity.MainActivity;
import com.brisavan.zigzagapp.backend.CourierBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (not a test): runs the app against the backend stand-in, signs in with -Dlogin and
 * -Dpassword and prints what the screen it ends on shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        CourierBackend backend = AppRun.backend();
        try {
            Intent next = AppRun.signIn(System.getProperty("login", ""), System.getProperty("password", ""));
            if (next == null) {
                System.out.println("Screen: sign-in; dialog: " + AppRun.dialogMessage());
                return;
            }
            MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            AppRun.waitUntil(() -> AppRun.drawer(main).getAdapter() != null || AppRun.dialogMessage() != null
                    && !AppRun.dialogMessage().equals(main.getString(R.string.wait)));
            System.out.println("Screen: " + main.getTitle() + "; points in the drawer:");
            for (String row : AppRun.drawerRows(main)) {
                System.out.println("  " + row);
            }
        } finally {
            backend.stop();
        }
    }
}
