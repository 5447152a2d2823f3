/*
 * Sends an already verified device straight on to the demographics screen. Otherwise it lets the
 * participant type a number and start an SMS or call verification, whose stage callbacks update
 * the status line. The number is kept in a field when a run starts and is stored only when
 * onSuccess arrives. Both buttons stay off during a run and come back on after a stage fails.
 */
package edu.asu.calleridverify.activity;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.prirovel.mobile.verification.AutoSMSVerification;
import com.prirovel.mobile.verification.AutoVoiceVerification;
import com.prirovel.mobile.verification.Verification;
import com.prirovel.mobile.verification.VerificationError;
import com.prirovel.mobile.verification.VerificationListener;
import com.prirovel.mobile.verification.VerificationStage;

import edu.asu.calleridverify.BuildConfig;
import edu.asu.calleridverify.R;
import edu.asu.calleridverify.util.SharePrefsKeys;

/**
 * Verifies the participant's phone number by SMS or by call. A verified number is stored as "phn",
 * and later launches go straight on to the demographics screen.
 */
public class VerifyPhoneActivity extends AppCompatActivity implements VerificationListener {

    private EditText etPhone;
    private Button bnSms;
    private Button bnCall;
    private TextView tvStatus;
    private String phone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any stored value, even an empty one, counts as verified; only a missing key shows the
        // form.
        if (PreferenceManager.getDefaultSharedPreferences(this).getString(SharePrefsKeys.KEY_STR_VERIFIED_PHONE, null) != null) {
            // the phone number has already been verified
            startActivity(new Intent(this, GetDemographicsActivity.class));
            // finish and return stop the layout and listeners from being set up for a screen that
            // is already leaving.
            finish();
            return;
        }
        setContentView(R.layout.activity_verify_phone);

        etPhone = (EditText) findViewById(R.id.et_phone);
        bnSms = (Button) findViewById(R.id.bn_verify_sms);
        bnCall = (Button) findViewById(R.id.bn_verify_call);
        tvStatus = (TextView) findViewById(R.id.tv_status);

        // One listener serves both buttons, and the button pressed picks the verification type.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both buttons go off so that a second run cannot start while one is in progress.
                bnSms.setEnabled(false);
                bnCall.setEnabled(false);
                // Kept in a field because onSuccess, called later, stores this exact trimmed
                // number.
                phone = etPhone.getText().toString().trim();

                // Any view other than the SMS button, which here means the call button, starts a
                // voice verification. This activity is passed as the listener for every stage
                // callback.
                Verification verification = view == bnSms
                        ? new AutoSMSVerification(BuildConfig.JWT_SERVER_URL, VerifyPhoneActivity.this, phone)
                        : new AutoVoiceVerification(BuildConfig.JWT_SERVER_URL, VerifyPhoneActivity.this, phone);
                verification.setDebugLogging(BuildConfig.IS_DEBUG_LOGGING_ENABLED);
                verification.startAsync();
            }
        };
        bnSms.setOnClickListener(listener);
        bnCall.setOnClickListener(listener);
    }

    @Override
    public void onSuccess() {
        // Saving the number here is what makes the next launch skip this screen in onCreate.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString(SharePrefsKeys.KEY_STR_VERIFIED_PHONE, phone).apply();
        tvStatus.setText("Phone number verified");
        startActivity(new Intent(this, GetDemographicsActivity.class));
        finish();
    }

    @Override
    public void onStageStart(int stage) {
        tvStatus.setText(VerificationStage.getDescription(stage) + "...");
    }

    @Override
    public void onStageSuccess(int stage) {
        tvStatus.setText(VerificationStage.getDescription(stage) + ": done");
    }

    @Override
    public void onStageFailure(int stage, VerificationError error) {
        tvStatus.setText("Verification failed at " + VerificationStage.getDescription(stage) + ": "
                + error.getErrorType() + ". Please try again.");
        // Turned back on so the participant can start another run by either method.
        bnSms.setEnabled(true);
        bnCall.setEnabled(true);
    }
}
