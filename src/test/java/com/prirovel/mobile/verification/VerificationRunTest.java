/*
 * Runs complete SMS and voice verifications under Robolectric against the HTTP endpoints served
 * through StandIns, with each test playing the device. A test starts a run, waits until the SDK
 * has sent its message or call and is listening, delivers that SMS or rings that call, then waits
 * for the listener to record the end. The listener records "start N", "done N", "failed N Type"
 * and "success". Stage 0 fetches the token from a URL and is skipped when a JsonWebToken object is
 * passed in. Stage 1 is initiate and stage 2 is finalize. Other tests cover cancelling, server
 * choice, timeouts, and uploading stored log reports.
 */
package com.prirovel.mobile.verification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.StandIns;

/** Whole verification runs against the stand-in servers, the device side delivered by the tests. */
@RunWith(RobolectricTestRunner.class)
public class VerificationRunTest {
    /**
     * Runs given this URL fetch their token as stage 0, which is why ALL_STAGES starts at 0.
     */
    private static final String JWT_URL = "https://research-server.example/get-prirovel-jwt";
    /**
     * The exact event sequence of a successful run. It is compared whole, so any extra or missing
     * event fails the test.
     */
    private static final List<String> ALL_STAGES =
            Arrays.asList("start 0", "done 0", "start 1", "done 1", "start 2", "done 2", "success");
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Collects each run's events and its last error, and tells awaitEnd when the run has ended.
     */
    private final StandIns.Listener listener = new StandIns.Listener();
    /**
     * Set per test in setUp and used as the destination number and carrier name in requests.
     */
    private String phone;

    @Before
    public void setUp() {
        StandIns.startProcess();
        // Both permissions are granted, so runs pass the permission check unless a test denies
        // one.
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_PHONE_STATE);
        // A number of this test's own, so that what the stand-ins keep for it is this test's.
        phone = "1555" + (UUID.randomUUID().getMostSignificantBits() & 0xffffffL);
        // The device's carrier name goes along with the SDK's requests and reports.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName(phone);
    }

    /**
     * Waits up to 15 seconds for two things: the text StandIns kept for this phone, and a
     * registered SMS_RECEIVED receiver. Delivering before the receiver exists would lose the SMS.
     * The one-element array lets the lambda hand the text back.
     */
    private String awaitSms() {
        String[] text = new String[1];
        // Sent during initiate; the SDK listens for it only once initiate has ended.
        StandIns.idleUntil(() -> (text[0] = StandIns.lastSms(phone)) != null
                && shadowOf(app).hasReceiverForIntent(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)), 15000);
        return text[0];
    }

    /**
     * Same pattern as awaitSms, but for a call. It waits for the calling number and for a
     * TelephonyManager listener, so the ring is not missed.
     */
    private String awaitCall() {
        String[] from = new String[1];
        StandIns.idleUntil(() -> (from[0] = StandIns.lastCall(phone)) != null && shadowOf(
                (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).getListener() != null, 15000);
        return from[0];
    }

    /**
     * Ends when the listener reports that the run ended, either in success or failure, or after 20
     * seconds.
     */
    private void awaitEnd() {
        StandIns.idleUntil(listener::ended, 20000);
    }

    @Test
    public void smsRunTakesTheCodeAndSucceeds() throws Exception {
        // The '+' prefix is accepted, and the run still produces every stage.
        new AutoSMSVerification(JWT_URL, listener, "+" + phone).startAsync();
        StandIns.deliverSms(app, "15550000000", awaitSms());
        awaitEnd();
        assertEquals(ALL_STAGES, listener.events);
    }

    @Test
    public void wrongSmsCodeFailsFinalize() throws Exception {
        new AutoSMSVerification(JWT_URL, listener, phone).startAsync();
        // Everything after the first colon is replaced, so the key is kept but the code is wrong.
        StandIns.deliverSms(app, "15550000000", awaitSms().replaceAll(":.*", ":zzzzzz"));
        awaitEnd();
        // Finalize rejects the code at stage 2 with HTTP 400.
        assertEquals("failed 2 InvalidVerificationCode", listener.events.get(listener.events.size() - 1));
        assertEquals(400, listener.error.getHttpStatusCode());
    }

    @Test
    public void noSmsWithinTheTtlTimesOutAndTellsTheService() throws Exception {
        // Shortens the time StandIns allows this phone's SMS stage to 1500 ms, so the run times
        // out quickly.
        StandIns.get("/stand-in/ttl?to=" + phone + "&ms=1500");
        // A token object is passed, so there is no stage 0 in the events.
        new AutoSMSVerification(StandIns.jwt(), listener, phone).startAsync();
        awaitEnd();
        assertEquals(Arrays.asList("start 1", "done 1", "start 2", "failed 2 StageTimeout"), listener.events);
        // The timeout is also reported to the service exactly once. The carrier field is the
        // network operator name set in setUp.
        StandIns.idleUntil(() -> StandIns.received("/v1/mobile/verification/finalize/timeout",
                "&carrier=" + phone).length() == 1, 5000);
    }

    @Test
    public void voiceRunTakesTheCodeFromTheCallingNumber() throws Exception {
        new AutoVoiceVerification(JWT_URL, listener, phone).startAsync();
        // The call comes from the number the SDK expects, and the code is taken from it.
        StandIns.ringCall(app, awaitCall());
        awaitEnd();
        assertEquals(ALL_STAGES, listener.events);
    }

    @Test
    public void unknownCallerIsReportedAtTheTimeout() throws Exception {
        StandIns.get("/stand-in/ttl?to=" + phone + "&ms=1500");
        new AutoVoiceVerification(JWT_URL, listener, phone).startAsync();
        awaitCall();
        // A number that does not carry the code does not end the run. The run waits for its
        // timeout.
        StandIns.ringCall(app, "4930123456");
        awaitEnd();
        assertEquals("failed 2 StageTimeout", listener.events.get(listener.events.size() - 1));
        // The unrecognized number is reported once, as the unknown caller id.
        StandIns.idleUntil(() -> StandIns.received("/v1/mobile/verification/finalize/voice/unknown",
                "&unknown_caller_id=4930123456").length() == 1, 5000);
    }

    @Test
    public void jwtServerErrorAndMissingPermissionEndTheRun() throws Exception {
        // The token URL answers with HTTP 500.
        new AutoSMSVerification("https://research-server.example/stand-in/status?code=500", listener, phone).startAsync();
        awaitEnd();
        // Index 1, because "start 0" comes first.
        assertEquals("failed 0 JWTServerBadResponse", listener.events.get(1));
        assertEquals(500, listener.error.getHttpStatusCode());

        // Voice needs READ_PHONE_STATE, as PhoneRulesTest shows, so the next run is refused.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        StandIns.Listener refused = new StandIns.Listener();
        new AutoVoiceVerification(JWT_URL, refused, phone).startAsync();
        StandIns.idleUntil(refused::ended, 5000);
        // Stage -1 with no "start" event: the permission check happens before any stage begins.
        assertEquals(Arrays.asList("failed -1 MissingRequiredPermission"), refused.events);
    }

    @Test
    public void safetyNetWithoutPlayServicesStillVerifies() throws Exception {
        AutoSMSVerification run = new AutoSMSVerification(JWT_URL, listener, phone);
        // With attestation enabled but no Play services available, the run still goes through
        // every stage.
        run.setSafetyNetEnabled(true);
        run.startAsync();
        StandIns.deliverSms(app, "15550000000", awaitSms());
        awaitEnd();
        assertEquals(ALL_STAGES, listener.events);
    }

    @Test
    public void cancelWhileTheAttestationIsPendingStaysCancelled() throws Exception {
        AutoSMSVerification run = new AutoSMSVerification(StandIns.jwt(), listener, phone);
        run.setSafetyNetEnabled(true);
        run.startAsync();
        // The attestation's answer waits on the main looper, which this test has not run yet.
        Thread.sleep(500);
        // Cancelled before the main looper has delivered the attestation's answer.
        run.cancel();
        StandIns.idleUntil(() -> true, 0);
        // The second wait and idle let any late answer be handled, to check that it does not
        // restart the run.
        Thread.sleep(1000);
        StandIns.idleUntil(() -> true, 0);
        assertFalse(run.isActive());
        // No SMS was ever sent, so initiate never ran after the cancel.
        assertNull(StandIns.lastSms(phone));
    }

    @Test
    public void finalizeAnsweredNotOkFails() throws Exception {
        // A local server that answers every request with 200 and ok false.
        HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        refusing.createContext("/", exchange -> {
            byte[] out = "{\"ok\":false}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        refusing.start();
        // The TS_FINALIZE_URL preference sends finalize to that server, while initiate still uses
        // the default host.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("TS_FINALIZE_URL", "http://127.0.0.1:" + refusing.getAddress().getPort()).commit();
        new AutoSMSVerification(JWT_URL, listener, phone).startAsync();
        StandIns.deliverSms(app, "15550000000", awaitSms());
        awaitEnd();
        refusing.stop(0);
        // A 200 reply with ok false still counts as an invalid code.
        assertEquals("failed 2 InvalidVerificationCode", listener.events.get(listener.events.size() - 1));
    }

    @Test
    public void endpointAndSettingsChooseTheServer() throws Exception {
        AutoSMSVerification run = new AutoSMSVerification(JWT_URL, listener, phone);
        // The China endpoint changes the host that initiate is sent to, as checked below.
        run.setRestEndpoint(Verification.RestEndpoint.China);
        run.startAsync();
        StandIns.deliverSms(app, "15550000000", awaitSms());
        awaitEnd();
        String initiate = "/v1/mobile/verification/initiate/sms/auto";
        String finalize = "/v1/mobile/verification/finalize";
        assertEquals(1, StandIns.received(initiate, "&host=rest-cn.example&phone_number=" + phone).length());

        // The TS_INITIATE_URL and TS_FINALIZE_URL preferences choose the hosts for the second run,
        // which sets no endpoint.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("TS_INITIATE_URL", "https://rest.verify-cn.example")
                .putString("TS_FINALIZE_URL", "https://rest-mobile.verify.example").commit();
        StandIns.Listener second = new StandIns.Listener();
        run = new AutoSMSVerification(JWT_URL, second, phone);
        run.startAsync();
        // Waits until initiate reached the host chosen by the preference before the SMS is
        // delivered.
        StandIns.idleUntil(() -> StandIns.received(initiate, "&host=rest.verify-cn.example&phone_number=" + phone).length() == 1, 15000);
        StandIns.deliverSms(app, "15550000000", awaitSms());
        StandIns.idleUntil(second::ended, 20000);
        assertEquals(ALL_STAGES, second.events);
        JSONArray finalizes = StandIns.received(finalize, "&host=rest-mobile.verify.example");
        // At least one finalize request reached the host chosen by the preference.
        assertTrue(finalizes.length() >= 1);
    }

    @Test
    public void cancelBeforeTheSmsEndsTheRunSilently() throws Exception {
        AutoSMSVerification run = new AutoSMSVerification(JWT_URL, listener, phone);
        run.startAsync();
        String text = awaitSms();
        // Cancels only after stage 2 has started, so the run is waiting for the SMS.
        StandIns.idleUntil(() -> listener.events.contains("start 2"), 5000);
        run.cancel();
        assertFalse(run.isActive());
        // The SMS arrives after the cancel and must change nothing.
        StandIns.deliverSms(app, "15550000000", text);
        Thread.sleep(500);
        StandIns.idleUntil(() -> true, 0);
        // No "done 2", no failure and no success: a cancelled run ends without telling the
        // listener.
        assertEquals(Arrays.asList("start 0", "done 0", "start 1", "done 1", "start 2"), listener.events);
    }

    @Test
    public void autoInitializerUploadsStoredReports() throws Exception {
        // Writes to the shared LogDatabase before any run, as an earlier session would have.
        SessionLogger stored = new SessionLogger(LogDatabase.getInstance(app));
        stored.setEnabled(true);
        // A verbose entry keyed "customer_id" becomes the report's customer_id field.
        stored.logVerbose("customer_id", "before-start " + phone);
        stored.logDebug("t", "left from an earlier run");
        // A fresh process start uploads the stored report. The '+' in the expected form is the
        // encoded space.
        StandIns.startProcess();
        StandIns.idleUntil(() -> StandIns.received("/v1/mobile/verification/sdk/errors",
                "&customer_id=before-start+" + phone).length() == 1, 10000);
    }

    @Test
    public void debugLoggingUploadsTheRunAndExportsItEncrypted() throws Exception {
        // Export to shared storage needs this permission, as PhoneRulesTest shows.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A phone's shared storage has its Downloads folder.
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        assertTrue(downloads.mkdirs() || downloads.isDirectory());
        AutoVoiceVerification run = new AutoVoiceVerification(JWT_URL, listener, phone);
        run.setDebugLogging(true);
        run.startAsync();
        StandIns.ringCall(app, awaitCall());
        awaitEnd();
        assertEquals(ALL_STAGES, listener.events);
        // Debug logging leaves a key file and a log file in Downloads, and both must be non-empty.
        assertTrue(new File(downloads, "encrypted.key").length() > 0);
        assertTrue(new File(downloads, "encrypted.log").length() > 0);
        // The run's log is also uploaded, and the upload mentions this test's phone.
        StandIns.idleUntil(() -> StandIns.received("/v1/mobile/verification/sdk/errors").toString().contains(phone), 10000);
    }
}
