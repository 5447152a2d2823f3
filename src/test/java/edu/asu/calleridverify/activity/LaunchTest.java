/*
 * Robolectric tests of the first screens. LaunchActivity goes to the consent screen when
 * READ_PHONE_STATE and RECEIVE_SMS are both granted, and to TeachPermissionsActivity otherwise. A
 * refusal there leads to MissingPermissionsActivity, and once consent is given
 * GetSocialConsentActivity forwards straight to VerifyPhoneActivity. Each check reads the intent
 * an activity started through next rather than running the started screen, so a test that needs
 * that screen builds it afresh with start; both helpers are public static and reused by the other
 * activity tests.
 */
package edu.asu.calleridverify.activity;

import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.RECEIVE_SMS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.TextView;

import edu.asu.calleridverify.R;
import edu.asu.calleridverify.activity.permissions.MissingPermissionsActivity;
import edu.asu.calleridverify.activity.permissions.TeachPermissionsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

/** Launch routing, the permission screens and consent. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs the full Robolectric lifecycle through setup, so any routing done while the activity is
     * created has already happened when it returns.
     */
    public static <T extends Activity> T start(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    /**
     * Takes the next queued started intent off the shadow, so each call consumes one; if nothing
     * was started, the null intent makes getComponent throw and the test fails.
     */
    public static String next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void launchWithAllPermissionsGoesToConsent() {
        shadowOf(app).grantPermissions(READ_PHONE_STATE, RECEIVE_SMS);
        LaunchActivity launch = start(LaunchActivity.class);
        assertEquals(GetSocialConsentActivity.class.getName(), next(launch));
        assertTrue(launch.isFinishing());
    }

    @Test
    public void missingPermissionIsAskedForAndARefusalListed() {
        // Only READ_PHONE_STATE is granted, so launch goes to TeachPermissionsActivity and its
        // grant button must ask for RECEIVE_SMS alone.
        shadowOf(app).grantPermissions(READ_PHONE_STATE);
        assertEquals(TeachPermissionsActivity.class.getName(), next(start(LaunchActivity.class)));

        TeachPermissionsActivity teach = start(TeachPermissionsActivity.class);
        teach.findViewById(R.id.bn_grant_permissions).performClick();
        PermissionsRequest request = shadowOf(teach).getLastRequestedPermission();
        assertArrayEquals(new String[] {RECEIVE_SMS}, request.requestedPermissions);
        // Robolectric records the request but answers nothing, so the result is handed in by hand,
        // here a denial.
        teach.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(MissingPermissionsActivity.class.getName(), next(teach));
        // A new MissingPermissionsActivity names RECEIVE_SMS, which is still not granted, and
        // leaves out the granted READ_PHONE_STATE.
        String listed = ((TextView) start(MissingPermissionsActivity.class).findViewById(R.id.tv_missing_permissions)).getText().toString();
        assertTrue(listed.contains(RECEIVE_SMS));
        assertFalse(listed.contains(READ_PHONE_STATE));

        teach = start(TeachPermissionsActivity.class);
        teach.findViewById(R.id.bn_grant_permissions).performClick();
        // Granted on the shadow before the result arrives, so a check of the permission at that
        // point sees it held.
        shadowOf(app).grantPermissions(RECEIVE_SMS);
        // The first round's request code and permissions are passed again, this time with a grant;
        // the screen then hands back to LaunchActivity and finishes.
        teach.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(LaunchActivity.class.getName(), next(teach));
        assertTrue(teach.isFinishing());
    }

    @Test
    public void consentIsAskedOnce() throws Exception {
        GetSocialConsentActivity consent = start(GetSocialConsentActivity.class);
        assertEquals("file:///android_asset/consent_description.htm",
                shadowOf((WebView) consent.findViewById(R.id.wv_consent_description)).getLastLoadedUrl());
        // read returns -1 on an empty stream, so a positive first byte shows the asset exists and
        // has content.
        assertTrue(app.getAssets().open("consent_description.htm").read() > 0);
        consent.findViewById(R.id.bn_agree).performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("hsc", false));
        assertEquals(VerifyPhoneActivity.class.getName(), next(consent));

        // The hsc flag set above stays in the default preferences, so this launch skips the
        // consent layout, leaving no bn_agree view, and forwards at once.
        GetSocialConsentActivity again = start(GetSocialConsentActivity.class);
        assertNull(again.findViewById(R.id.bn_agree));
        assertEquals(VerifyPhoneActivity.class.getName(), next(again));
        assertTrue(again.isFinishing());
    }
}
