/*
 * Draws the call alert described by the Intent's extras using the dashboard's setViews. On submit
 * it gathers the three spinner answers and the free-text comment, together with the message and
 * participant ids, into JSON and posts it to the feedback URL. The submit button and status line
 * follow the request: the button goes off while it is pending, and success thanks the participant
 * and closes the screen. Any failure shows an error and turns the button back on, so the same
 * answers can be sent again.
 */
package edu.asu.calleridverify.activity.dashboard;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import edu.asu.calleridverify.BuildConfig;
import edu.asu.calleridverify.R;
import edu.asu.calleridverify.util.ServerJsonKeys;
import edu.asu.calleridverify.util.SharePrefsKeys;

import org.json.JSONObject;

/**
 * Shows the call alert it was opened for (from the dashboard or the feedback notification) and
 * posts the participant's answers about it to the research server.
 */
public class GetFeedbackActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_feedback);

        Intent intent = getIntent();
        // Read once here and captured by the click listener, so every submit is tied to the alert
        // this screen was opened for.
        final String message_uuid = intent.getStringExtra("msg_uuid");
        // Missing extras fall back to type -1, which colours the header as a plain message, and to
        // time 0, which is shown relative to now.
        DashboardCursorRecyclerViewAdapter.setViews(this, findViewById(R.id.include_feedback_item), intent.getIntExtra("msg_type", -1),
                intent.getStringExtra("msg_title"), intent.getStringExtra("msg_body"), intent.getLongExtra("msg_time", 0L));

        final Spinner spLedToAction = (Spinner) findViewById(R.id.sp_led_to_action);
        final Spinner spWasDisplayed = (Spinner) findViewById(R.id.sp_was_displayed);
        final Spinner spCallAction = (Spinner) findViewById(R.id.sp_call_action);
        final EditText etOtherComments = (EditText) findViewById(R.id.et_other_comments);
        final TextView tv_status = (TextView) findViewById(R.id.tv_status);

        final Button button = (Button) findViewById(R.id.bn_feedback_submit);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Off while the request is pending, back on after a failure.
                button.setEnabled(false);

                AsyncHttpClient client = new AsyncHttpClient();
                JSONObject jsonParams = new JSONObject();
                try {
                    // A null msg_uuid, from an Intent without that extra, makes JSONObject.put
                    // remove the key, so the post then carries no message id.
                    jsonParams.put(ServerJsonKeys.KEY_STR_MSG_UUID, message_uuid);
                    jsonParams.put(ServerJsonKeys.KEY_STR_PARTICIPANT_UUID, PreferenceManager.getDefaultSharedPreferences(GetFeedbackActivity.this)
                            .getString(SharePrefsKeys.KEY_STR_PARTICIPANT_UUID, ""));
                    // Spinner answers are sent as the text of the selected entry, not as its
                    // position.
                    jsonParams.put(ServerJsonKeys.KEY_STR_FEEDBACK_DID_NOTIFICATION_LED_TO_ACTION, spLedToAction.getSelectedItem().toString());
                    jsonParams.put(ServerJsonKeys.KEY_STR_FEEDBACK_WAS_TOAST_DISPLAYED, spWasDisplayed.getSelectedItem().toString());
                    jsonParams.put(ServerJsonKeys.KEY_STR_FEEDBACK_WHAT_CALL_ACTION, spCallAction.getSelectedItem().toString());
                    jsonParams.put(ServerJsonKeys.KEY_STR_FEEDBACK_OTHER_COMMENTS, etOtherComments.getText().toString());
                    StringEntity entity = new StringEntity(jsonParams.toString());

                    // Shown before posting; the failure callbacks and the catch below replace it
                    // with an error text.
                    tv_status.setText("Submitting...");
                    client.post(GetFeedbackActivity.this, BuildConfig.POST_FEEDBACK_URL, entity, "application/json", new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            Toast.makeText(GetFeedbackActivity.this, "Thank you for your feedback.", Toast.LENGTH_LONG).show();
                            // On success the screen closes, so the button is left off.
                            finish();
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            // A failure with a JSON body is routed to the text overload, so both
                            // kinds of failure show the same message and turn the button back on.
                            onFailure(statusCode, headers, (String) null, throwable);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            tv_status.setText("Error: unable to submit, please try again later.");
                            button.setEnabled(true);
                        }
                    });
                } catch (Exception e) {
                    // Reached when building the JSON, reading the fields or building the body
                    // throws before any request is sent. The button is turned back on here because
                    // no callback will run.
                    Log.e(getClass().getCanonicalName(), "Unable to prepare post request to submit feedback.");
                    tv_status.setText("Error: some error occurred, please try again later.");
                    button.setEnabled(true);
                }
            }
        });
    }
}
