/*
 * Shows three sample dashboard entries, one each for indicator types 1, 2 and 3, by filling
 * included layouts through the dashboard adapter's static setViews helper. The sample numbers and
 * messages match the rows GetDemographicsActivity seeds into the dashboard. The button only
 * finishes the screen; when started after enrolment, that reveals the dashboard opened just
 * beneath it.
 */
package edu.asu.calleridverify.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import edu.asu.calleridverify.R;
import edu.asu.calleridverify.activity.dashboard.DashboardCursorRecyclerViewAdapter;

public class SecurityIndicatorTutorialActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_security_indicator_tutorial);

        View include_tutorial_secure_item = findViewById(R.id.include_tutorial_secure_item);
        View include_tutorial_caution_item = findViewById(R.id.include_tutorial_caution_item);
        View include_tutorial_warning_item = findViewById(R.id.include_tutorial_warning_item);

        String secure_message = getString(R.string.call_secure);
        String caution_message = getString(R.string.call_caution);
        String warning_message = getString(R.string.call_warning);

        // one hour ago
        long time = System.currentTimeMillis() - 1 * 60 * 60 * 1000;

        // The type numbers pair with the same message strings as the sample rows seeded at
        // enrolment, so the tutorial and the dashboard show matching examples.
        DashboardCursorRecyclerViewAdapter.setViews(this, include_tutorial_secure_item, 1, "(555) 555-5555", secure_message, time);
        DashboardCursorRecyclerViewAdapter.setViews(this, include_tutorial_caution_item, 2, "(555) 555-5556", caution_message, time);
        DashboardCursorRecyclerViewAdapter.setViews(this, include_tutorial_warning_item, 3, "(555) 555-5557", warning_message, time);

        Button bn_tutorial_got_it = (Button) findViewById(R.id.bn_tutorial_got_it);
        bn_tutorial_got_it.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing this screen returns to whatever activity lies beneath it.
                finish();
            }
        });
    }
}
