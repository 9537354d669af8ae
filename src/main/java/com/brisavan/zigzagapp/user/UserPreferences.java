/*
 * Keeps the user's login, password, uid, registration id and app version in the app's default
 * SharedPreferences, with one overloaded getter and setter per key. A key that was never written
 * reads back as an empty string, or as 0 for the version.
 */
package com.brisavan.zigzagapp.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class UserPreferences {

    private SharedPreferences mSharedPreferences;

    /**
     * Every instance made from any Context of the same app reads and writes the same default
     * preferences file, so values set through one instance are seen by the others.
     */
    public UserPreferences(Context context) {
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public String userLogin() {
        return mSharedPreferences.getString("userLogin", "");
    }

    /**
     * apply() updates the in-memory values at once and writes to disk in the background, so a
     * getter called right after sees the new value.
     */
    public void userLogin(String login) {
        mSharedPreferences.edit().putString("userLogin", login).apply();
    }

    public String userPassword() {
        return mSharedPreferences.getString("userPassword", "");
    }

    public void userPassword(String password) {
        mSharedPreferences.edit().putString("userPassword", password).apply();
    }

    public String userUid() {
        return mSharedPreferences.getString("userUid", "");
    }

    public void userUid(String uid) {
        mSharedPreferences.edit().putString("userUid", uid).apply();
    }

    public String gcmRegId() {
        return mSharedPreferences.getString("gcmRegId", "");
    }

    public void gcmRegId(String regId) {
        mSharedPreferences.edit().putString("gcmRegId", regId).apply();
    }

    /**
     * Returns 0 until a version is stored.
     */
    public int appVersion() {
        return mSharedPreferences.getInt("appVersion", 0);
    }

    public void appVersion(int version) {
        mSharedPreferences.edit().putInt("appVersion", version).apply();
    }
}
