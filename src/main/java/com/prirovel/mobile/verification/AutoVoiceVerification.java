/*
 * Runs automatic voice verification, in which the code arrives inside the caller number of an
 * incoming call. callInitiate asks the server for a caller id and time window, then onInitiateEnd
 * registers the phone-state listener and starts the timeout thread. When a ringing call contains
 * the caller id, the listener pulls out the code, ends the call, wakes the timeout thread through
 * waitLock and starts finalization. If no matching call arrives before the wait ends, the timeout
 * thread stops listening, ends any call, reports the timeout or the unknown caller to the server,
 * and posts a FINALIZE stage error.
 */
package com.prirovel.mobile.verification;

import android.support.annotation.NonNull;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class AutoVoiceVerification extends Verification
{
    private static final String logTag =
            AutoVoiceVerification.class.getSimpleName();

    /**
     * Expected caller id prefix, filled from "caller_id" in callInitiate and cleared on reset.
     */
    private String callerId;

    private enum CallState {
        CALL_NOT_REQUESTED,
        CALL_REQUESTED,
        CALL_RECEIVED
    }

    private final Object waitLock =
            new Object();

    /**
     * Null until callInitiate runs, which is why cancel checks it before ending a call.
     */
    private CallEndActions callController;

    private CallState callState =
            CallState.CALL_NOT_REQUESTED;

    /**
     * Set when a ringing call does not contain the caller id, so the timeout path reports that
     * number to the unknown-caller endpoint instead of a plain timeout.
     */
    private boolean unknownCaller = false;

    private String unknownCallerNumber;

    /**
     * True once a code has been taken; the next call state other than RINGING then unregisters the
     * listener.
     */
    private boolean callEndPending = false;

    private final PhoneStateListener phoneStateListener =
            new PhoneStateListener() {
                @Override
                public final void onCallStateChanged(int state, String incomingNumber) {
                    try {
                        logger.logInfo(logTag,
                                String.format(Locale.US,
                                        "Incoming call with caller id \"%s\" and state \"%d\".",
                                        incomingNumber, state));

                        // Checked first, so after a match an OFFHOOK or IDLE state only stops
                        // listening and never reaches markCallEnded.
                        if (callEndPending && state != TelephonyManager.CALL_STATE_RINGING) {
                            callEndPending = false;

                            logger.logInfo(logTag, "$MSG43");
                            telephonyManager.listen(phoneStateListener,
                                    PhoneStateListener.LISTEN_NONE);

                        } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                            // OFFHOOK is handled here only while no code is pending.
                            callController.markCallEnded();
                        } else if (state == TelephonyManager.CALL_STATE_RINGING &&
                                callState == CallState.CALL_REQUESTED) {
                            // Call is known if the incoming phone number contains the expected caller id
                            if (incomingNumber != null && incomingNumber.contains(callerId)) {
                                // The contains test above uses the raw number, but the code is
                                // extracted from this normalized form.
                                String incomingNumberDigitsOnly = normalizePhoneNumber(incomingNumber);
                                logger.logInfo(logTag, "$MSG44 " + incomingNumber);
                                logger.logInfo(logTag, "$MSG45 " + incomingNumberDigitsOnly);
                                logger.logInfo(logTag, "$MSG46 " + callerId);

                                // Example: callerId "4420" and number "144201234598" give the
                                // pattern \A(.*)(4420)([0-9a-z]{5})(.*)\z and the code "12345". If
                                // fewer than five characters follow the id, the result is null.
                                String code = extractCode(incomingNumberDigitsOnly, callerId);
                                if (code == null) {
                                    logger.logInfo(logTag,
                                            String.format("$MSG47 (%s, %s)",
                                                    callerId,
                                                    incomingNumberDigitsOnly));
                                } else {
                                    verificationCode = code;
                                    // Set before alertAndEnd, so the state changes caused by
                                    // ending the call go to the first branch.
                                    callEndPending = true;

                                    // Save timer value.
                                    signalWaitTimeMs = signalTimer.elapsedMillis();

                                    logger.logInfo(logTag, "$MSG49 " + verificationCode);

                                    callController.alertAndEnd();

                                    // Move to next step.
                                    callState = CallState.CALL_RECEIVED;
                                    // callState is already CALL_RECEIVED when the timeout thread
                                    // wakes, so it skips the timeout report. Later rings no longer
                                    // match CALL_REQUESTED, so finalizeThread is started at most
                                    // once from here.
                                    synchronized (waitLock) {
                                        waitLock.notify();
                                    }

                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            finalizeThread.start();
                                        }
                                    }).start();
                                }

                            }
                            else {
                                // No code can be taken from this call. The number and elapsed time
                                // are kept for the report sent when the wait ends.
                                unknownCaller = true;
                                unknownCallerNumber = incomingNumber;

                                // Save timer value.
                                signalWaitTimeMs = signalTimer.elapsedMillis();
                            }
                        }
                    } catch (Exception error) {
                        logger.logWarning(logTag, "Error during onCallStateChanged", error);
                    }
                }
            };

    /**
     * Started once in onInitiateEnd. A Thread cannot be started twice, so each instance runs this
     * wait only once.
     */
    private final Thread timeoutThread =
        new Thread(
                new Runnable() {
                    @Override
                    public final void run() {
                        try {
                            synchronized (waitLock) {
                                // Returns on notify from the listener or cancel, or after
                                // verificationTimeoutMs, which comes from initiate_ttl_ms. A value
                                // of 0 waits until notified.
                                waitLock.wait(verificationTimeoutMs);
                            }
                            logger.logInfo(logTag, "$MSG54 " + callState.toString());
                        } catch (Exception error) {
                            logger.logWarning(logTag, "", error);
                        }

                        // If we have waited for the requested number of seconds and have not
                        // received the phone call, then report an error.
                        if (callState != CallState.CALL_RECEIVED) {
                            try {
                                // Listening stops before endCall, so the state changes that
                                // endCall causes are not handled by the listener.
                                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);

                                // End any call that may still reach the device.
                                callController.endCall();

                                TimeoutFinalizer finalizer =
                                        new TimeoutFinalizer(ContextHolder.getContext(), logger, customerId,
                                                getFinalizeUrl());
                                // For an unknown caller, the request goes to the unknown-voice
                                // finalize endpoint with the caller's number as an extra
                                // parameter.
                                if (unknownCaller) {
                                    JSONObject response = finalizer.postRequest("POST",
                                            finalizer.baseUrl + "/v1/mobile/verification/finalize/voice/unknown",
                                            jsonWebToken.issuer,
                                            initiateResponse.name,
                                            null,
                                            getFinalizeOptionalParams(unknownCallerNumber));
                                    // A missing "ok" field throws JSONException, which the catch
                                    // below logs.
                                    new TimeoutFinalizer.TimeoutResult(response.getBoolean("ok"));
                                } else {
                                    finalizer.finalizeTimeout(jsonWebToken.issuer,
                                            initiateResponse.name,
                                            getFinalizeOptionalParams());
                                }
                            } catch (Exception error) {
                                logger.logWarning(logTag, "", error);
                            }
                            finally {
                                logger.logInfo(logTag, "$MSG55");
                                // Set a timeout error regardless of what
                                // happens during the timeout finalize call.
                                VerificationError timeoutError =
                                        VerificationError.of(VerificationError.ErrorType.StageTimeout,
                                                "Did not receive call within time window");
                                // Posted from finally, so the FINALIZE timeout error is reported
                                // even if finalize threw; state is reset afterwards.
                                postStageError(VerificationStage.FINALIZE, timeoutError);
                                // Runs after the error is posted, putting callState back to
                                // CALL_NOT_REQUESTED through onResetStateVariables.
                                resetState();
                            }
                        }
                    }
                });

    public AutoVoiceVerification(@NonNull String jwtUrl,
                                 @NonNull VerificationListener listener,
                                 @NonNull String phoneNumber) {
        super(listener, null, jwtUrl, phoneNumber);
    }

    public AutoVoiceVerification(@NonNull JsonWebToken jwt,
                                 @NonNull VerificationListener listener,
                                 @NonNull String phoneNumber) {
        super(listener, jwt, null, phoneNumber);
    }

    /**
     * Unlike the SMS version, there is no colon and no DOTALL, and exactly five lowercase letters
     * or digits must follow the prefix. The prefix is read as regex syntax, and the greedy first
     * group picks the last match. Returns null on no match or on a pattern error.
     */
    final String extractCode(String incomingPhoneNumber, String prefix) {
        String result = null;
        if (incomingPhoneNumber != null) {
            String regexString = String.format(Locale.US,
                    "\\A(.*)(%s)([0-9a-z]{%s})(.*)\\z", prefix, "5");
            try {
                Pattern regex = Pattern.compile(regexString);
                Matcher matcher = regex.matcher(incomingPhoneNumber);
                if (matcher.find()) {
                    result = matcher.group(3);
                }
            }
            catch (Exception error) {
                logger.logWarning(logTag, "", error);
            }
        }
        return result;
    }

    /**
     * After this reset, ringing calls are ignored until callInitiate sets CALL_REQUESTED again.
     */
    @Override
    protected void onResetStateVariables() {
        callerId = null;
        callState = CallState.CALL_NOT_REQUESTED;
        unknownCaller = false;
        callEndPending = false;
    }

    @Override
    @NonNull
    protected VerificationRequest.ParamDescriptor callInitiate(
            JsonWebToken jsonWebToken, String phoneNumber, String sessionId) throws ApiException, ApiErrorException, JSONException {
        final String autoVoiceUrl = "/v1/mobile/verification/initiate/voice/auto";

        // Since we have all the information needed, place the initiate request.
        VerificationRequest vcr = new VerificationRequest(getContext(), logger,
                customerId, getInitiateUrl());

        HashMap<String, String> optionalParams = deviceRecord.toParameterMap();
        optionalParams.put("session_id", sessionId);
        optionalParams.put("snet_jws", safetyNetJws);
        optionalParams.put("snet_time_ms", String.valueOf(safetyNetTimeInMs));

        JSONObject jo = vcr.requestVerification("POST",
                vcr.baseUrl + autoVoiceUrl, jsonWebToken, phoneNumber, optionalParams);
        VerificationRequest.PairParam initiateResponse =
                new VerificationRequest.PairParam(
                        jo.getString("initiate_id"),
                        jo.getInt("initiate_ttl_ms"),
                        jo.getString("caller_id"),
                        jo.getString("auto_verification_method"));

        // signalWaitTimeMs is later measured from this point, right after the initiate response
        // arrives.
        signalTimer.startNanos = System.nanoTime();
        callState = CallState.CALL_REQUESTED;

        // Set here, before onInitiateEnd registers the listener, so callerId and callController
        // already exist when the first call-state event arrives.
        this.callerId = initiateResponse.first;
        this.verificationTimeoutMs = initiateResponse.ttlMs;
        this.callController = new TelephonyCallEnder(getContext(), logger);

        return initiateResponse;
    }

    @Override
    protected void onInitiateEnd(VerificationRequest.ParamDescriptor initiateResponse) {
        // Registers the listener before starting the timeout wait.
        telephonyManager.listen(phoneStateListener,
                PhoneStateListener.LISTEN_CALL_STATE);
        timeoutThread.start();
    }

    @Override
    protected boolean hasRequiredPermissions() {
        return PermissionUtil.hasAutoVoicePermissions(getContext());
    }

    @Override
    public void cancel() {
        logger.logInfo(logTag, "$MSG7");
        // Full cancellation happens only before a call is requested. Afterwards only
        // verificationHandler is disabled, while running and the listener stay active.
        if (callState == CallState.CALL_NOT_REQUESTED) {
            running = false;
            resetState();

            if (callController != null) {
                callController.endCall();
            }
            synchronized (waitLock) {
                waitLock.notify();
            }
        } else {
            logger.logInfo(logTag, "cancellation requested, but a phone " +
                    "call has already been requested");
            verificationHandler.enabled = false;
        }
    }

    /**
     * Adds unknown_caller_id to the base finalize parameters for the unknown-caller request.
     */
    protected HashMap<String, String> getFinalizeOptionalParams(String unknownCallerId) {
        HashMap<String, String> params = super.getFinalizeOptionalParams();

        params.put("unknown_caller_id", unknownCallerId);

        return params;
    }
}
