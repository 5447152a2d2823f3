/*
 * Ends the device's current phone call on request, optionally vibrating for one second first.
 * endCall and alertAndEnd both go through terminateCall, which acts only while the telephony
 * service reports a ringing or active call and markCallEnded has not been called. Once
 * markCallEnded sets the flag, every later request returns without touching the call. The call is
 * ended by reaching an internal telephony object through reflection, and any failure there is
 * logged rather than thrown.
 */
package com.prirovel.mobile.verification;

import android.content.Context;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;

class TelephonyCallEnder implements CallEndActions {
    private static final String logTag = TelephonyCallEnder.class.getSimpleName();
    private VerificationLogger logger;
    private Context context;
    /**
     * Null when the system returns no telephony service, in which case terminateCall does nothing.
     */
    TelephonyManager telephonyManager = null;
    /**
     * Never reset once set, so one instance stops ending calls for good after markCallEnded.
     */
    private boolean callEnded = false;

    TelephonyCallEnder(Context context, VerificationLogger logger) {
        this.context = context;
        this.logger = logger;
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    @Override
    public final void endCall() {
        terminateCall();
    }

    @Override
    public final void alertAndEnd(){
        try {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            // Vibrates for 1000 ms, which is one second. A missing vibrator service ends in the
            // catch below, and the call is still ended.
            vibrator.vibrate(1000);
        } catch (Exception e) {
            logger.logWarning(logTag, "Error while vibrating device.", e);
        }
        terminateCall();
    }

    @Override
    public final void markCallEnded(){
        callEnded = true;
    }

    private void terminateCall() {
        // Only act while a call is ringing or in progress
        if (telephonyManager == null || telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE || callEnded) {
            // No call is active, or the call was already marked as ended.
            return;
        }

        try {
            // Looks up the method by name on the runtime class and forces access, because it is
            // not reachable through the public TelephonyManager API.
            Method method = telephonyManager.getClass().getDeclaredMethod("getITelephony");

            method.setAccessible(true);
            Object telephonyService = method.invoke(telephonyManager);

            method = telephonyService.getClass().getDeclaredMethod("endCall");

            // The reflected call's boolean result is the only signal of success. False is logged
            // at debug level and not retried.
            if ((Boolean) method.invoke(telephonyService)) {
                logger.logInfo(logTag,"Call successfully terminated.");
            } else {
                logger.logDebug(logTag,"Android was unable to terminate the call.");
            }
        } catch (Exception exception) {
            logger.logWarning(logTag, "Exception while terminating call", exception);
        }
    }
}
