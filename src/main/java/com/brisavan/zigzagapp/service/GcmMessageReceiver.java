package com.brisavan.zigzagapp.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.brisavan.zigzagapp.activity.MainActivity;

/**
 * Receives GCM pushes and hands the message JSON (a PointGcmMsg, under the data key "message")
 * to MainActivity.
 */
public class GcmMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent message = new Intent(MainActivity.GCM_BROADCAST_RECEIVER_ACTION);
        message.putExtra(MainActivity.GCM_DATA_MESSAGE, intent.getStringExtra("message"));
        LocalBroadcastManager.getInstance(context).sendBroadcast(message);
    }
}
