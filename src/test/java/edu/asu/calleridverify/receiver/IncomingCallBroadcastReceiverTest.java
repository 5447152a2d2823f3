/*
 * Tests the manifest's call receiver by broadcasting phone-state changes as a registered
 * participant and checking the effects. These are the overlay service it starts and that service's
 * message type, rows in DashboardContentProvider, counters in the default preferences, call-action
 * posts that reach StandIns, and notifications that open GetFeedbackActivity. Setup first sends
 * IDLE to clear the receiver's static state, then writes sre, pid and phn; each test sets gid to
 * pick the behaviour. call sends one state change and returns the service it started, and ring
 * wraps a RINGING and an IDLE into one call.
 */
package edu.asu.calleridverify.receiver;

import static android.telephony.TelephonyManager.EXTRA_STATE_IDLE;
import static android.telephony.TelephonyManager.EXTRA_STATE_OFFHOOK;
import static android.telephony.TelephonyManager.EXTRA_STATE_RINGING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Base64;

import edu.asu.calleridverify.activity.dashboard.DashboardContentProvider;
import edu.asu.calleridverify.activity.dashboard.GetFeedbackActivity;
import edu.asu.calleridverify.cic.AuthenticatedCallerRequest;
import edu.asu.calleridverify.cic.AuthenticatedCallerRequestCache;
import edu.asu.calleridverify.cic.KeystoreMgr;
import edu.asu.calleridverify.cic.OneTimeStamp;
import edu.asu.calleridverify.cic.OneTimeStampTest;

import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.StandIns;

/** Phone-state broadcasts to the manifest's call receiver, as a registered participant. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallBroadcastReceiverTest {
    /**
     * The participant's own number: stamps are signed for it as callee, and it comes back as mto
     * in call-action posts.
     */
    private static final String PHN = "+15550100199";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Random per test, so posts() finds only this test's requests among everything StandIns has
     * recorded.
     */
    private final String pid = "pid-" + UUID.randomUUID();
    private SharedPreferences prefs;

    @Before
    public void register() {
        // The receiver keeps the last call state in static fields; an IDLE before the study
        // starts leaves the previous test's call.
        call(EXTRA_STATE_IDLE, null);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putBoolean("sre", true).putString("pid", pid).putString("phn", PHN).apply();
    }

    /** Sends a phone-state change; answers the first service it started, or null. */
    private Intent call(String state, String number) {
        // Cleared first, so getNextStartedService returns only a service this broadcast started,
        // or null.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        // Runs the queued broadcast on the main looper, so the receiver has acted before the
        // started service is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    /** Rings and hangs up; answers the type the overlay was started with, 0 for none. */
    private int ring(String number) {
        Intent overlay = call(EXTRA_STATE_RINGING, number);
        call(EXTRA_STATE_IDLE, null);
        // A missing overlay and an overlay without the extra both give 0.
        return overlay == null ? 0 : overlay.getIntExtra("edu.asu.calleridverify.service.extra.message_type", 0);
    }

    /**
     * Maps each stored row's sender to its type; a sender stored twice keeps the last row read.
     */
    private Map<String, Integer> rows() {
        Map<String, Integer> rows = new HashMap<>();
        try (Cursor c = app.getContentResolver().query(DashboardContentProvider.CONTENT_URI, null, null, null, null)) {
            while (c.moveToNext()) {
                rows.put(c.getString(c.getColumnIndexOrThrow("msg_sender")), c.getInt(c.getColumnIndexOrThrow("msg_type")));
            }
        }
        return rows;
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private String request(String caller, OneTimeStamp stamp) throws Exception {
        return new AuthenticatedCallerRequest(caller, KeystoreMgr.getLocalCicPublicKey(app), stamp).toBase64();
    }

    @Test
    public void groupOneShowsTheListedTypeAndStoresTheRow() {
        prefs.edit().putInt("gid", 1).apply();
        // Android 9 and later send a ringing copy without the number first.
        call(EXTRA_STATE_RINGING, null);
        // Group one gives 0101 type 1, 0103 type 2 and 0105 type 3. 0103 is rung in formatted form
        // yet stored as +15555550103, as the rows map shows.
        assertEquals(1, ring("+15555550101"));
        assertEquals(2, ring("(555) 555-0103"));
        assertEquals(3, ring("+15555550105"));
        assertEquals(Map.of("+15555550101", 1, "+15555550103", 2, "+15555550105", 3), rows());
    }

    @Test
    public void groupTwoTrustsOnlyAValidCachedRequestForTheCaller() throws Exception {
        prefs.edit().putInt("gid", 2).apply();
        // Cached requests in group two: 0105 holds a valid one, 0101 one with the low bit of its
        // last byte flipped, and 0102 one whose stamp is older than the window. 0104 holds a valid
        // request made out for 0105.
        AuthenticatedCallerRequestCache.putCcrString("+15555550105", request("+15555550105", new OneTimeStamp(app, PHN)));
        byte[] tampered = Base64.decode(request("+15555550101", new OneTimeStamp(app, PHN)), Base64.NO_WRAP);
        tampered[tampered.length - 1] ^= 1;
        AuthenticatedCallerRequestCache.putCcrString("+15555550101", Base64.encodeToString(tampered, Base64.NO_WRAP));
        long old = OneTimeStamp.getCurrentTimestamp() - OneTimeStamp.OTS_EXPIRY_SECONDS - 5;
        AuthenticatedCallerRequestCache.putCcrString("+15555550102", request("+15555550102", OneTimeStampTest.signedAt(app, PHN, old)));
        AuthenticatedCallerRequestCache.putCcrString("+15555550104", request("+15555550105", new OneTimeStamp(app, PHN)));

        // Only the valid, matching request gives type 1; the altered, expired and mismatched ones
        // give 3, and 0106, with nothing cached, gives 2.
        assertEquals(1, ring("+15555550105"));
        assertEquals(3, ring("+15555550101"));
        assertEquals(3, ring("+15555550102"));
        assertEquals(3, ring("+15555550104"));
        assertEquals(2, ring("+15555550106"));
        // The counters tally the rings above: one type 1 in scc, three type 3 in wcc and one type
        // 2 in ccc.
        assertEquals(1, prefs.getInt("scc", 0));
        assertEquals(3, prefs.getInt("wcc", 0));
        assertEquals(1, prefs.getInt("ccc", 0));
    }

    @Test
    public void outsideGroupsOneAndTwoNothingIsShown() {
        // With no gid set, nothing is shown, but icc still counts the call.
        assertEquals(0, ring("+15555550105"));
        assertEquals(1, prefs.getInt("icc", 0));
        prefs.edit().putInt("gid", 1).apply();
        assertEquals(0, ring("+15550100000"));
        prefs.edit().putBoolean("qut", true).apply();
        assertEquals(0, ring("+15555550105"));
        prefs.edit().putBoolean("qut", false).putBoolean("sre", false).apply();
        assertEquals(0, ring("+15555550105"));
        // icc stays 1, so none of the three later rings was counted.
        assertEquals(1, prefs.getInt("icc", 0));
        assertTrue(rows().isEmpty());
        assertTrue(notifications().isEmpty());
    }

    /** This participant's call actions that reached the research stand-in. */
    private JSONArray posts() {
        try {
            // Wrapping JSONException in AssertionError lets posts() be called without declaring a
            // checked exception, as in the idleUntil condition.
            return new JSONArray(StandIns.get("/stand-in/requests?path=/post-incoming-call-action"
                    + "&host=research-server.example&pid=" + pid));
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void hangingUpPostsTheCallActionAndOffersFeedback() throws Exception {
        prefs.edit().putInt("gid", 1).apply();
        // The first call rings and hangs up without going off hook. The second is answered before
        // hanging up, and the IDLE that ends it starts the service with the stop action.
        call(EXTRA_STATE_RINGING, "+15555550105");
        call(EXTRA_STATE_IDLE, null);
        // Advances the main looper clock by 30 seconds, so work due between the two calls runs
        // first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        call(EXTRA_STATE_RINGING, "+15555550101");
        call(EXTRA_STATE_OFFHOOK, null);
        Intent stop = call(EXTRA_STATE_IDLE, null);
        assertEquals("edu.asu.calleridverify.service.action.stopOverlayNotification", stop.getAction());

        // Posts can arrive in either order, so the declined and accepted calls are told apart by
        // frm.
        StandIns.idleUntil(() -> posts().length() == 2, 10_000);
        JSONArray posts = posts();
        boolean inOrder = posts.getJSONObject(0).getString("frm").equals("+15555550105");
        JSONObject declined = posts.getJSONObject(inOrder ? 0 : 1);
        JSONObject accepted = posts.getJSONObject(inOrder ? 1 : 0);
        // The declined call posts ica -1 and the answered one ica 1. icc is cumulative, 1 then 2,
        // while wcc counts the type 3 call from 0105 and scc the type 1 call from 0101.
        assertEquals(-1, declined.getInt("ica"));
        assertEquals(1, declined.getInt("icc"));
        assertEquals(1, declined.getInt("wcc"));
        assertEquals(1, accepted.getInt("ica"));
        assertEquals(2, accepted.getInt("icc"));
        assertEquals(1, accepted.getInt("scc"));
        assertEquals(1, accepted.getInt("gid"));
        assertEquals(PHN, accepted.getString("mto"));

        // Each call's notification opens that call's feedback.
        assertEquals(2, notifications().size());
        Set<String> opened = new HashSet<>();
        // Sending each content intent starts GetFeedbackActivity. Its msg_sender tells which post
        // it belongs to, and that post's tte and mid must match the notification text and the
        // intent's title and uuid.
        for (Notification notification : notifications()) {
            notification.contentIntent.send();
            Intent feedback = shadowOf(app).getNextStartedActivity();
            assertEquals(GetFeedbackActivity.class.getName(), feedback.getComponent().getClassName());
            JSONObject post = feedback.getStringExtra("msg_sender").equals("+15555550101") ? accepted : declined;
            assertEquals("Please provide a feedback for " + post.getString("tte"),
                    notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertEquals(post.getString("mid"), feedback.getStringExtra("msg_uuid"));
            assertEquals(post.getString("tte"), feedback.getStringExtra("msg_title"));
            opened.add(feedback.getStringExtra("msg_title"));
        }
        assertEquals(Set.of("(555) 555-0105", "(555) 555-0101"), opened);

        // An outgoing call afterwards is no call from the listed number: nothing is posted anew.
        Set<Notification> shown = new HashSet<>(notifications());
        // OFFHOOK with no RINGING before it, followed by IDLE, leaves the set of notifications as
        // it was.
        call(EXTRA_STATE_OFFHOOK, null);
        call(EXTRA_STATE_IDLE, null);
        assertEquals(shown, new HashSet<>(notifications()));
    }
}
