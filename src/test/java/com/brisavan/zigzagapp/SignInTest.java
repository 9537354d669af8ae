/*
 * Tests sign-in through AppRun.signIn, which returns the intent started on success or null,
 * against a CourierBackend that is started before every test and stopped after it.
 */
package com.brisavan.zigzagapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.brisavan.zigzagapp.activity.MainActivity;
import com.brisavan.zigzagapp.backend.CourierBackend;
import com.brisavan.zigzagapp.user.UserPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private CourierBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = AppRun.backend();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void goodPairOpensMainScreenWithUidKept() throws Exception {
        // On success the next screen is MainActivity.
        Intent next = AppRun.signIn(AppRun.LOGIN, AppRun.PASSWORD);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        UserPreferences preferences = new UserPreferences(RuntimeEnvironment.getApplication());
        assertEquals(AppRun.UID, preferences.userUid());
        assertEquals(AppRun.LOGIN, preferences.userLogin());
        // Uid and login are stored, while the password is kept as an empty string.
        assertEquals("", preferences.userPassword());
    }

    @Test
    public void wrongPasswordShowsServerMessage() throws Exception {
        // null means no screen was started; the dialog shows the server's own message text.
        assertNull(AppRun.signIn(AppRun.LOGIN, "wrong"));
        assertEquals("Неверный логин или пароль", AppRun.dialogMessage());
    }

    @Test
    public void noConnectionShowsConnectionError() throws Exception {
        // Requests under an unserved path fail, and the generic connection_error text is shown
        // instead of a server message.
        System.setProperty("zigzag.baseUrl", backend.baseUrl() + "missing/");
        assertNull(AppRun.signIn(AppRun.LOGIN, AppRun.PASSWORD));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.connection_error), AppRun.dialogMessage());
    }
}
