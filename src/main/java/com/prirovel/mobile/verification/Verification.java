/*
 * Runs one phone verification on background threads. startAsync checks the platform and
 * permissions, fetches a token when none was given, optionally waits for an attestation callback,
 * then has the subclass send the initiate request and passes its response to onInitiateEnd.
 * finalizeThread later posts the verification code to the finalize endpoint. Each step reports
 * stage start, completion or error through postMessage to verificationHandler, and while running
 * is false postMessage drops all but SETUP reports. jsonWebToken, initiateResponse, deviceRecord
 * and the timing fields are shared between these threads and cleared by resetState.
 */
package com.prirovel.mobile.verification;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Verification extends ContextHolder {
    public enum RestEndpoint {
        Global,
        China
    }

    protected static final String MV_SDK_VERSION = "2.1.0";
    private static final String logTag = Verification.class.getSimpleName();

    /**
     * Time the attestation took, taken from the callback and sent nowhere in this class;
     * resetState sets it to 0.
     */
    protected long safetyNetTimeInMs;
    protected long signalWaitTimeMs;
    protected String verificationCode;
    protected String sessionId = null;
    protected JsonWebToken jsonWebToken = null;
    protected String jwtUrl = null;
    protected String phoneNumber = null;
    protected String customerId = null;

    protected boolean isSafetyNetEnabled = false;

    /**
     * Set true by startAsync and false by resetState and the finalize thread. Every post
     * goes through isActive, so once this is false nothing more reaches the listener.
     */
    protected Boolean running = false;

    protected DeviceInfo deviceRecord;
    protected SharedPrefs sharedPreferences;
    protected Stopwatch signalTimer;
    protected Stopwatch verificationTimer;
    /**
     * Attestation result from the callback; null when attestation failed or was never requested.
     */
    protected String safetyNetJws = null;
    /**
     * 30000 ms, that is 30 seconds.
     */
    protected long verificationTimeoutMs = 30000;
    VerificationHandler verificationHandler;
    /**
     * Set by runInitiate. finalizeThread reads its name as the initiate id.
     */
    protected VerificationRequest.ParamDescriptor initiateResponse;
    VerificationLogger logger;
    /**
     * Default server root. setRestEndpoint replaces it, and a non-empty stored URL preference
     * overrides it in getInitiateUrl and getFinalizeUrl.
     */
    protected String baseUrl = "https://rest-mobile.example";
    TelephonyManager telephonyManager;
    protected ReportTask submitErrorLogsAsyncTask;
    /**
     * Both outcomes continue the run. A failed attestation only leaves safetyNetJws null, and the
     * server receives the initiate request either way.
     */
    private SafetyNet.Callback safetyNetCallback = new SafetyNet.Callback() {
        @Override
        public void onError(@Nullable String errorResult, long durationInMs) {
            logger.logDebug(logTag, String.format(Locale.US, "safetyNetCallback.onError() - error: %s, duration: %d", errorResult, durationInMs));
            safetyNetJws = null;
            safetyNetTimeInMs = durationInMs;
            try {
                // Initiate does network I/O, so it runs on a thread of its own rather than on the
                // callback's thread. It leaves running as it is, so a run cancelled while the
                // attestation was pending stays cancelled.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        runInitiate();
                    }
                }).start();
            } catch (Exception e) {
                logger.logWarning(logTag, "", e);
                // Only reached if the thread cannot be started; the run is then reported as failed
                // at INITIATE.
                postStageError(VerificationStage.INITIATE, VerificationError.of(VerificationError.ErrorType.Unknown));
            }
        }

        @Override
        public void onSuccess(String jwsResult, long durationInMs) {
            logger.logInfo(logTag, String.format(Locale.US, "safetyNetCallback.onSuccess() - duration: %d", durationInMs));
            safetyNetJws = jwsResult;
            safetyNetTimeInMs = durationInMs;
            try {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        runInitiate();
                    }
                }).start();
            } catch (Exception e) {
                logger.logWarning(logTag, "", e);
                postStageError(VerificationStage.INITIATE, VerificationError.of(VerificationError.ErrorType.Unknown));
            }
        }
    };
    /**
     * A single Thread object per instance. When it runs, it sends the finalize request and turns
     * the reply into either a completed FINALIZE stage or a FINALIZE error.
     */
    final Thread finalizeThread = new Thread(new Runnable() {
        @Override
        public void run() {
            try {
                VerificationError verificationError = null;
                try {
                    TimeoutFinalizer finalizer = new TimeoutFinalizer(getContext(), logger,
                            customerId, getFinalizeUrl());
                    // Sends the customer id (the token issuer), the initiate id and
                    // verificationCode, plus the device and timing map from
                    // getFinalizeOptionalParams.
                    JSONObject response = finalizer.postRequest("POST",
                            finalizer.baseUrl + "/v1/mobile/verification/finalize",
                            jsonWebToken.issuer, initiateResponse.name, verificationCode, getFinalizeOptionalParams());
                    // Reading "ok" makes a response without that field fail as MVServerBadResponse
                    // through the JSONException catch.
                    // A response whose "ok" is false did not accept the code.
                    if (!response.getBoolean("ok")) {
                        verificationError = VerificationError.of(VerificationError.ErrorType.InvalidVerificationCode);
                    }
                } catch (ApiErrorException e) {
                    logger.logError(logTag, "$MSG17 ", e);
                    // Keeps the server's numeric code and HTTP status. VerificationError maps
                    // codes it does not know to Unknown.
                    verificationError = VerificationError.of(e.errorCode, e.httpStatusCode);
                } catch (JSONException e) {
                    logger.logError(logTag, "$MSG17 ", e);
                    verificationError = VerificationError.of(VerificationError.ErrorType.MVServerBadResponse, e);
                } catch (ApiException e) {
                    logger.logError(logTag, "$MSG17 ", e);
                    verificationError = VerificationError.of(VerificationError.ErrorType.MVServerConnectionFailed);
                }
                // A cancel during the request throws here. The outer catch then logs it, and its
                // error post is dropped because the run is no longer active.
                ensureActive();
                if (verificationError != null) {
                    // The error is posted before running is cleared, since postMessage drops
                    // anything sent after the run stops. This branch returns before the log upload
                    // at the end.
                    postStageError(VerificationStage.FINALIZE, verificationError);
                    running = false;
                    return;
                } else {
                    postStageCompleted(VerificationStage.FINALIZE);
                    postMessage(43, 0, null);
                    // The two posts above must come first, because resetState clears running and
                    // would make postMessage drop them.
                    resetState();
                    running = false;
                }
            } catch (Exception e) {
                logger.logWarning(logTag, "", e);
                postStageError(VerificationStage.FINALIZE, VerificationError.of(VerificationError.ErrorType.Unknown));
            }
            // Runs after success and after any exception caught above, but not after the error
            // branch's return.
            submitErrorLogsAsyncTask.execute();
        }
    });

    Verification(@NonNull VerificationListener listener, @Nullable JsonWebToken jsonWebToken, @Nullable String jwtUrl,
            @NonNull String phoneNumber) {
        // A run needs a token, or a URL to fetch one from.
        if (jwtUrl == null && jsonWebToken == null) {
            throw new IllegalArgumentException("jwtUrl and jsonWebToken cannot both be null.");
        }
        // Built while sessionId is still null. setSessionId later writes the id to the log only.
        LogDelegate logSession = new LogDelegate(sessionId);
        LogStore logStore = LogDatabase.getInstance(getContext());
        SessionLogger logWriter = new SessionLogger(logStore);
        logger = new CompositeLogger(logSession, logWriter);
        logger.logVerbose("session_id", sessionId);
        telephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        ErrorReporter logUploader = new ErrorReporter(getContext(), logger, "https://rest-mobile.example");
        // Uploads stored logs when finalizeThread finishes.
        submitErrorLogsAsyncTask = new ReportTask(logSession, logStore, logUploader);
        this.jsonWebToken = jsonWebToken;
        this.jwtUrl = jwtUrl;
        this.phoneNumber = phoneNumber;
        deviceRecord = new DeviceInfo(getContext(), logger);
        sharedPreferences = new SharedPrefs(getContext());
        verificationHandler = new VerificationHandler(getContext(), logger, listener);
        signalTimer = new Stopwatch();
        verificationTimer = new Stopwatch();
    }

    /**
     * Strips one leading '+', then any leading zeros, then every space. For example "+0012 34"
     * gives start index 3 and returns "1234". An empty string, or a number made only of zeros,
     * runs charAt past the end, so the catch returns the input unchanged.
     */
    static String normalizePhoneNumber(String phoneNumber) {
        try {
            int startIdx = 0;

            if (phoneNumber.charAt(0) == '+') {
                startIdx = 1;
            }

            while (phoneNumber.charAt(startIdx) == '0') {
                ++startIdx;
            }

            StringBuilder normalizedPhoneNumber = new StringBuilder();

            for (int i = startIdx; i < phoneNumber.length(); i++) {
                char digit = phoneNumber.charAt(i);

                if (digit != ' ') {
                    normalizedPhoneNumber.append(digit);
                }
            }

            return normalizedPhoneNumber.toString();
        } catch (Exception e) {
            /*
             * Ignore errors and fall back to the phone number as given.
             */
        }
        return phoneNumber;
    }

    /**
     * Nothing is sent unless the run is active, so posts after cancel or resetState are lost; SETUP
     * errors come before the run starts and are always sent. arg2 is always -1.
     */
    final void postMessage(int type, int stage, VerificationError error) {
        if ((isActive() || stage == VerificationStage.SETUP) && verificationHandler != null) {
            // Puts the type, the stage and the error into one message for the handler.
            verificationHandler.obtainMessage(type, stage, -1, error).sendToTarget();
        }
    }

    private void postStage(int stage) {
        postMessage(46, stage, null);
    }

    final void postStageCompleted(int stage) {
        postMessage(44, stage, null);
    }

    final void postStageError(int stage, VerificationError error) {
        postMessage(45, stage, error);
    }

    /**
     * Returns at once. The work runs on a new thread, and results arrive only as handler messages.
     * Check failures are posted as SETUP errors instead of being thrown; only a run already in
     * progress throws.
     */
    public void startAsync() throws IllegalStateException {
        if (isActive()) {
            throw new IllegalStateException("Verification is already running.  Call " +
                "cancel() to stop the current run");
        }

        try {
            // Start timing the whole verification run
            verificationTimer.startNanos = System.nanoTime();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // SETUP errors are delivered even though running is still false.
                postStageError(VerificationStage.SETUP, VerificationError.of(VerificationError.ErrorType.UnsupportedAndroidVersion));
            } else if (!hasRequiredPermissions()) {
                postStageError(VerificationStage.SETUP, VerificationError.of(VerificationError.ErrorType.MissingRequiredPermission));
            } else if (jsonWebToken == null && (jwtUrl == null || jwtUrl.isEmpty())) {
                // Caught by the outer catch below, so the caller gets a SETUP Unknown error rather
                // than this exception. The constructor already rejects both being null; this also
                // catches an empty URL.
                throw new IllegalArgumentException("jwtUrl and jsonWebToken " +
                        "are both null or empty.");
            } else {
                verificationHandler.enabled = true;
                // Rebuilt for each run because resetState clears it and getFinalizeOptionalParams
                // needs it.
                deviceRecord = new DeviceInfo(getContext(), logger);
                for (Map.Entry<String, String> entry : deviceRecord.toSummaryMap().entrySet()) {
                    logger.logVerbose(entry.getKey(), entry.getValue());
                }
                // running is set before the worker thread starts, so a second startAsync throws at
                // once and a cancel before the thread begins stops it at ensureActive.
                running = true;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Throws if cancel ran between start and now. The generic catch logs
                            // it, and its error post is dropped.
                            ensureActive();
                            logger.logInfo(logTag, "#RUN_START");
                            logger.logInfo(logTag, deviceRecord.toParameterMap().toString());
                            if (jsonWebToken == null) {
                                postStage(VerificationStage.REQUEST_TOKEN);
                                // Fetched only when no token is held. resetState clears a fetched
                                // token, so each run with jwtUrl fetches again.
                                jsonWebToken = requestJsonWebToken();
                                postStageCompleted(VerificationStage.REQUEST_TOKEN);
                                ensureActive();
                            }
                            customerId = jsonWebToken.issuer;
                            logger.logVerbose("jwt", jsonWebToken.toString());
                            logger.logVerbose("customer_id", customerId);
                            postStage(VerificationStage.INITIATE);
                            if (isSafetyNetEnabled) {
                                try {
                                    SafetyNetChecker safetyNetChecker = new SafetyNetChecker(getContext(), logger, safetyNetCallback);
                                    // The attestation result arrives later on safetyNetCallback,
                                    // which starts runInitiate itself, so this thread ends here.
                                    safetyNetChecker.requestAttestation(UUID.randomUUID().toString());
                                } catch (Exception e) {
                                    logger.logWarning(logTag, "", e);
                                    // A failure to start attestation ends the run at INITIATE,
                                    // unlike a failed attestation, which still proceeds.
                                    throw new StageFailure(VerificationError.of(
                                        VerificationError.ErrorType.Unknown), VerificationStage.INITIATE);
                                }
                            } else {
                                // Without attestation, the initiate request runs on this worker
                                // thread.
                                runInitiate();
                            }
                        } catch (StageFailure e) {
                            postStageError(e.stage, e.error);
                        } catch (Exception e) {
                            logger.logWarning(logTag, "", e);
                            postStageError(VerificationStage.INITIATE, VerificationError.of(VerificationError.ErrorType.Unknown));
                        }
                    }
                }).start();
            }
        } catch (Exception e) {
            logger.logWarning(logTag, "Unknown error during startAsync()", e);
            postStageError(VerificationStage.SETUP, VerificationError.of(VerificationError.ErrorType.Unknown));
        }
    }

    public boolean isActive() {
        return running;
    }

    private void ensureActive() throws NotRunningException {
        if (!isActive()) {
            throw new NotRunningException();
        }
    }

    /**
     * Thrown by ensureActive to stop a thread's work after cancellation. Callers catch it as a
     * plain Exception.
     */
    private static final class NotRunningException
            extends Exception {
    }

    /**
     * Carries the error together with the stage it belongs to, so one catch can post it under the
     * right stage.
     */
    private static final class StageFailure
            extends Exception {
        private final VerificationError error;
        private final int stage;

        private StageFailure(VerificationError error, int stage) {
            this.error = error;
            this.stage = stage;
        }
    }

    public void setDebugLogging(boolean enabled) {
        // Passed straight to the composite logger.
        logger.setEnabled(enabled);
    }

    public void setSafetyNetEnabled(boolean isSafetyNetEnabled) {
        // Read when the worker thread starts, so a change affects the next run, or the current one
        // if made before that point.
        this.isSafetyNetEnabled = isSafetyNetEnabled;
    }

    public void setRestEndpoint(RestEndpoint endpoint) {
        // A null endpoint throws NullPointerException from the switch. Neither enum value reaches
        // the default branch.
        switch (endpoint) {
            case Global:
                this.baseUrl = "https://rest-mobile.example";
                break;
            case China:
                this.baseUrl = "https://rest-cn.example";
                break;
            default:
                throw new IllegalArgumentException("Unexpected endpoint: " + endpoint.toString());
        }
    }

    /**
     * Sets the session ID that will be used in the verification
     * API requests.
     *
     * @param sessionId The session ID
     */
    public void setSessionId(@NonNull String sessionId) {
        this.sessionId = sessionId;
        logger.logVerbose("session_id", sessionId);
    }

    /**
     * Clears running first, so nothing more reaches the listener while the fields are cleared.
     * Subclass state is cleared last, through onResetStateVariables.
     */
    final void resetState() {
        running = false;
        if (jwtUrl != null) {
            /*
             * A token fetched from jwtUrl is not kept, so the next
             * run fetches a new one. A token passed in directly is kept.
             */
            jsonWebToken = null;
        }
        deviceRecord = null;
        initiateResponse = null;
        safetyNetJws = null;
        safetyNetTimeInMs = 0;
        signalWaitTimeMs = 0;
        verificationCode = null;
        onResetStateVariables();
    }

    /**
     * Maps every failure to a REQUEST_TOKEN error. A connection failure gives
     * JWTServerConnectionFailed; a null token, bad JSON or an HTTP error gives
     * JWTServerBadResponse, the last with its status; anything else gives Unknown.
     */
    @NonNull
    private JsonWebToken requestJsonWebToken()
            throws StageFailure {
        try {
            TokenFetcher tokenFetcher = new TokenFetcher(getContext(), logger);
            JsonWebToken jwt = tokenFetcher.fetchToken(jwtUrl);
            if (jwt == null) {
                throw new StageFailure(VerificationError.of(
                        VerificationError.ErrorType.JWTServerBadResponse,
                        "Got bad JSON response from JWT server: " + jwtUrl), VerificationStage.REQUEST_TOKEN);
            }
            return jwt;
        } catch (ApiException e) {
            logger.logError(logTag, "$MSG9 " + jwtUrl, e);
            throw new StageFailure(VerificationError.of(
                    VerificationError.ErrorType.JWTServerConnectionFailed,
                    "Failed to connect to JWT server: " + jwtUrl), VerificationStage.REQUEST_TOKEN);
        } catch (JSONException e) {
            logger.logError(logTag, "$MSG10 " + jwtUrl, e);
            throw new StageFailure(VerificationError.of(
                    VerificationError.ErrorType.JWTServerBadResponse,
                    "Got bad JSON response from JWT server: " + jwtUrl), VerificationStage.REQUEST_TOKEN);
        } catch (ApiErrorException e) {
            logger.logError(logTag, "$MSG10 " + jwtUrl, e);
            throw new StageFailure(VerificationError.of(
                    VerificationError.ErrorType.JWTServerBadResponse, e.httpStatusCode,
                    "Got bad HTTP response from JWT server: " + jwtUrl), VerificationStage.REQUEST_TOKEN);
        } catch (Exception e) {
            logger.logWarning(logTag, "", e);
            throw new StageFailure(VerificationError.of(
                    VerificationError.ErrorType.Unknown), VerificationStage.REQUEST_TOKEN);
        }
    }

    /**
     * Maps the subclass's request failures to INITIATE errors. A connection failure gives
     * MVServerConnectionFailed, a server error keeps the server's code and status, a parse failure
     * gives MVServerBadResponse, and anything else gives Unknown.
     */
    @NonNull
    private VerificationRequest.ParamDescriptor initiateVerification()
            throws StageFailure {
        VerificationRequest.ParamDescriptor initiateResponse;
        try {
            initiateResponse = callInitiate(jsonWebToken, phoneNumber, sessionId);
        } catch (ApiException e) {
            logger.logError(logTag, "$MSG16 ", e);
            throw new StageFailure(VerificationError.of(
                    VerificationError.ErrorType.MVServerConnectionFailed), VerificationStage.INITIATE);
        } catch (ApiErrorException e) {
            logger.logError(logTag, "$MSG16 ", e);
            throw new StageFailure(VerificationError.of(e.errorCode,
                    e.httpStatusCode), VerificationStage.INITIATE);
        } catch (JSONException e) {
            logger.logError(logTag, "$MSG16 ", e);
            throw new StageFailure(VerificationError.of(VerificationError.ErrorType.MVServerBadResponse,
                        "Could not parse response from MobileVerification server", e),
                        VerificationStage.INITIATE);
        } catch (Exception e) {
            logger.logWarning(logTag, "", e);
            throw new StageFailure(VerificationError.of(
                    VerificationError.ErrorType.Unknown), VerificationStage.INITIATE);
        }
        return initiateResponse;
    }

    /**
     * Reached from the worker thread, or from a new thread started by the attestation callback.
     * INITIATE completion and FINALIZE start are both posted before the subclass takes over in
     * onInitiateEnd.
     */
    private void runInitiate() {
        try {
            // The check matters on the callback path, where cancel may have run while attestation
            // was pending.
            ensureActive();
            initiateResponse = initiateVerification();
            logger.logVerbose("initiate_id", initiateResponse.name);
            postStageCompleted(VerificationStage.INITIATE);
            postStage(VerificationStage.FINALIZE);
            onInitiateEnd(initiateResponse);
        } catch (StageFailure e) {
            postStageError(e.stage, e.error);
        } catch (Exception e) {
            logger.logWarning(logTag, "", e);
            postStageError(VerificationStage.INITIATE, VerificationError.of(VerificationError.ErrorType.Unknown));
        }
    }

    /**
     * Treats both null and "" as missing.
     */
    private static String firstNonEmpty(String x, String def) {
        return !TextUtils.isEmpty(x) ? x : def;
    }

    protected String getInitiateUrl() {
        // A non-empty stored URL wins over baseUrl.
        return firstNonEmpty(sharedPreferences.preferences.getString("TS_INITIATE_URL", null), baseUrl);
    }

    protected String getFinalizeUrl() {
        return firstNonEmpty(sharedPreferences.preferences.getString("TS_FINALIZE_URL", null), baseUrl);
    }

    /**
     * Adds to the map returned by toParameterMap. It needs deviceRecord, so it fails once
     * resetState has run.
     */
    protected HashMap<String, String> getFinalizeOptionalParams() {
        HashMap<String, String> optionalParameters = deviceRecord.toParameterMap();
        optionalParameters.put("signal_wait_time_ms", Long.toString(signalWaitTimeMs));
        // Time from the start of startAsync to the moment this map is built.
        optionalParameters.put("verification_time_ms", Long.toString(verificationTimer.elapsedMillis()));
        return optionalParameters;
    }

    public abstract void cancel();

    protected abstract boolean hasRequiredPermissions();

    @NonNull
    protected abstract VerificationRequest.ParamDescriptor callInitiate(
            JsonWebToken jsonWebToken, String phoneNumber, String sessionId)
            throws ApiException, ApiErrorException, JSONException;

    protected abstract void onInitiateEnd(VerificationRequest.ParamDescriptor response);

    protected abstract void onResetStateVariables();
}
