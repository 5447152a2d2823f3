/*
 * Entry screen that stores the package name and the default shared preferences in static fields,
 * then on each resume routes onward. While MissingPermissionsActivity reports any permission still
 * missing it opens the permissions tutorial, otherwise the consent step.
 */
package edu.asu.calleridverify.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import edu.asu.calleridverify.R;
import edu.asu.calleridverify.activity.permissions.MissingPermissionsActivity;
import edu.asu.calleridverify.activity.permissions.TeachPermissionsActivity;

import java.util.Arrays;

public class LaunchActivity extends AppCompatActivity {

    private static final String TAG = LaunchActivity.class.getSimpleName();

    /**
     * Both are assigned only in onCreate, so they stay null until this activity has been created
     * at least once in the process.
     */
    public static String PACKAGE_NAME;
    public static SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);

        PACKAGE_NAME = getApplicationContext().getPackageName();
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checked in onResume rather than onCreate so the result reflects permissions as they
        // stand when the screen becomes visible.
        String[] unapproved_permissions = MissingPermissionsActivity.getMissingPermissions(getApplicationContext());
        Log.d(TAG, "Unapproved permissions: " + Arrays.toString(unapproved_permissions));
        if (unapproved_permissions.length > 0) {
            // need some permissions; teach the user why
            startActivity(new Intent(this, TeachPermissionsActivity.class));
            // Both branches finish, so this screen never stays in the back stack.
            finish();
        } else {
            // do everything else
            startActivity(new Intent(this, GetSocialConsentActivity.class));
            finish();
        }
    }
}
