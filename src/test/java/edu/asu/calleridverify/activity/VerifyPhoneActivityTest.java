/*
 * Drives VerifyPhoneActivity through the SDK, with the StandIns helper process started before each
 * test. A number is typed, a verify button is clicked, and idleUntil waits for the asynchronous
 * steps; then the SMS or call that StandIns recorded for the number is fed back to the app. A
 * success forwards to GetDemographicsActivity and stores the number under phn in the default
 * preferences. A failure re-enables the button and leaves phn unset.
 */
package edu.asu.calleridverify.activity;

import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.RECEIVE_SMS;
import static edu.asu.calleridverify.activity.LaunchTest.next;
import static edu.asu.calleridverify.activity.LaunchTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.StandIns.idleUntil;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;

import edu.asu.calleridverify.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.StandIns;

/** Phone verification through the SDK against the stand-ins, by SMS and by call. */
@RunWith(RobolectricTestRunner.class)
public class VerifyPhoneActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void grant() {
        shadowOf(app).grantPermissions(READ_PHONE_STATE, RECEIVE_SMS);
        StandIns.startProcess();
    }

    private static void verify(VerifyPhoneActivity activity, String phone, int button) {
        ((EditText) activity.findViewById(R.id.et_phone)).setText(phone);
        activity.findViewById(button).performClick();
    }

    /**
     * peekNextStartedActivity leaves the intent queued, so next can still read it once idleUntil
     * sees it, polling for up to 30000 ms.
     */
    private static void awaitDemographics(VerifyPhoneActivity activity) {
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 30000);
        assertEquals(GetDemographicsActivity.class.getName(), next(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void smsVerificationAfterAFailureReachesDemographics() throws Exception {
        VerifyPhoneActivity activity = start(VerifyPhoneActivity.class);
        // The two-digit number fails at the initiate step; the SMS button coming back enabled
        // marks the end of that attempt.
        verify(activity, "12", R.id.bn_verify_sms);
        idleUntil(() -> activity.findViewById(R.id.bn_verify_sms).isEnabled(), 30000);
        assertTrue(((TextView) activity.findViewById(R.id.tv_status)).getText().toString().startsWith("Verification failed at Initiate"));
        assertNull(prefs.getString("phn", null));

        String phone = "14805550401";
        // The same activity retries after the failure with a full number.
        verify(activity, phone, R.id.bn_verify_sms);
        // Sent during initiate; the SDK listens for it only once initiate has ended.
        idleUntil(() -> StandIns.lastSms(phone) != null
                && shadowOf(app).hasReceiverForIntent(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)), 30000);
        // The message text StandIns recorded for phone is delivered as an incoming SMS from a
        // different number.
        StandIns.deliverSms(app, "15550001000", StandIns.lastSms(phone));
        awaitDemographics(activity);
        assertEquals(phone, prefs.getString("phn", null));
    }

    @Test
    public void callVerificationReachesDemographicsOnce() throws Exception {
        String phone = "14805550402";
        VerifyPhoneActivity activity = start(VerifyPhoneActivity.class);
        verify(activity, phone, R.id.bn_verify_call);
        // Ringing only once StandIns has placed the call and a phone-state listener is registered
        // gives the ring a listener to reach.
        idleUntil(() -> StandIns.lastCall(phone) != null && shadowOf(
                (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).getListener() != null, 30000);
        StandIns.ringCall(app, StandIns.lastCall(phone));
        awaitDemographics(activity);
        assertEquals(phone, prefs.getString("phn", null));

        // With phn already stored, a fresh VerifyPhoneActivity forwards and finishes at once, so
        // verification happens only once.
        VerifyPhoneActivity again = start(VerifyPhoneActivity.class);
        assertEquals(GetDemographicsActivity.class.getName(), next(again));
        assertTrue(again.isFinishing());
    }
}
