/*
 * Shows the consent page bundled in the app's assets until the participant agrees, then records
 * agreement in the default shared preferences and moves on to phone verification. Once the flag is
 * stored, later launches go straight to VerifyPhoneActivity without showing the page.
 */
package edu.asu.calleridverify.activity;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import edu.asu.calleridverify.R;
import edu.asu.calleridverify.util.SharePrefsKeys;

public class GetSocialConsentActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Defaults to false, so a fresh install or cleared app data always shows the consent page.
        boolean has_social_consent = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(SharePrefsKeys.KEY_BOL_HAS_SOCIAL_CONSENT, false);

        if (has_social_consent) {
            // consent has already been obtained
            Intent intent = new Intent(this, VerifyPhoneActivity.class);
            startActivity(intent);
            finish();
        } else {
            // consent has not yet been obtained
            setContentView(R.layout.activity_get_consent);
            ((WebView) findViewById(R.id.wv_consent_description)).loadUrl("file:///android_asset/consent_description.htm");

            Button button = (Button)findViewById(R.id.bn_agree);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The flag is saved before leaving, so once the participant has agreed this
                    // screen is not shown again.
                    PreferenceManager.getDefaultSharedPreferences(GetSocialConsentActivity.this).edit().putBoolean(SharePrefsKeys.KEY_BOL_HAS_SOCIAL_CONSENT, true).apply();

                    // start the next activity
                    Intent intent = new Intent(GetSocialConsentActivity.this, VerifyPhoneActivity.class);
                    startActivity(intent);
                    // finish() removes the consent screen, so back from verification does not
                    // return to it.
                    finish();
                }
            });
        }
    }
}
