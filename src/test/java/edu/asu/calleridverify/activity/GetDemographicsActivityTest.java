/*
 * Drives GetDemographicsActivity by submitting its form with the default answers. The tests check
 * what is posted for the number stored under "phn", which registration keys end up in the default
 * preferences, which activities start, and the four rows seeded into the dashboard's content
 * provider. A second test covers a refused post, which leaves nothing behind and re-enables the
 * button. A third covers a device that already holds gid and pid, which skips the form entirely.
 */
package edu.asu.calleridverify.activity;

import static edu.asu.calleridverify.activity.LaunchTest.next;
import static edu.asu.calleridverify.activity.LaunchTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.StandIns.idleUntil;

import android.app.Application;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import edu.asu.calleridverify.R;
import edu.asu.calleridverify.activity.dashboard.DashboardContentProvider;
import edu.asu.calleridverify.activity.dashboard.DashboardListActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.StandIns;

/** Registration with the research stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GetDemographicsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Registration state is read from and written to these default preferences.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * Newest first, so position 0 is the latest row.
     */
    private Cursor rows() {
        return app.getContentResolver().query(DashboardContentProvider.CONTENT_URI, null, null, null, "msg_time DESC");
    }

    @Test
    public void registrationPostsAnswersAndSeedsTheDashboard() throws Exception {
        String phone = "14805550403";
        // A stored number is what lets the research server accept the post. The second test runs
        // without one.
        prefs.edit().putString("phn", phone).apply();
        GetDemographicsActivity activity = start(GetDemographicsActivity.class);
        // Submitted with the form's default selections.
        activity.findViewById(R.id.bn_dmo_submit).performClick();
        // On success, the activity finishes. The test waits up to 30 seconds.
        idleUntil(activity::isFinishing, 30000);

        JSONArray posted = StandIns.received("/post-participant-info", "&phn=" + phone);
        // Exactly one post for this phone.
        assertEquals(1, posted.length());
        JSONObject answers = posted.getJSONObject(0);
        // The default choices of the four questions.
        assertEquals("18-24 Female Student High school or less", answers.getString("age") + " "
                + answers.getString("sex") + " " + answers.getString("occ") + " " + answers.getString("edu"));
        // The group id, participant id and flag are stored only after the server accepts the post.
        assertTrue(prefs.getInt("gid", -1) >= 0);
        assertFalse(prefs.getString("pid", "").isEmpty());
        assertTrue(prefs.getBoolean("sre", false));
        assertEquals("18-24", prefs.getString("age", null));
        // Latest first: the tutorial, started on top of the dashboard.
        assertEquals(SecurityIndicatorTutorialActivity.class.getName(), next(activity));
        assertEquals(DashboardListActivity.class.getName(), next(activity));

        // Four rows, kept even where they share an _id: the welcome newest, then secure, caution, warning.
        Cursor rows = rows();
        assertEquals(4, rows.getCount());
        // msg_type counts up from 0 in newest-first order.
        for (int type = 0; rows.moveToNext(); type++) {
            assertEquals(type, rows.getInt(rows.getColumnIndex("msg_type")));
            assertEquals(phone, rows.getString(rows.getColumnIndex("msg_sender")));
            // Each row's uuid is 32 characters long.
            assertEquals(32, rows.getString(rows.getColumnIndex("msg_uuid")).length());
        }
        rows.moveToPosition(3);
        // The oldest row, at position 3, holds the call_warning text.
        assertEquals(app.getString(R.string.call_warning), rows.getString(rows.getColumnIndex("msg_body")));
    }

    @Test
    public void refusedRegistrationStoresNothingAndCanBeRetried() {
        // No verified number: the research stand-in refuses the post.
        GetDemographicsActivity activity = start(GetDemographicsActivity.class);
        activity.findViewById(R.id.bn_dmo_submit).performClick();
        // Disabled while the post is in flight, so a second tap cannot send it twice.
        assertFalse(activity.findViewById(R.id.bn_dmo_submit).isEnabled());
        // Re-enabled after the refusal, so the user can retry.
        idleUntil(() -> activity.findViewById(R.id.bn_dmo_submit).isEnabled(), 30000);

        // None of the registration keys is written on failure.
        for (String key : new String[] {"gid", "pid", "sre", "age", "sex", "occ", "edu"}) {
            assertFalse(key, prefs.contains(key));
        }
        assertEquals(0, rows().getCount());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void registeredDeviceGoesStraightToTheDashboard() {
        // A stored gid and pid are enough for the device to count as registered.
        prefs.edit().putInt("gid", 1).putString("pid", "p-registered").apply();
        GetDemographicsActivity activity = start(GetDemographicsActivity.class);
        // The form is never shown.
        assertNull(activity.findViewById(R.id.bn_dmo_submit));
        // The dashboard opens directly, and the activity finishes.
        assertEquals(DashboardListActivity.class.getName(), next(activity));
        assertTrue(activity.isFinishing());
    }
}
