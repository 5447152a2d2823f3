/*
 * Asks for every permission that MissingPermissionsActivity reports missing when the button is
 * pressed. Once the system answers, it checks again and sends the participant to LaunchActivity if
 * nothing is missing, or to the missing-permissions screen otherwise.
 */
package edu.asu.calleridverify.activity.permissions;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import edu.asu.calleridverify.R;
import edu.asu.calleridverify.activity.LaunchActivity;

/**
 * Explains why the app needs its permissions and asks for the missing ones. With all granted the
 * launch routing runs again; a refusal leads to the list of what is missing.
 */
public class TeachPermissionsActivity extends AppCompatActivity {

    /**
     * Request code passed to requestPermissions; the result handler does not check it.
     */
    private static final int REQUEST_PERMISSIONS = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teach_permissions);

        Button button = (Button) findViewById(R.id.bn_grant_permissions);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityCompat.requestPermissions(TeachPermissionsActivity.this,
                        MissingPermissionsActivity.getMissingPermissions(getApplicationContext()), REQUEST_PERMISSIONS);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // grantResults is not read; the permission state is checked again instead, so the choice
        // of screen reflects the grants as they stand now.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (MissingPermissionsActivity.getMissingPermissions(getApplicationContext()).length == 0) {
            startActivity(new Intent(this, LaunchActivity.class));
        } else {
            startActivity(new Intent(this, MissingPermissionsActivity.class));
        }
        // Finishing on both paths takes this screen off the back stack.
        finish();
    }
}
