/*
 * Builds GetFeedbackActivity from an intent carrying the extras a call alert passes, then submits
 * feedback in two cases. With a pid set, the answers reach StandIns and the activity finishes.
 * Without one, the post is refused, the submit button comes back and the status shows an error.
 */
package edu.asu.calleridverify.activity.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testsupport.StandIns.idleUntil;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import edu.asu.calleridverify.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.StandIns;

/** Feedback on one alert, opened as the call receiver's notification opens it. */
@RunWith(RobolectricTestRunner.class)
public class GetFeedbackActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each test passes its own uuid, which becomes the mid that StandIns.received filters on.
     */
    private GetFeedbackActivity open(String uuid) {
        Intent intent = new Intent(app, GetFeedbackActivity.class)
                .putExtra("msg_uuid", uuid).putExtra("msg_sender", "+15555550105").putExtra("msg_type", 3)
                .putExtra("msg_title", "(555) 555-0105").putExtra("msg_body", app.getString(R.string.call_warning))
                .putExtra("msg_time", System.currentTimeMillis());
        return Robolectric.buildActivity(GetFeedbackActivity.class, intent).setup().get();
    }

    @Test
    public void feedbackIsPostedForTheAlert() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pid", "p-feedback").apply();
        GetFeedbackActivity activity = open("mid-feedback");
        assertEquals("(555) 555-0105", ((TextView) activity.findViewById(R.id.tv_item_title)).getText().toString());
        ((Spinner) activity.findViewById(R.id.sp_call_action)).setSelection(1);
        ((EditText) activity.findViewById(R.id.et_other_comments)).setText("none");
        activity.findViewById(R.id.bn_feedback_submit).performClick();
        // The button is already disabled right after the click, before the post completes.
        assertFalse(activity.findViewById(R.id.bn_feedback_submit).isEnabled());
        idleUntil(activity::isFinishing, 30000);

        JSONArray posted = StandIns.received("/post-feedback", "&mid=mid-feedback");
        assertEquals(1, posted.length());
        JSONObject answers = posted.getJSONObject(0);
        // The five answers are joined with spaces so they can be compared in one assertion.
        assertEquals("p-feedback Yes Yes Declined none", answers.get("pid") + " " + answers.get("dna") + " "
                + answers.get("wtd") + " " + answers.get("wca") + " " + answers.get("ocm"));
    }

    @Test
    public void refusedFeedbackCanBeSentAgain() {
        // No participant id: the research stand-in refuses the post.
        GetFeedbackActivity activity = open("mid-refused");
        activity.findViewById(R.id.bn_feedback_submit).performClick();
        // The button coming back enabled marks the end of the refused attempt; the activity stays
        // open with a status starting "Error".
        idleUntil(() -> activity.findViewById(R.id.bn_feedback_submit).isEnabled(), 30000);
        assertFalse(activity.isFinishing());
        assertTrue(((TextView) activity.findViewById(R.id.tv_status)).getText().toString().startsWith("Error"));
    }
}
