/*
 * Shows the stored dashboard messages through DashboardCursorRecyclerViewAdapter. The list is fed
 * by a fresh query of DashboardContentProvider each time the screen resumes and is released when
 * the screen is destroyed. The menu's leave item posts the participant's id and a quit flag as
 * JSON to the research server, and it records the quit flag in the default preferences only in the
 * success callback.
 */
package edu.asu.calleridverify.activity.dashboard;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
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
 * The dashboard: the stored messages, newest first. Its menu lets the participant leave the study.
 */
public class DashboardListActivity extends AppCompatActivity {

    private DashboardCursorRecyclerViewAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard_list);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rv_dashboard);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Starts with no cursor, so the list stays empty until onResume supplies one.
        adapter = new DashboardCursorRecyclerViewAdapter(this, null);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Queried again on every return, so alerts stored meanwhile by the call receiver show.
        adapter.swapCursor(getContentResolver().query(DashboardContentProvider.CONTENT_URI, null, null, null, "msg_time DESC"));
    }

    @Override
    protected void onDestroy() {
        // Swapping in null closes the last cursor without opening a new one.
        adapter.swapCursor(null);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_dashboard, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the leave item is handled here; any other item gets the default handling.
        if (item.getItemId() != R.id.action_leave_research) {
            return super.onOptionsItemSelected(item);
        }
        AsyncHttpClient client = new AsyncHttpClient();
        JSONObject jsonParams = new JSONObject();
        try {
            // With no stored participant id, the request carries an empty string.
            jsonParams.put(ServerJsonKeys.KEY_STR_PARTICIPANT_UUID, PreferenceManager.getDefaultSharedPreferences(this)
                    .getString(SharePrefsKeys.KEY_STR_PARTICIPANT_UUID, ""));
            jsonParams.put(ServerJsonKeys.KEY_BOL_HAS_QUIT_RESEARCH, true);
            StringEntity entity = new StringEntity(jsonParams.toString());

            // The request runs asynchronously: this method returns before any reply arrives, and
            // the callbacks run later.
            client.post(this, BuildConfig.POST_LEAVE_RESEARCH_URL, entity, "application/json", new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // The quit flag is stored only after the server has accepted the request, so a
                    // failed post leaves the participant in the study.
                    PreferenceManager.getDefaultSharedPreferences(DashboardListActivity.this).edit()
                            .putBoolean(SharePrefsKeys.KEY_BOL_HAS_QUIT_RESEARCH, true).apply();
                    Toast.makeText(DashboardListActivity.this, "You have left the study.", Toast.LENGTH_LONG).show();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // A failure with a JSON body is routed to the text overload, so every kind of
                    // failure shows the same toast.
                    onFailure(statusCode, headers, (String) null, throwable);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    Toast.makeText(DashboardListActivity.this, "Error: unable to leave the study, please try again later.", Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            // Reached when building the JSON or the request body throws; no request is sent and
            // the participant is shown nothing.
            Log.e(getClass().getCanonicalName(), "Unable to prepare post request to leave the study.");
        }
        // The item counts as handled even when the request could not be prepared.
        return true;
    }
}
