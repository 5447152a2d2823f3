/*
 * Reacts to phone-state broadcasts to run a caller-ID warning study. Incoming calls are handled
 * only while the participant has started and not quit, and only for numbers in the test lists. On
 * RINGING it counts the call, assigns ids, and picks a message type from the participant's group:
 * fixed lists for group 1, authentication of a cached CCR for group 2, and nothing shown for group
 * 0. Groups 1 and 2 also get a stored dashboard row and an overlay. OFFHOOK marks the call as
 * answered. IDLE closes the overlay, works out whether the call was denied or accepted, posts a
 * JSON report and, for groups 1 and 2, posts a feedback notification. Call data lives in static
 * fields so that the later OFFHOOK and IDLE broadcasts can read what RINGING stored.
 */
package edu.asu.calleridverify.receiver;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import edu.asu.calleridverify.BuildConfig;
import edu.asu.calleridverify.R;
import edu.asu.calleridverify.activity.dashboard.DashboardContentProvider;
import edu.asu.calleridverify.activity.dashboard.GetFeedbackActivity;
import edu.asu.calleridverify.cic.AuthenticatedCallerRequest;
import edu.asu.calleridverify.cic.AuthenticatedCallerRequestCache;
import edu.asu.calleridverify.service.OverlayNotificationIntentService;
import edu.asu.calleridverify.util.ServerJsonKeys;
import edu.asu.calleridverify.util.SharePrefsKeys;
import edu.asu.calleridverify.util.TestPhoneNumbers;

import java.util.UUID;

import org.json.JSONObject;

/**
 * IncomingCallBroadcastReceiver class receives intents broadcast from OS about incoming calls
 */
public class IncomingCallBroadcastReceiver extends BroadcastReceiver {

    // Define some constants
    private static final String TAG = IncomingCallBroadcastReceiver.class.getCanonicalName();
    /**
     * Sent at boot by BootReceiver; here it is only logged. Every other action is treated as a
     * phone-state broadcast.
     */
    private static final String ACTION_getready = "edu.asu.calleridverify.receiver.IncomingCallBroadcastReceiver.getready";
    /**
     * Last state accepted for any caller. It starts as null, so the first state always passes the
     * duplicate filter.
     */
    private static String mLastState;
    /**
     * Last RINGING or OFFHOOK seen for a test-list caller; IDLE reads it to tell a denied call
     * from an accepted one.
     */
    private static String mActualLastState = "";

    // Information about incoming phone call once read from intent
    private static String message_sender = "";
    /**
     * -1 means no message, 1 secure, 2 caution, 3 warning; the type selects the message body and
     * which counter is incremented.
     */
    private static int message_type = -1;
    private static String message_title = "";
    private static String message_body = "";
    /**
     * Millisecond time of the ring. Cast to int, it also serves as the feedback notification id
     * and as the PendingIntent request code.
     */
    private static long message_id = -1L;
    private static long message_time = -1L;
    /**
     * A random UUID with dashes removed (32 hex characters) that ties the server report and the
     * feedback to this call.
     */
    private static String message_uuid = "";

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent != null && intent.getAction().equals(ACTION_getready)) {
            Log.d(TAG, "GET READY");
        } else {
            // Get incoming call state
            String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            Log.d(TAG, "On receive state: " + state);

            // filter out duplicate states; a ringing copy without the number (Android 9 and later
            // send one besides the copy that carries it) is left to the copy with the number
            if (!state.equals(mLastState) && !(state.equals(TelephonyManager.EXTRA_STATE_RINGING)
                    && intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER) == null)){
                // mLastState changes only here, so a RINGING copy without a number leaves it alone
                // and the copy that carries the number still passes the filter.
                mLastState = state;
                Log.d(TAG, ""+state);

                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

                // Do something only if the experiment has been started and not quit.
                boolean experimentStarted = sharedPreferences.getBoolean(SharePrefsKeys.KEY_BOL_HAS_EXPERIMENT_STARTED, false);
                boolean hasQuitParticipation = sharedPreferences.getBoolean(SharePrefsKeys.KEY_BOL_HAS_QUIT_RESEARCH, false);
                // A missing group defaults to 0, the control group.
                int groupId = sharedPreferences.getInt(SharePrefsKeys.KEY_INT_GROUP_ID, 0);

                // Outside the experiment nothing is recorded, but mLastState has already been
                // updated above.
                if(experimentStarted && !hasQuitParticipation){
                    // Initialize phone number parser
                    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

                    if(state.equals(TelephonyManager.EXTRA_STATE_RINGING)){
                        // Extract number from incoming call intent
                        String unformatedPhoneNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);

                        // Parse, format phone number and extract title
                        try {
                            // Numbers without a country code are read as US: "4805551234" formats
                            // to "+14805551234" (E164) and "(480) 555-1234" (NATIONAL).
                            Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(unformatedPhoneNumber, "US");
                            message_sender = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
                            message_title = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
                        } catch (NumberParseException e) {
                            // If parsing fails, the raw string is used, so it matches the test
                            // lists only if they hold it in that exact form.
                            message_sender = unformatedPhoneNumber;
                        }

                        // Numbers outside these four lists are ignored here and at OFFHOOK and
                        // IDLE.
                        if (TestPhoneNumbers.WARNING_NUMBERS.contains(message_sender) ||
                                TestPhoneNumbers.CAUTION_NUMBERS.contains(message_sender) ||
                                TestPhoneNumbers.SECURE_NUMBERS.contains(message_sender) ||
                                TestPhoneNumbers.MESSAGE_NUMBERS.contains(message_sender)) {

                            // Records that this call reached RINGING. If IDLE follows with no
                            // OFFHOOK in between, the call counts as denied.
                            mActualLastState = state;

                            // Update and retrieve incoming call count
                            int call_count = sharedPreferences.getInt(SharePrefsKeys.KEY_INT_INCOMING_CALL_COUNT, 0);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            call_count += 1;
                            // apply() writes to disk asynchronously, but the in-memory value
                            // changes at once, so the read at IDLE sees the new count.
                            editor.putInt(SharePrefsKeys.KEY_INT_INCOMING_CALL_COUNT, call_count).apply();

                            // Set unique message id as a timestamp
                            message_id = System.currentTimeMillis();

                            // Generate a unique identifier for this message
                            message_time = message_id;
                            message_uuid = UUID.randomUUID().toString().replaceAll("-", "");

                            // Control calls get no stored row and no overlay, but IDLE still posts
                            // the report with type -1.
                            if(groupId == 0){
                                // Group 0 is the control group
                                message_type = -1;
                                message_body = "";
                            }else{
                                // Group 1 takes the type from whichever list contains the number,
                                // checked in the order warning, caution, secure.
                                if(groupId == 1){
                                    // Group 1 is the Group with numbers type assigned from a known list of numbers
                                    if(TestPhoneNumbers.WARNING_NUMBERS.contains(message_sender)){
                                        message_type = 3;  // warning
                                    }else if(TestPhoneNumbers.CAUTION_NUMBERS.contains(message_sender)){
                                        message_type = 2;  // caution
                                    }else if(TestPhoneNumbers.SECURE_NUMBERS.contains(message_sender)){
                                        message_type = 1;  // Secure
                                    }
                                }else if(groupId == 2){
                                    // Group 2 is the Group with numbers type assigned by authenticating the cached CCR
                                    String callerCcrString = AuthenticatedCallerRequestCache.getCcrString(message_sender);
                                    // No cached CCR for this caller counts as caution, not
                                    // warning.
                                    if(callerCcrString == null){
                                        message_type = 2;  // caution because no CCR is found
                                    }else{
                                        boolean passAuthentication = false;
                                        try{
                                            // parse and authenticate CCR
                                            AuthenticatedCallerRequest ccr = AuthenticatedCallerRequest.parseBase64(callerCcrString);
                                            // Any exception while parsing or validating counts as
                                            // failed authentication, so the call is shown as a
                                            // warning.
                                            passAuthentication = AuthenticatedCallerRequest.isValid(context, ccr, message_sender);
                                        }catch (Exception e){
                                            passAuthentication = false; // failed to validate CCR
                                        }
                                        if(passAuthentication){
                                            message_type = 1;  // Secure
                                        }else{
                                            message_type = 3;  // warning because of invalid CCR
                                        }
                                    }

                                }

                                // Update message body and number of calls for the message type
                                if(message_type == 3) {
                                    // warning message
                                    message_body = context.getString(R.string.call_warning);
                                    // Each type keeps its own counter; the IDLE report sends all
                                    // of them together with the total call count.
                                    int warning_call_count = sharedPreferences.getInt(SharePrefsKeys.KEY_INT_WARNING_CALL_COUNT, 0);
                                    SharedPreferences.Editor editor1 = sharedPreferences.edit();
                                    warning_call_count += 1;
                                    editor1.putInt(SharePrefsKeys.KEY_INT_WARNING_CALL_COUNT, warning_call_count).apply();
                                }else if(message_type == 2){
                                    // caution message
                                    message_body = context.getString(R.string.call_caution);
                                    int caution_call_count = sharedPreferences.getInt(SharePrefsKeys.KEY_INT_CAUTION_CALL_COUNT, 0);
                                    SharedPreferences.Editor editor1 = sharedPreferences.edit();
                                    caution_call_count += 1;
                                    editor1.putInt(SharePrefsKeys.KEY_INT_CAUTION_CALL_COUNT, caution_call_count).apply();
                                }else if(message_type == 1){
                                    // inform message
                                    message_body = context.getString(R.string.call_secure);
                                    int secure_call_count = sharedPreferences.getInt(SharePrefsKeys.KEY_INT_SECURE_CALL_COUNT, 0);
                                    SharedPreferences.Editor editor1 = sharedPreferences.edit();
                                    secure_call_count += 1;
                                    editor1.putInt(SharePrefsKeys.KEY_INT_SECURE_CALL_COUNT, secure_call_count).apply();
                                }

                                // create a new message and store it via the content provider
                                ContentValues cv = new ContentValues();
                                // The millisecond id becomes the row's _id, so two calls in the
                                // same millisecond would share one id.
                                cv.put("_id", message_id);
                                cv.put("msg_sender", message_sender);
                                cv.put("msg_type", message_type);
                                cv.put("msg_title", message_title);
                                cv.put("msg_body", message_body);
                                cv.put("msg_time", message_time);
                                cv.put("msg_uuid", message_uuid);
                                context.getContentResolver().insert(DashboardContentProvider.CONTENT_URI, cv);

                                // The overlay is closed at IDLE, and only for groups 1 and 2,
                                // which are the only groups that get one shown.
                                OverlayNotificationIntentService.startOverlayNotification(context, message_type, message_title, message_body, message_time);


                            }
                        }
                    }else if(state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)){
                        // For now, we track just the intent state and not the actual telephony action.

                        if (TestPhoneNumbers.WARNING_NUMBERS.contains(message_sender) ||
                                TestPhoneNumbers.CAUTION_NUMBERS.contains(message_sender) ||
                                TestPhoneNumbers.SECURE_NUMBERS.contains(message_sender) ||
                                TestPhoneNumbers.MESSAGE_NUMBERS.contains(message_sender)) {

                            // Records that the call was answered; IDLE then reports it as
                            // accepted.
                            mActualLastState = state;

                        }
                    }else if(state.equals(TelephonyManager.EXTRA_STATE_IDLE)){

                        if (TestPhoneNumbers.WARNING_NUMBERS.contains(message_sender) ||
                                TestPhoneNumbers.CAUTION_NUMBERS.contains(message_sender) ||
                                TestPhoneNumbers.SECURE_NUMBERS.contains(message_sender) ||
                                TestPhoneNumbers.MESSAGE_NUMBERS.contains(message_sender)) {

                            // Control participants never had an overlay started, so there is
                            // nothing to close.
                            if(groupId == 1 || groupId == 2) {
                                // stop message ui
                                OverlayNotificationIntentService.stopOverlayNotification(context);
                            }

                            // Gather data about the call action, and post to the server
                            // for now, call actions are of 3 types: no-action, denied and accepted.

                            int action = 0; // default as no-action.
                            // Example: RINGING then IDLE gives -1 (denied); RINGING, OFFHOOK, then
                            // IDLE gives 1 (accepted). The value stays 0 only while
                            // mActualLastState still holds its initial empty string.
                            if(mActualLastState.equals(TelephonyManager.EXTRA_STATE_RINGING)){
                                action = -1; // -1 means denied
                            }else if(mActualLastState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)){
                                action = 1; // 1 means accepted.
                            }

                            if(action != 0){
                                // call was denied or accepted (assuming an action on intent idle after an offhook)
                                int call_count = sharedPreferences.getInt(SharePrefsKeys.KEY_INT_INCOMING_CALL_COUNT, 0);
                                int warning_call_count = sharedPreferences.getInt(SharePrefsKeys.KEY_INT_WARNING_CALL_COUNT, 0);
                                int caution_call_count = sharedPreferences.getInt(SharePrefsKeys.KEY_INT_CAUTION_CALL_COUNT, 0);
                                int secure_call_count = sharedPreferences.getInt(SharePrefsKeys.KEY_INT_SECURE_CALL_COUNT, 0);
                                // Time from ring to idle in milliseconds: rang at 10,000 and idle
                                // at 25,000 gives 15,000.
                                long actionDuration = System.currentTimeMillis() - message_time; // in milliseconds
                                // Empty string when no verified phone has been saved.
                                final String message_to = sharedPreferences.getString(SharePrefsKeys.KEY_STR_VERIFIED_PHONE, "");
                                String participant_uuid = sharedPreferences.getString(SharePrefsKeys.KEY_STR_PARTICIPANT_UUID, "");

                                AsyncHttpClient client = new AsyncHttpClient();
                                JSONObject jsonParams = new JSONObject();
                                try{
                                    jsonParams.put(ServerJsonKeys.KEY_STR_MSG_UUID, message_uuid);
                                    jsonParams.put(ServerJsonKeys.KEY_STR_PARTICIPANT_UUID, participant_uuid);
                                    jsonParams.put(ServerJsonKeys.KEY_INT_GROUP_ID, groupId);
                                    jsonParams.put(ServerJsonKeys.KEY_STR_MSG_FROM, message_sender);
                                    jsonParams.put(ServerJsonKeys.KEY_INT_MSG_TYPE, message_type);
                                    jsonParams.put(ServerJsonKeys.KEY_STR_MSG_TITLE, message_title);
                                    jsonParams.put(ServerJsonKeys.KEY_STR_MSG_BODY, message_body);
                                    jsonParams.put(ServerJsonKeys.KEY_LNG_MSG_TIME, message_time);
                                    jsonParams.put(ServerJsonKeys.KEY_STR_MSG_TO, message_to);
                                    jsonParams.put(ServerJsonKeys.KEY_INT_INCOMING_CALL_ACTION, action);
                                    jsonParams.put(ServerJsonKeys.KEY_LNG_INCOMING_CALL_ACTION_DURATION, actionDuration);
                                    jsonParams.put(ServerJsonKeys.KEY_INT_INCOMING_CALL_COUNT, call_count);
                                    jsonParams.put(ServerJsonKeys.KEY_INT_WARNING_CALL_COUNT, warning_call_count);
                                    jsonParams.put(ServerJsonKeys.KEY_INT_CAUTION_CALL_COUNT, caution_call_count);
                                    jsonParams.put(ServerJsonKeys.KEY_INT_SECURE_CALL_COUNT, secure_call_count);

                                    // The StringEntity constructor and the JSON puts can throw
                                    // checked exceptions; the catch below logs them and no report
                                    // is sent.
                                    StringEntity entity = new StringEntity(jsonParams.toString());
                                    // The post runs asynchronously, and both callbacks only log,
                                    // so a failed report is not retried.
                                    client.post(context, BuildConfig.POST_INCOMING_CALL_ACTION_URL, entity, "application/json",
                                            new JsonHttpResponseHandler() {
                                                @Override
                                                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                                    Log.d(TAG, "incoming call action posted.");
                                                }
                                                @Override
                                                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                                    Log.e(TAG, "failed to post incoming call action.");
                                                }
                                            }
                                    );
                                }catch (Exception e){
                                    Log.e(TAG, e.getMessage());
                                }

                                if(groupId == 1 || groupId == 2){
                                    // The Bundle copies the current static values, so the activity
                                    // gets this call's data even after the statics are reused for
                                    // another call.
                                    final Intent resultIntent = new Intent(context, GetFeedbackActivity.class);

                                    final Bundle messageData = new Bundle();
                                    messageData.putString("msg_uuid", message_uuid);
                                    messageData.putString("msg_sender", message_sender);
                                    messageData.putInt("msg_type", message_type);
                                    messageData.putString("msg_title", message_title);
                                    messageData.putString("msg_body",message_body);
                                    messageData.putLong("msg_time", message_time);
                                    resultIntent.putExtras(messageData);

                                    // The request code is the call's notification id, so each
                                    // feedback notification keeps its own call's data.
                                    PendingIntent resultPendingIntent = PendingIntent.getActivity(context, (int)message_id, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                    // VISIBILITY_PRIVATE hides the notification's content on a
                                    // secure lock screen.
                                    NotificationCompat.Builder mBuilder =
                                            new NotificationCompat.Builder(context)
                                                    .setSmallIcon(R.drawable.ic_action_feedback)
                                                    .setContentTitle("Incoming call feedback")
                                                    .setContentText("Please provide a feedback for "+message_title)
                                                    .setContentIntent(resultPendingIntent)
                                                    .setVisibility(NotificationCompat.VISIBILITY_PRIVATE);

                                    // The same int as the request code above, so a later call with
                                    // a different id gets its own notification instead of
                                    // replacing this one.
                                    int mNotificationId = (int)message_id;

                                    NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                                    mNotifyMgr.notify(mNotificationId, mBuilder.build());
                                }


                            }

                            // The call is over: a later outgoing call's OFFHOOK and IDLE are not
                            // taken for this caller's.
                            message_sender = "";


                        }
                    }


                }
            }
        }


    }
}
