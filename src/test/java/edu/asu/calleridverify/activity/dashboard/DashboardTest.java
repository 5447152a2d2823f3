/*
 * Tests three screens against the app's own data. SecurityIndicatorTutorialActivity shows three
 * sample alerts. DashboardListActivity lists rows written through DashboardContentProvider and
 * opens GetFeedbackActivity with a row's fields. The leave-research menu item posts to StandIns
 * and sets qut. Rows are read back through text and colour, which inspect one item view's TextView
 * and its ColorDrawable background.
 */
package edu.asu.calleridverify.activity.dashboard;

import static edu.asu.calleridverify.activity.LaunchTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.StandIns.idleUntil;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import edu.asu.calleridverify.R;
import edu.asu.calleridverify.activity.SecurityIndicatorTutorialActivity;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.StandIns;

/** The tutorial rows, the dashboard and leaving the study. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    private static String text(View item, int id) {
        return ((TextView) item.findViewById(id)).getText().toString();
    }

    /**
     * Casts the background to ColorDrawable, so a row drawn with any other drawable fails the test
     * with ClassCastException.
     */
    private static int colour(View item) {
        return ((ColorDrawable) item.getBackground()).getColor();
    }

    /**
     * Writes a row whose sender, body and uuid are all derived from type: type 3 gives sender
     * +15555550103, body "body 3" and uuid3, while the title is passed in separately.
     */
    private void insert(long id, int type, String title, long time) {
        ContentValues cv = new ContentValues();
        cv.put("_id", id);
        cv.put("msg_type", type);
        cv.put("msg_sender", "+1555555010" + type);
        cv.put("msg_title", title);
        cv.put("msg_body", "body " + type);
        cv.put("msg_time", time);
        cv.put("msg_uuid", "uuid" + type);
        app.getContentResolver().insert(DashboardContentProvider.CONTENT_URI, cv);
    }

    @Test
    public void tutorialShowsThreeAlertsToldApartByColour() {
        Activity tutorial = start(SecurityIndicatorTutorialActivity.class);
        int[] items = {R.id.include_tutorial_secure_item, R.id.include_tutorial_caution_item, R.id.include_tutorial_warning_item};
        int[] bodies = {R.string.call_secure, R.string.call_caution, R.string.call_warning};
        Set<Integer> colours = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            View item = tutorial.findViewById(items[i]);
            // Titles run (555) 555-5555, 555-5556 and 555-5557 for i from 0 to 2.
            assertEquals("(555) 555-555" + (5 + i), text(item, R.id.tv_item_title));
            assertEquals(tutorial.getString(bodies[i]), text(item, R.id.tv_item_body));
            assertEquals("1 hour ago", text(item, R.id.tv_item_time));
            colours.add(colour(item));
        }
        // Three distinct colours in the set show that each alert level has its own background.
        assertEquals(3, colours.size());
        tutorial.findViewById(R.id.bn_tutorial_got_it).performClick();
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void dashboardListsNewestFirstAndOpensFeedbackForCallAlerts() {
        long now = System.currentTimeMillis();
        // Rows go in out of time order, types 3, 0 and 1 at now-2000, now and now-1000. The
        // expected order Welcome, 0101, 0105 therefore shows the list sorts by time, newest first.
        insert(now, 3, "(555) 555-0105", now - 2000);
        insert(now, 0, "Welcome", now);
        insert(now, 1, "(555) 555-0101", now - 1000);
        DashboardListActivity dashboard = start(DashboardListActivity.class);
        RecyclerView list = dashboard.findViewById(R.id.rv_dashboard);
        assertEquals(3, list.getChildCount());
        assertEquals("Welcome", text(list.getChildAt(0), R.id.tv_item_title));
        assertEquals("(555) 555-0101", text(list.getChildAt(1), R.id.tv_item_title));
        assertEquals("(555) 555-0105", text(list.getChildAt(2), R.id.tv_item_title));
        // The type 0 row takes call_message and the type 3 row takes call_warning.
        assertEquals(app.getColor(R.color.call_message), colour(list.getChildAt(0)));
        assertEquals(app.getColor(R.color.call_warning), colour(list.getChildAt(2)));

        // Tapping the type 0 row starts no activity, while tapping the type 3 row opens feedback.
        list.getChildAt(0).performClick();
        assertNull(shadowOf(dashboard).getNextStartedActivity());
        list.getChildAt(2).performClick();
        Intent feedback = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(GetFeedbackActivity.class.getName(), feedback.getComponent().getClassName());
        // Expected extras traced from insert(now, 3, ...): uuid3, sender +15555550103, type 3, the
        // title as given, "body 3" and time now-2000. Sender and title differ because insert
        // derives only the sender from type.
        assertEquals("uuid3 +15555550103 3 (555) 555-0105 body 3 " + (now - 2000),
                feedback.getStringExtra("msg_uuid") + " " + feedback.getStringExtra("msg_sender") + " "
                        + feedback.getIntExtra("msg_type", 0) + " " + feedback.getStringExtra("msg_title") + " "
                        + feedback.getStringExtra("msg_body") + " " + feedback.getLongExtra("msg_time", 0));
    }

    @Test
    public void leavingTheStudyPostsAndSetsQuit() throws Exception {
        // The pid is set before the dashboard starts; StandIns.received then selects this test's
        // posts by path and by the &pid=p-leaving query fragment.
        prefs.edit().putString("pid", "p-leaving").apply();
        DashboardListActivity dashboard = start(DashboardListActivity.class);
        assertTrue(shadowOf(dashboard).clickMenuItem(R.id.action_leave_research));
        // The post runs asynchronously, so the test waits up to 30000 ms for qut to be written
        // before reading what StandIns received.
        idleUntil(() -> prefs.getBoolean("qut", false), 30000);
        JSONArray posted = StandIns.received("/post-leave-research", "&pid=p-leaving");
        assertEquals(1, posted.length());
        assertTrue(posted.getJSONObject(0).getBoolean("qut"));
    }
}
