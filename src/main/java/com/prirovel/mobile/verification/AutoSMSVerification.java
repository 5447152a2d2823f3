package com.prirovel.mobile.verification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Telephony;
import android.support.annotation.NonNull;
import android.telephony.SmsMessage;

import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class AutoSMSVerification extends Verification
{
    private static final String logTag =
            AutoSMSVerification.class.getSimpleName();

    /**
     * Before KITKAT there is no public constant for this action, so the literal is used; both name
     * the same broadcast.
     */
    private static final String smsReceivedAction =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT
                    ? "android.provider.Telephony.SMS_RECEIVED"
                    : Telephony.Sms.Intents.SMS_RECEIVED_ACTION;

    public AutoSMSVerification(@NonNull String jwtUrl,
                               @NonNull VerificationListener listener,
                               @NonNull String phoneNumber) {
        super(listener, null, jwtUrl, phoneNumber);
    }

    public AutoSMSVerification(@NonNull JsonWebToken jwt,
                               @NonNull VerificationListener listener,
                               @NonNull String phoneNumber) {
        super(listener, jwt, null, phoneNumber);
    }

    /**
     * Set from the initiate response in onInitiateEnd and used as the text that must precede the
     * code in the SMS; cleared on reset.
     */
    private String challengeKey;

    // This lock helps synchronize the request by ensuring the verification timeout
    // interval is not exceeded.
    private final Object waitLock =
            new Object();

    private final SmsReceiver smsReceiver =
            new SmsReceiver();

    /**
     * Moves from NOT_REQUESTED to REQUESTED in callInitiate, then to RECEIVED in SmsReceiver; only
     * REQUESTED lets the receiver accept an SMS.
     */
    private enum SmsState {
        SMS_NOT_REQUESTED,
        SMS_REQUESTED,
        SMS_RECEIVED
    }

    private SmsState smsState =
            SmsState.SMS_NOT_REQUESTED;

    /**
     * Handler on the looper of the thread that builds this object; message 55 registers the SMS
     * receiver there, and any other message or a stopped verification returns false.
     */
    private final Handler listenHandler =
            new Handler(new Handler.Callback() {
                @Override
                public final boolean handleMessage(Message msg) {
                    try {
                        if (running) {
                            switch (msg.what) {
                                // Request to register the SMS listener.
                                case 55:
                                    if (running) {
                                        try {
                                            IntentFilter filter = new IntentFilter(smsReceivedAction);
                                            // Priority 1000 puts this receiver ahead of ordinary
                                            // ones, so it sees the ordered SMS broadcast and can
                                            // abort it before they do.
                                            filter.setPriority(1000);
                                            getContext().registerReceiver(smsReceiver, filter);
                                            logger.logInfo(logTag, "$MSG27 ");
                                        } catch (Exception error) {
                                            logger.logWarning(logTag, "Error adding SMS listener", error);
                                        }
                                    }
                                    return true;
                            }
                        }
                    } catch (Exception error) {
                        logger.logWarning(logTag, "", error);
                    }
                    return false;
                }
            });

    /**
     * Started once from onInitiateEnd; a Thread cannot be started twice, so a second initiate on
     * the same instance throws.
     */
    private final Thread timeoutThread =
        new Thread(
            new Runnable() {
                @Override
                public final void run() {
                    try {
                        // Wait until the SMS is received, the verification is cancelled,
                        // or the verification timeout elapses.
                        synchronized (waitLock) {
                            // Wakes on notify from the receiver or from cancel, or after the TTL
                            // from the initiate response; a TTL of 0 means waiting with no limit.
                            waitLock.wait(verificationTimeoutMs);
                        }

                        logger.logInfo(logTag, "$MSG29 " +
                                smsState.toString());
                    } catch (Exception error) {
                        logger.logWarning(logTag, "", error);
                    }

                    // Our Listener is no longer needed.
                    try {
                        // Runs on every path, whether the SMS arrived, the verification was
                        // cancelled or the wait timed out.
                        getContext().unregisterReceiver(smsReceiver);
                    } catch (IllegalArgumentException illegalArgument) {
                        // Throws if not registered.
                    } catch (Exception error) {
                        logger.logWarning(logTag, "Error removing SMS listener", error);
                    }

                    // If we have waited for the requested number of seconds and have not
                    // received the SMS, then report an error.
                    if ((smsState != SmsState.SMS_RECEIVED) && running) {
                        // Reached only when no SMS arrived and the verification is still running;
                        // after cancel, running is false and no timeout is reported.
                        try {
                            new TimeoutFinalizer(ContextHolder.getContext(), logger, customerId, getFinalizeUrl())
                                    .finalizeTimeout(jsonWebToken.issuer, initiateResponse.name, getFinalizeOptionalParams());
                            // Timeout VerificationResult is disregarded here.
                        } catch (Exception timeoutError) {
                            logger.logWarning(logTag, "", timeoutError);
                        } finally {
                            // Set a timeout error regardless of what
                            // happens during the timeout finalize call.
                            VerificationError timeoutError =
                                    VerificationError.of(VerificationError.ErrorType.StageTimeout,
                                            "Did not receive SMS within time window");
                            // Posted from finally, so the FINALIZE timeout error reaches the
                            // listener even if the finalize call threw.
                            postStageError(VerificationStage.FINALIZE, timeoutError);
                        }
                        // Report errors after timeout.
                        submitErrorLogsAsyncTask.execute();
                    }
                }
            });

    private final class SmsReceiver extends BroadcastReceiver
    {
        @Override
        public final void onReceive(Context context, Intent intent) {
            try {
                logger.logInfo(logTag, "$MSG23 " + intent.getAction());
                // SMS that arrive before the request or after a code has been taken are ignored.
                if (smsState == SmsState.SMS_REQUESTED && (intent.getAction().equals(smsReceivedAction))) {
                    Bundle senderBundle = intent.getExtras();
                    String sms = extractSmsBody(senderBundle);
                    // Returns the code after "challengeKey:" in the body; a null body or no match
                    // gives null, and the timeout thread keeps waiting.
                    String codeStr = extractCode(sms, challengeKey);
                    // If they could not find the code provide a useful error.
                    if (codeStr == null) {
                        logger.logInfo(logTag, "Challenge code not found.");
                    } else {
                        verificationCode = codeStr;
                        logger.logInfo(logTag, "$MSG25 " + verificationCode);

                        // Save timer value.
                        signalWaitTimeMs = signalTimer.elapsedMillis();

                        // Abort broadcast so we don't disturb the user.
                        abortBroadcast();

                        // Move to the next step.
                        smsState = SmsState.SMS_RECEIVED;
                        // State is set before notify, so the woken timeout thread sees
                        // SMS_RECEIVED and skips the timeout report.
                        synchronized (waitLock) {
                            waitLock.notify();
                        }

                        // finalizeThread can start only once, which the RECEIVED state guarantees
                        // by blocking further SMS.
                        finalizeThread.start();
                    }
                }
            } catch (Exception error) {
                logger.logWarning(logTag, "", error);
            }
        }
    }

    /**
     * Returns the display body of a single-PDU message, or null for a missing bundle, a missing or
     * multi-part PDU array, or a parse error.
     */
    final String extractSmsBody(Bundle bundle) {
        String sms = null;
        try {
            if (bundle == null) {
                logger.logInfo(logTag, "SMS Bundle is null.");
                return sms;
            }

            Object[] pdus = (Object[]) bundle.get("pdus");

            if (pdus == null || pdus.length != 1) {
                logger.logInfo(logTag, "$MSG26 ");
                return sms;
            }

            SmsMessage message;

            String senderId;

            // From M the "format" extra selects the 3GPP or 3GPP2 decoder; earlier releases only
            // offer the one-argument call.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                message = SmsMessage.createFromPdu((byte[]) pdus[0]);
            } else {
                String format = bundle.getString("format");
                message = SmsMessage.createFromPdu((byte[]) pdus[0], format);
            }

            senderId = message.getOriginatingAddress();
            sms = message.getDisplayMessageBody();

            logger.logInfo(logTag,
                    String.format("$MSG24 (%s, %s)",
                            senderId, sms));
        } catch (Exception error) {
            logger.logWarning(logTag, "Error parsing SMS body.", error);
            return null;
        }
        return sms;
    }

    /**
     * Extracts and answers the code following the specified prefix and a colon, or null if
     * the text does not have a code that follows the prefix.
     * @param text      Text to search for a code following the prefix.
     * @param prefix    String to search for within text.
     * @return Returns the capturing group following the prefix in the text String.
     */
    final String extractCode(String text, String prefix) {
        // The prefix is used as regex syntax, not as a literal. \A and \z cover the whole text and
        // "." also matches a newline, so a multi-line body matches too. The greedy first group
        // makes the last "prefix:" occurrence win: "K:12ab K:99" with prefix "K" gives "99". Only
        // lowercase letters and digits are taken.
        String result = null;
        if (text != null) {
            try {
                String regexString = String.format(Locale.US,
                        "\\A(.*)(%s)(:)([0-9a-z]+)(.*)\\z", prefix);
                Pattern regex = Pattern.compile(regexString, Pattern.DOTALL);
                Matcher matcher = regex.matcher(text);
                if (matcher.find()) {
                    // For now we only need the first code found.
                    result = matcher.group(4);
                }
            } catch (Exception error) {
                logger.logWarning(logTag, "Error parsing challenge code.", error);
            }
        }
        return result;
    }

    @Override
    protected void onResetStateVariables() {
        // Cleared so an SMS carrying an earlier key is not accepted after a reset.
        challengeKey = null;
        smsState = SmsState.SMS_NOT_REQUESTED;
    }

    @Override
    @NonNull
    protected VerificationRequest.ParamDescriptor callInitiate(
            JsonWebToken jsonWebToken, String phoneNumber, String sessionId) throws ApiException, ApiErrorException, JSONException {
        final String autoSmsUrl = "/v1/mobile/verification/initiate/sms/auto";

        // Since we have all the information needed, place the initiate request.
        VerificationRequest vcr = new VerificationRequest(getContext(), logger, customerId,
                getInitiateUrl());

        HashMap<String, String> optionalParams = deviceRecord.toParameterMap();
        optionalParams.put("session_id", sessionId);
        optionalParams.put("snet_jws", safetyNetJws);
        optionalParams.put("snet_time_ms", String.valueOf(safetyNetTimeInMs));

        JSONObject jsonResponse = vcr.requestVerification("POST",
                vcr.baseUrl + autoSmsUrl, jsonWebToken, phoneNumber, optionalParams);
        VerificationRequest.StringParam initiateResponse =
                new VerificationRequest.StringParam(
                        jsonResponse.getString("initiate_id"),
                        jsonResponse.getInt("initiate_ttl_ms"),
                        jsonResponse.getString("sms_id"));
        // Start measuring how long the SMS takes to arrive.
        signalTimer.startNanos = System.nanoTime();

        // Set only after the request and JSON parsing succeed; if either throws, the state stays
        // NOT_REQUESTED.
        smsState = SmsState.SMS_REQUESTED;
        return initiateResponse;
    }

    @Override
    protected void onInitiateEnd(VerificationRequest.ParamDescriptor initiateResponse) {
        VerificationRequest.StringParam stringParam =
                (VerificationRequest.StringParam) initiateResponse;

        this.challengeKey = stringParam.value;
        // This TTL bounds the timeout thread's wait.
        this.verificationTimeoutMs = stringParam.ttlMs;

        logger.logInfo(logTag, "$MSG28 " + challengeKey);

        // Get Message from Handler object.
        listenHandler.obtainMessage(55).sendToTarget();

        // Receiver registration is queued on the handler while the timeout starts at once, so the
        // wait counts from here.
        timeoutThread.start();
    }

    @Override
    protected boolean hasRequiredPermissions() {
        return PermissionUtil.hasAutoSmsPermissions(getContext());
    }

    /**
     * Stops listening for a verification code and wakes the waiting timeout thread.
     */
    @Override
    public void cancel() {
        logger.logInfo(logTag, "$MSG7 ");
        // Cleared before notify, so the woken timeout thread only unregisters the receiver and
        // reports no timeout.
        running = false;
        resetState();

        // If this lock is waiting then its locking thread will wake to
        // see that running is now false.
        synchronized (waitLock) {
            waitLock.notify();
        }
    }
}
