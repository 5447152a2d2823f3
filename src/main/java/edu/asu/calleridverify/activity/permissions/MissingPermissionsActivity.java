package edu.asu.calleridverify.activity.permissions;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.widget.TextView;

import com.prirovel.mobile.verification.PermissionUtil;

import edu.asu.calleridverify.BuildConfig;
import edu.asu.calleridverify.R;

/**
 * Shown after the participant refused a permission; lists the permissions still missing.
 */
public class MissingPermissionsActivity extends AppCompatActivity {

    /**
     * The permissions the app needs but has not been granted; with debug logging on, this includes
     * external storage.
     */
    public static String[] getMissingPermissions(Context context) {
        return PermissionUtil.getMissingPermissions(context, BuildConfig.IS_DEBUG_LOGGING_ENABLED);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_missing_permissions);

        ((TextView) findViewById(R.id.tv_missing_permissions)).setText("This app cannot run without these permissions:\n"
                + TextUtils.join("\n", getMissingPermissions(getApplicationContext())));
    }
}
