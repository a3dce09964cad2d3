/*
 * Receives JPush broadcasts and branches on the intent action. Only the registration case does
 * anything: it reads the registration ID from the extras and logs it. The message,
 * notification-received and notification-opened actions fall into empty branches.
 */
package com.gallazo.bbt.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

public class MyReceiver extends BroadcastReceiver {
    private static final String TAG = "MyReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();

        Log.i(TAG, "onReceive, " + intent.getAction());

        // The constant is the receiver of equals, so a null action matches no branch and nothing
        // happens.
        if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
            String pushId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
            Log.i(TAG, "onReceive, ACTION_REGISTRATION_ID pushid=" + pushId);
        } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
        } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
        }
    }
}
