/*
 * Stand-in for Google Play services, which no registry serves: services count as present and
 * nothing here reaches a Google server.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
