/*
 * Collects a participant's age, gender, occupation and education once, sends them with the stored
 * verified phone as JSON to the participant-info endpoint, and on a good reply stores the group id
 * and participant uuid it returns. If both of those are already in the default shared preferences,
 * the form is skipped and the dashboard opens at once. A successful reply also clears the
 * dashboard provider, seeds it with a welcome row and three sample call rows, marks the experiment
 * as started, then opens the dashboard with the indicator tutorial above it. Every failure path
 * turns the submit button back on so the participant can retry.
 */
package edu.asu.calleridverify.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import edu.asu.calleridverify.BuildConfig;
import edu.asu.calleridverify.R;
import edu.asu.calleridverify.activity.dashboard.DashboardContentProvider;
import edu.asu.calleridverify.activity.dashboard.DashboardListActivity;
import edu.asu.calleridverify.util.ServerJsonKeys;
import edu.asu.calleridverify.util.SharePrefsKeys;

import java.util.UUID;

import org.json.JSONObject;

public class GetDemographicsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A group id of -1 and a null uuid mark a participant who is not yet enrolled; both values
        // are needed, so missing either one shows the form again.
        int group_id = PreferenceManager.getDefaultSharedPreferences(this).getInt(SharePrefsKeys.KEY_INT_GROUP_ID, -1);
        String participant_uuid = PreferenceManager.getDefaultSharedPreferences(this).getString(SharePrefsKeys.KEY_STR_PARTICIPANT_UUID, null);
        if (group_id == -1 || participant_uuid == null) {
            setContentView(R.layout.activity_get_demographics);

            final Spinner spAge = (Spinner) findViewById(R.id.sp_age);
            final Spinner spGender = (Spinner) findViewById(R.id.sp_gender);
            final Spinner spOccupation = (Spinner) findViewById(R.id.sp_occupation);
            final Spinner spEducation = (Spinner) findViewById(R.id.sp_education);
            final TextView tv_status = (TextView) findViewById(R.id.tv_status);

            final Button button = (Button) findViewById(R.id.bn_dmo_submit);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Disabled at once so a second tap cannot send a duplicate request while one
                    // is in flight; each error path below turns it back on.
                    button.setEnabled(false);

                    // The chosen text of each spinner is both staged in the editor and sent as the
                    // JSON value, so the stored and uploaded answers are the same strings.
                    String age = spAge.getSelectedItem().toString();
                    String gender = spGender.getSelectedItem().toString();
                    String occupation = spOccupation.getSelectedItem().toString();
                    String education = spEducation.getSelectedItem().toString();

                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(GetDemographicsActivity.this);
                    // The editor is final so the success callback can add the server's ids to the
                    // same batch; nothing staged here is written unless that callback reaches
                    // apply(), so a failed submit leaves preferences as they were.
                    final SharedPreferences.Editor editor = settings.edit();

                    editor.putString(SharePrefsKeys.KEY_STR_AGE, age);
                    editor.putString(SharePrefsKeys.KEY_STR_GENDER, gender);
                    editor.putString(SharePrefsKeys.KEY_STR_OCCUPATION, occupation);
                    editor.putString(SharePrefsKeys.KEY_STR_EDUCATION, education);

                    AsyncHttpClient client = new AsyncHttpClient();
                    JSONObject jsonParams = new JSONObject();
                    // The phone saved by the verification step; if it is absent, JSONObject.put
                    // with a null value leaves that key out of the request body.
                    final String phone = settings.getString(SharePrefsKeys.KEY_STR_VERIFIED_PHONE, null);
                    try {
                        jsonParams.put(ServerJsonKeys.KEY_STR_VERIFIED_PHONE, phone);
                        jsonParams.put(ServerJsonKeys.KEY_STR_AGE, age);
                        jsonParams.put(ServerJsonKeys.KEY_STR_GENDER, gender);
                        jsonParams.put(ServerJsonKeys.KEY_STR_OCCUPATION, occupation);
                        jsonParams.put(ServerJsonKeys.KEY_STR_EDUCATION, education);

                        // Building the entity can throw on encoding, which the outer catch turns
                        // into the generic error toast.
                        StringEntity entity = new StringEntity(jsonParams.toString());

                        tv_status.setText("Submitting...");
                        // The post runs asynchronously, so onClick returns at once and one of the
                        // handler's callbacks below either finishes enrolment or re-enables the
                        // button.
                        client.post(GetDemographicsActivity.this, BuildConfig.POST_PARTICIPANT_INFO_URL, entity, "application/json", new JsonHttpResponseHandler() {

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                try {
                                    // getInt and getString throw if a key is absent. apply() runs
                                    // only after the whole response is read and the dashboard
                                    // seeded, so a failure on the way stores no id before the
                                    // participant is asked to try again.
                                    int groupId = response.getInt(ServerJsonKeys.KEY_INT_GROUP_ID);
                                    editor.putInt(SharePrefsKeys.KEY_INT_GROUP_ID, groupId);

                                    String participant_uuid = response.getString(ServerJsonKeys.KEY_STR_PARTICIPANT_UUID);
                                    editor.putString(SharePrefsKeys.KEY_STR_PARTICIPANT_UUID, participant_uuid);

                                    // The server's count of earlier participants; the number shown
                                    // adds one, so a count of 0 reads "participant #1".
                                    int participant_count = response.getInt(ServerJsonKeys.KEY_INT_PARTICIPANT_COUNT);

                                    // Below 50 the plain message is shown and from 50 on the
                                    // thank-you wording: a count of 49 gives "#50" with the first
                                    // text, a count of 50 gives "#51" with the second.
                                    if (participant_count < 50) {
                                        String statusText = "Success: you are participant #" + (participant_count + 1);
                                        tv_status.setText(statusText);
                                        Toast.makeText(GetDemographicsActivity.this, statusText, Toast.LENGTH_LONG).show();
                                    } else {
                                        String statusText = "Success: thank you for participating in our app test, participant #" + (participant_count + 1);
                                        tv_status.setText(statusText);
                                        Toast.makeText(GetDemographicsActivity.this, statusText, Toast.LENGTH_LONG).show();
                                    }
                                    // Deleting every row first means a repeat enrolment does not
                                    // leave older dashboard entries beside the new seed rows.
                                    getContentResolver().delete(DashboardContentProvider.CONTENT_URI, null, null);

                                    // add the welcome message
                                    {
                                        final ContentValues cv = new ContentValues();
                                        // The millisecond clock supplies both the row id and its
                                        // time.
                                        cv.put("_id", System.currentTimeMillis());
                                        cv.put("msg_type", 0);
                                        cv.put("msg_sender", phone);
                                        cv.put("msg_title", "Welcome");
                                        cv.put("msg_body", "Here you will find past alerts for your incoming calls. Please select any one of the alerts to provide us with feedback. The goal of this app is to provide you with useful alerts to help you decide whether to answer a phone call.");
                                        cv.put("msg_time", System.currentTimeMillis());
                                        // A random UUID with its dashes stripped, leaving 32 hex
                                        // characters, gives each row its own message id.
                                        cv.put("msg_uuid", UUID.randomUUID().toString().replaceAll("-", ""));
                                        getContentResolver().insert(DashboardContentProvider.CONTENT_URI, cv);
                                    }

                                    // add the call action data as an example for the participant
                                    {
                                        final ContentValues cv = new ContentValues();
                                        cv.put("_id", System.currentTimeMillis());
                                        // Types 1, 2 and 3 are paired with the call_secure,
                                        // call_caution and call_warning texts, the same pairing
                                        // the tutorial screen uses for its samples.
                                        cv.put("msg_type", 1);
                                        cv.put("msg_sender", phone);
                                        cv.put("msg_title", "(555) 555-5555");
                                        cv.put("msg_body", getString(R.string.call_secure));
                                        // The sample rows are timed 1, 2 and 3 seconds before now,
                                        // so the four seeded rows carry decreasing times with the
                                        // welcome row the newest.
                                        cv.put("msg_time", System.currentTimeMillis() - 1000L);
                                        cv.put("msg_uuid", UUID.randomUUID().toString().replaceAll("-", ""));
                                        getContentResolver().insert(DashboardContentProvider.CONTENT_URI, cv);
                                    }

                                    {
                                        final ContentValues cv = new ContentValues();
                                        cv.put("_id", System.currentTimeMillis());
                                        cv.put("msg_type", 2);
                                        cv.put("msg_sender", phone);
                                        cv.put("msg_title", "(555) 555-5556");
                                        cv.put("msg_body", getString(R.string.call_caution));
                                        cv.put("msg_time", System.currentTimeMillis() - 2000L);
                                        cv.put("msg_uuid", UUID.randomUUID().toString().replaceAll("-", ""));
                                        getContentResolver().insert(DashboardContentProvider.CONTENT_URI, cv);
                                    }

                                    {
                                        final ContentValues cv = new ContentValues();
                                        cv.put("_id", System.currentTimeMillis());
                                        cv.put("msg_type", 3);
                                        cv.put("msg_sender", phone);
                                        cv.put("msg_title", "(555) 555-5557");
                                        cv.put("msg_body", getString(R.string.call_warning));
                                        cv.put("msg_time", System.currentTimeMillis() - 3000L);
                                        cv.put("msg_uuid", UUID.randomUUID().toString().replaceAll("-", ""));
                                        getContentResolver().insert(DashboardContentProvider.CONTENT_URI, cv);
                                    }

                                    // Writes the demographics and both server ids together in one
                                    // batch.
                                    editor.apply();
                                    // prepare for research app launch by setting flag: SRE
                                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(GetDemographicsActivity.this);
                                    // A separate editor records that the experiment has started,
                                    // after the enrolment data above has been applied.
                                    settings.edit().putBoolean(SharePrefsKeys.KEY_BOL_HAS_EXPERIMENT_STARTED, true).apply();

                                    // open the research app
                                    startActivity(new Intent(GetDemographicsActivity.this, DashboardListActivity.class));
                                    // The tutorial is started last so it sits above the dashboard;
                                    // dismissing it lands on the dashboard, and finish() drops
                                    // this form from the back stack.
                                    startActivity(new Intent(GetDemographicsActivity.this, SecurityIndicatorTutorialActivity.class));
                                    finish();
                                } catch (final Exception e2) {
                                    // Any exception in the block, from a missing response key to a
                                    // provider error, ends here; the staged values are never
                                    // applied, so the participant can submit again.
                                    Log.e(getClass().getCanonicalName(), "Unable to obtain group id.");
                                    Toast.makeText(GetDemographicsActivity.this, "Error: unable to submit, please try again later.", Toast.LENGTH_SHORT).show();
                                    button.setEnabled(true);
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                // A JSON error body or no response at all arrives here, not below.
                                onFailure(statusCode, headers, (String) null, throwable);
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                // Both failure overloads end here, so one toast and one re-enable
                                // cover every HTTP error.
                                super.onFailure(statusCode, headers, responseString, throwable);

                                Toast.makeText(GetDemographicsActivity.this, "Error: unable to submit, please try again later.", Toast.LENGTH_SHORT).show();
                                button.setEnabled(true);
                            }
                        });
                    } catch (Exception e) {
                        // Covers errors while building the JSON or the entity, before any request
                        // has been sent.
                        Log.e(getClass().getCanonicalName(), "Unable prepare post request to submit participant info.");
                        Toast.makeText(GetDemographicsActivity.this, "Error: some error occurred, please try again later.", Toast.LENGTH_SHORT).show();
                        button.setEnabled(true);
                    }
                }
            });
        } else {
            // Already enrolled: go straight to the dashboard, and finish so back does not reopen
            // this form.
            startActivity(new Intent(this, DashboardListActivity.class));
            finish();
        }
    }
}
