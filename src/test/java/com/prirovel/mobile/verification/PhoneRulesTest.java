/*
 * Checks the SDK's input rules without any network access. These cover how phone numbers are
 * normalized, how a code is cut from an SMS body or a calling number, and how PhoneNumberUtil
 * builds regional and combined numbers from the TelephonyManager state. The state is set through
 * Robolectric's shadow. The last test covers which permissions PermissionUtil reports, in what
 * order, and which of them each feature needs.
 */
package com.prirovel.mobile.verification;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

import testsupport.StandIns;

/** Phone numbers, permissions and the codes taken from an SMS or a calling number. */
@RunWith(RobolectricTestRunner.class)
public class PhoneRulesTest {
    /**
     * Robolectric's application. Its shadow is used below to set permissions and the telephony
     * state.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startProcess() {
        // Runs before every test, because the constructors and utilities below are used inside a
        // process set up the way StandIns does it.
        StandIns.startProcess();
    }

    @Test
    public void normalizesPhoneNumbers() {
        // Drops the '+', spaces and leading zeros: "+0044 20 7946" becomes "44207946".
        assertEquals("44207946", Verification.normalizePhoneNumber("+0044 20 7946"));
        // Dashes are kept, so only some characters are removed.
        assertEquals("1-555", Verification.normalizePhoneNumber("1-555"));
        // Null and empty input come back as they are. So do "+" and "000", which would strip to
        // nothing, instead of coming back as an empty string.
        for (String unchanged : new String[] {null, "", "+", "000"}) {
            assertEquals(unchanged, Verification.normalizePhoneNumber(unchanged));
        }
    }

    @Test
    public void smsCodeFollowsTheLastKey() throws Exception {
        AutoSMSVerification sms = new AutoSMSVerification(StandIns.jwt(), new StandIns.Listener(), "15550100199");
        // With two "K:" entries, the code after the last one wins: "99", not "12ab".
        assertEquals("99", sms.extractCode("K:12ab K:99", "K"));
        // The code is whatever follows "key:", and lower-case hex letters count.
        assertEquals("4f2a", sms.extractCode("Your code 7788:4f2a", "7788"));
        // Upper-case letters after the key give no code at all.
        assertNull(sms.extractCode("7788:AB", "7788"));
        // A line break ends the code.
        assertEquals("12", sms.extractCode("Your code\n7788:12\n", "7788"));
        assertNull(sms.extractCode(null, "7788"));
    }

    @Test
    public void smsBodyComesFromASinglePdu() throws Exception {
        AutoSMSVerification sms = new AutoSMSVerification(StandIns.jwt(), new StandIns.Listener(), "15550100199");
        // The body is read from the PDU extras of an SMS_RECEIVED intent that StandIns builds.
        assertEquals("7788:4f2a", sms.extractSmsBody(StandIns.smsIntent("15550000000", "7788:4f2a").getExtras()));
        // Null extras give null rather than an exception.
        assertNull(sms.extractSmsBody(null));
    }

    @Test
    public void callCodeIsFiveCharactersAfterTheCallerId() throws Exception {
        AutoVoiceVerification voice = new AutoVoiceVerification(StandIns.jwt(), new StandIns.Listener(), "15550100199");
        // "1555" is found inside "9915551234567", and the five characters after it, "12345", are
        // the code.
        assertEquals("12345", voice.extractCode("9915551234567", "1555"));
        // Only "12" follows the caller id, which is fewer than five characters, so there is no
        // code.
        assertNull(voice.extractCode("99155512", "1555"));
        // The number contains "555" but never "1555", so nothing matches.
        assertNull(voice.extractCode("4445551234567", "1555"));
    }

    @Test
    public void regionalNumberDropsTheCountryCodeUnlessCdma() {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        ShadowTelephonyManager shadow = shadowOf(tm);
        // The network ISO decides which country code is treated as the device's own.
        shadow.setNetworkCountryIso("us");
        shadow.setLine1Number("+1 (555) 010-0199");
        shadow.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        PhoneNumberUtil util = new PhoneNumberUtil(app);
        assertTrue(util.deviceHasPhoneNumber());
        // On GSM, the leading country code 1 is dropped from "+1 (555) 010-0199", leaving
        // "5550100199".
        assertEquals("5550100199", util.getRegionalPhoneNumber());
        assertEquals("15550100199", util.getCombinedCountryCodePhoneNumber());
        // An unknown ISO gives an empty string, not null.
        assertEquals("44", util.getCountryCode("gb"));
        assertEquals("", util.getCountryCode("zz"));
        shadow.setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        shadow.setSimCountryIso("gb");
        // On CDMA, the regional number keeps the country code: "15550100199".
        assertEquals("15550100199", util.getRegionalPhoneNumber());
        // With the SIM ISO set to gb, the pair's country part becomes "44".
        assertEquals("44", util.getSeparatedPhoneNumberPair().first);
        shadow.setLine1Number("");
        // An empty line number means the device has no phone number, and the regional number is
        // empty.
        assertFalse(util.deviceHasPhoneNumber());
        assertEquals("", util.getRegionalPhoneNumber());
    }

    @Test
    public void reportsMissingPermissionsInOrder() {
        // Three permissions are denied, but the default list below leaves storage out.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECEIVE_SMS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Order matters: READ_PHONE_STATE comes first, then RECEIVE_SMS.
        assertArrayEquals(new String[] {Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECEIVE_SMS},
                PermissionUtil.getMissingPermissions(app));
        // Passing true adds WRITE_EXTERNAL_STORAGE, which gives three entries.
        assertEquals(3, PermissionUtil.getMissingPermissions(app, true).length);
        assertFalse(PermissionUtil.hasAutoSmsPermissions(app));
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS);
        // The SMS path needs only RECEIVE_SMS, even while READ_PHONE_STATE is still denied.
        assertTrue(PermissionUtil.hasAutoSmsPermissions(app));
        // The voice path still fails, because READ_PHONE_STATE is denied.
        assertFalse(PermissionUtil.hasAutoVoicePermissions(app));
        // After the grant, only the two remaining permissions are listed, still in order.
        assertArrayEquals(new String[] {Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                PermissionUtil.getMissingPermissions(app, true));
        // Debug logging depends on the storage permission, which is still denied.
        assertFalse(PermissionUtil.hasDebugLoggingPermissions(app));
    }
}
