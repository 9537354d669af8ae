/*
 * Stand-in for Google Play services, which no registry serves: services count as present and
 * nothing here reaches a Google server.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

/**
 * register gives a new registration id made for this app and the sender; pushes are delivered
 * as the com.google.android.c2dm.intent.RECEIVE broadcast, which a test or the start sends.
 */
public class GoogleCloudMessaging {
    private final String mPackageName;

    private GoogleCloudMessaging(Context context) {
        mPackageName = context.getPackageName();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds.length == 0) {
            throw new IOException("No sender id");
        }
        return mPackageName + ":" + senderIds[0] + ":" + UUID.randomUUID();
    }
}
