package edu.asu.calleridverify.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import edu.asu.calleridverify.service.OverlayNotificationIntentService;

/**
 *  BootReceiver class receives boot intent and sends a get-ready broadcast to the incoming call broadcast receiver
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any call overlay left showing from before the restart is stopped first.
        Log.d(BootReceiver.class.getCanonicalName(),"Started Boot Receiver");

        // Stop message ui
        OverlayNotificationIntentService.stopOverlayNotification(context);
        // This action string must equal ACTION_getready in IncomingCallBroadcastReceiver, which
        // only logs it.
        context.sendBroadcast(new Intent("edu.asu.calleridverify.receiver.IncomingCallBroadcastReceiver.getready"));
    }
}
