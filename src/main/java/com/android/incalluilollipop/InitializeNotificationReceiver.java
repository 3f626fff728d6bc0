package com.android.incalluilollipop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the Lollipop call that ConfigCallActivity.scheduleAlarm broadcasts and brings up its
 * screen with the same extras.
 */
public class InitializeNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent call = new Intent(context, IncomingCallActivity.class);
        call.putExtras(intent);
        call.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(call);
    }
}
