/*
 * Gathers device, app, network and telephony facts once, in the constructor, and exposes them as
 * string maps of request parameters. Build constants, Settings, ConnectivityManager and
 * TelephonyManager fill plain fields, and three static lookup maps turn the integer network, phone
 * and connection types into readable names. The device id, IMSI, voice mail number and phone
 * numbers are read only when PermissionUtil reports the phone-state permission; from API 22 on, up
 * to three active SIM subscriptions are read as well. toParameterMap builds the full map once and
 * caches it, preferring per-SIM values over single-device ones, while toSummaryMap builds a
 * smaller new map on each call.
 */
package com.prirovel.mobile.verification;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("deprecation")
final class DeviceInfo {
    /**
     * Filled by the first call to toParameterMap and reused afterwards, so it shows the fields as
     * they stood at that first call.
     */
    protected HashMap<String, String> parameters;

    protected String androidId;
    protected int appVersion;
    protected String appName;
    protected int callState;
    protected String carrier;
    protected String countryCode;
    protected int dataState;
    /**
     * ConnectivityManager type of the active network, or -1 when there is none.
     */
    protected int connectionType;
    protected String device;
    /**
     * deviceId, imsi and voiceMailNumber stay null unless the phone-state permission is granted.
     */
    protected String deviceId;
    protected boolean hasDialer;
    protected String imsi;
    protected boolean isRoaming;
    protected boolean isSmsCapable;
    protected boolean isVoiceCapable;
    protected String manufacturer;
    protected String model;
    /**
     * Stored as strings so that a missing code can be null; mnc keeps its leading zeros only when
     * it comes from the operator string or from the 0xFFFF case.
     */
    protected String mcc;
    protected String mnc;
    protected int networkType;
    protected String osBuildNumber;
    protected String osVersion;
    /**
     * countryCode and devicePhoneNumber are set only when no SIM subscription was loaded and
     * PhoneNumberUtil reports a number.
     */
    protected String devicePhoneNumber;
    protected int phoneType;
    protected int platformVersion;
    protected int simState;
    protected String voiceMailNumber;

    /**
     * Readable forms of the three integer types; each is null when its value has no entry in the
     * lookup map.
     */
    protected String networkTypeName = null;
    protected String phoneTypeName = null;
    protected String connectionTypeName = null;

    /**
     * Slots for at most three SIMs; only the indexes below simCount are filled, and the rest stay
     * null.
     */
    protected String[] simCountryCodes = new String[3];
    protected String[] simPhoneNumbers = new String[3];
    protected String[] simMccs = new String[3];
    protected String[] simMncs = new String[3];
    /**
     * Stays zero below API 22, without the phone-state permission, or with no active subscription.
     * Its value decides which mcc, mnc, country-code and phone-number keys toParameterMap sends.
     */
    protected int simCount = 0;

    /**
     * Maps each listed TelephonyManager network-type constant to its name; a code missing from the
     * map yields null.
     */
    private static final HashMap<Integer, String> networkTypeNames = new HashMap<>();

    static {
        networkTypeNames.put(TelephonyManager.NETWORK_TYPE_1xRTT,
                "NETWORK_TYPE_1xRTT");
        networkTypeNames.put(TelephonyManager.NETWORK_TYPE_CDMA,
                "NETWORK_TYPE_CDMA");
        networkTypeNames.put(TelephonyManager.NETWORK_TYPE_EDGE,
                "NETWORK_TYPE_EDGE");
        networkTypeNames.put(TelephonyManager.NETWORK_TYPE_EHRPD,
                "NETWORK_TYPE_EHRPD");
        networkTypeNames.put(TelephonyManager.NETWORK_TYPE_EVDO_0,
                "NETWORK_TYPE_EVDO_0");
        networkTypeNames.put(TelephonyManager.NETWORK_TYPE_EVDO_A,
                "NETWORK_TYPE_EVDO_A");
        networkTypeNames.put(TelephonyManager.NETWORK_TYPE_EVDO_B,
                "NETWORK_TYPE_EVDO_B");
        networkTypeNames.put(TelephonyManager.NETWORK_TYPE_GPRS,
                "NETWORK_TYPE_GPRS");
        networkTypeNames.put(TelephonyManager.NETWORK_TYPE_HSDPA,
                "NETWORK_TYPE_HSDPA");
        networkTypeNames.put(TelephonyManager.NETWORK_TYPE_HSPA,
                "NETWORK_TYPE_HSPA");
        networkTypeNames.put(TelephonyManager.NETWORK_TYPE_HSPAP,
                "NETWORK_TYPE_HSPAP");
        networkTypeNames.put(TelephonyManager.NETWORK_TYPE_HSUPA,
                "NETWORK_TYPE_HSUPA");
        networkTypeNames.put(TelephonyManager.NETWORK_TYPE_IDEN,
                "NETWORK_TYPE_IDEN");
        networkTypeNames.put(TelephonyManager.NETWORK_TYPE_LTE,
                "NETWORK_TYPE_LTE");
        networkTypeNames.put(TelephonyManager.NETWORK_TYPE_UMTS,
                "NETWORK_TYPE_UMTS");
        networkTypeNames.put(TelephonyManager.NETWORK_TYPE_UNKNOWN,
                "NETWORK_TYPE_UNKNOWN");
        networkTypeNames.put(TelephonyManager.NETWORK_TYPE_TD_SCDMA,
                "NETWORK_TYPE_TD_SCDMA");
        networkTypeNames.put(TelephonyManager.NETWORK_TYPE_IWLAN,
                "NETWORK_TYPE_IWLAN");
    }

    private static final HashMap<Integer, String> phoneTypeNames = new HashMap<>();

    static {
        phoneTypeNames.put(TelephonyManager.PHONE_TYPE_NONE,
                "PHONE_TYPE_NONE");
        phoneTypeNames.put(TelephonyManager.PHONE_TYPE_GSM,
                "PHONE_TYPE_GSM");
        phoneTypeNames.put(TelephonyManager.PHONE_TYPE_CDMA,
                "PHONE_TYPE_CDMA");
        phoneTypeNames.put(TelephonyManager.PHONE_TYPE_SIP,
                "PHONE_TYPE_SIP");
    }

    private static final HashMap<Integer, String> connectionTypeNames = new HashMap<>();

    static {
        connectionTypeNames.put(ConnectivityManager.TYPE_DUMMY,
                "TYPE_DUMMY");
        connectionTypeNames.put(ConnectivityManager.TYPE_BLUETOOTH,
                "TYPE_BLUETOOTH");
        connectionTypeNames.put(ConnectivityManager.TYPE_ETHERNET,
                "TYPE_ETHERNET");
        connectionTypeNames.put(ConnectivityManager.TYPE_MOBILE,
                "TYPE_MOBILE");
        connectionTypeNames.put(ConnectivityManager.TYPE_MOBILE_DUN,
                "TYPE_MOBILE_DUN");
        connectionTypeNames.put(ConnectivityManager.TYPE_VPN,
                "TYPE_VPN");
        connectionTypeNames.put(ConnectivityManager.TYPE_WIMAX,
                "TYPE_WIMAX");
        connectionTypeNames.put(ConnectivityManager.TYPE_WIFI,
                "TYPE_WIFI");
        // -1 is the value the constructor uses when there is no active network, so that case maps
        // to TYPE_UNKNOWN.
        connectionTypeNames.put(-1,
                "TYPE_UNKNOWN");
    }

    /**
     * Reads everything synchronously; the context must supply the connectivity and telephony
     * services, because both managers are used without a null check.
     */
    protected DeviceInfo(Context context, VerificationLogger logger) {
        // device related info
        this.model = Build.MODEL;
        this.device = Build.DEVICE;
        this.manufacturer = Build.MANUFACTURER;
        this.osBuildNumber = Build.DISPLAY;
        this.osVersion = Build.VERSION.RELEASE;
        this.platformVersion = Build.VERSION.SDK_INT;

        // app related info
        this.androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        this.appName = context.getPackageName();
        this.appVersion = getAppVersionCode(context);

        // network related info
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        this.connectionType = (ni != null) ? ni.getType() : -1;
        this.connectionTypeName = connectionTypeNames.get(this.connectionType);

        // telephony related info
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        this.callState = tm.getCallState();
        this.dataState = tm.getDataState();
        this.carrier = tm.getNetworkOperatorName();

        String networkOperator = tm.getNetworkOperator();
        if (networkOperator == null || networkOperator.isEmpty()) {
            // no operator code from the TelephonyManager, so fall back
            // to the mcc/mnc of the resources' configuration
            int mcc = context.getResources().getConfiguration().mcc;
            int mnc = context.getResources().getConfiguration().mnc;
            // A configuration mcc of 0 means unset, so it becomes null rather than "0".
            this.mcc = (mcc == 0) ? null : Integer.toString(mcc);
            if (mnc == 0) {
                this.mnc = null;
            } else if (mnc == 0xFFFF) {
                // 0xFFFF is how the configuration reports an mnc of 00
                this.mnc = "00";
            } else {
                this.mnc = Integer.toString(mnc);
            }
        } else {
            // The operator code is the mcc followed by the mnc. For example, "310260" splits into
            // mcc "310" and mnc "260".
            if (networkOperator.length() > 3) {
                this.mcc = networkOperator.substring(0, 3);
                this.mnc = networkOperator.substring(3);
            } else {
                // an operator code of three digits or fewer is taken
                // as the mcc alone
                this.mcc = networkOperator;
                this.mnc = null;
            }
        }

        this.isRoaming = tm.isNetworkRoaming();
        // Below API 22 both flags are taken as true without asking TelephonyManager.
        this.isSmsCapable = (Build.VERSION.SDK_INT < 22) || tm.isSmsCapable();
        this.isVoiceCapable = (Build.VERSION.SDK_INT < 22) || tm.isVoiceCapable();

        this.networkType = tm.getNetworkType();
        this.networkTypeName = networkTypeNames.get(this.networkType);

        this.phoneType = tm.getPhoneType();
        this.phoneTypeName = phoneTypeNames.get(this.phoneType);

        this.simState = tm.getSimState();

        // Everything in this block needs the phone-state permission; without it these fields keep
        // their null defaults and simCount stays 0.
        if (PermissionUtil.hasPhoneStatePermission(context)) {
            this.deviceId = tm.getDeviceId();
            this.voiceMailNumber = tm.getVoiceMailNumber();
            this.imsi = tm.getSubscriberId();
            PhoneNumberUtil phoneNumberUtil = new PhoneNumberUtil(tm, logger);
            // the SubscriptionManager is only used from API 22 on
            loadSubscriptions(phoneNumberUtil, context);

            // The single-device number lookup is a fallback, used only when no subscription was
            // read, for example below API 22 or when none is active.
            if (this.simCount == 0) {
                if (phoneNumberUtil.deviceHasPhoneNumber()) {
                    countryCode = phoneNumberUtil.getCountryCode();
                    devicePhoneNumber = phoneNumberUtil.getRegionalPhoneNumber();
                }
            }
        }

        // Worked out last and regardless of the permission check.
        this.hasDialer = canDial(context);
    }

    @TargetApi(22)
    private void loadSubscriptions(PhoneNumberUtil phoneNumberUtil, Context context) {
        if (Build.VERSION.SDK_INT >= 22) {
            SubscriptionManager subscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            List<SubscriptionInfo> activeSubscriptions = subscriptionManager.getActiveSubscriptionInfoList();
            // the list is null when there is no active subscription
            if (activeSubscriptions == null) {
                return;
            }
            // Capped at the three array slots. For example, four active subscriptions fill slots 0
            // to 2 in list order, and the fourth is ignored.
            this.simCount = Math.min(activeSubscriptions.size(), 3);
            for (int i = 0; i < simCount; i++) {
                SubscriptionInfo sub = activeSubscriptions.get(i);
                this.simCountryCodes[i] = phoneNumberUtil.getCountryCode(sub.getCountryIso());
                this.simPhoneNumbers[i] = phoneNumberUtil.getRegionalPhoneNumber(sub.getNumber());
                // The mcc and mnc come back as ints, so they become plain decimal strings; for
                // example, an mnc of 5 becomes "5" with no padding.
                this.simMccs[i] = Integer.toString(sub.getMcc());
                this.simMncs[i] = Integer.toString(sub.getMnc());
            }
        }
    }

    /**
     * Returns false on any exception, so a failing package query cannot break construction.
     */
    private static Boolean canDial(Context context) {
        boolean canDial = false;

        try {
            // if an app on the device handles a DIAL intent
            // then we can "dial"
            PackageManager pm = context.getPackageManager();
            // MATCH_DEFAULT_ONLY limits the match to activities that accept the default category,
            // as implicit intents started with startActivity require.
            canDial = pm.resolveActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:3334444")),
                    PackageManager.MATCH_DEFAULT_ONLY) != null;

        } catch (Exception ex) {
            canDial = false;
        }

        return canDial;
    }

    /**
     * Returns -1 when the package lookup fails, and toParameterMap then sends it as "-1".
     */
    private static int getAppVersionCode(Context context) {
        int versionCode = -1;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (Exception ex) {
            // the version code stays -1
        }

        return versionCode;
    }

    /**
     * Returns the cached map itself, not a copy, so a caller that edits it changes what later
     * calls return.
     */
    final HashMap<String, String> toParameterMap() {
        // if the hashmap isn't set the first time then generate it
        // otherwise use the values set the first time
        if (this.parameters == null) {
            this.parameters = new HashMap<>();
            this.parameters.put("android_id", this.androidId);
            this.parameters.put("app_name", this.appName);
            // Int and boolean fields are sent as strings; object fields may be null, and HashMap
            // stores them as null values.
            this.parameters.put("app_version", Integer.toString(this.appVersion));
            this.parameters.put("call_state", Integer.toString(this.callState));
            this.parameters.put("carrier", this.carrier);
            this.parameters.put("data_state", Integer.toString(this.dataState));
            this.parameters.put("connection_type", Integer.toString(this.connectionType));
            this.parameters.put("device", this.device);
            this.parameters.put("device_id", this.deviceId);
            this.parameters.put("has_dialer", Boolean.toString(this.hasDialer));
            this.parameters.put("imsi", this.imsi);
            this.parameters.put("is_roaming", Boolean.toString(this.isRoaming));
            this.parameters.put("is_sms_capable", Boolean.toString(this.isSmsCapable));
            this.parameters.put("is_voice_capable", Boolean.toString(this.isVoiceCapable));
            this.parameters.put("manufacturer", this.manufacturer);
            this.parameters.put("model", this.model);
            this.parameters.put("network_type", Integer.toString(this.networkType));
            this.parameters.put("os_build_number", this.osBuildNumber);
            this.parameters.put("os_version", this.osVersion);
            this.parameters.put("phone_type", Integer.toString(this.phoneType));
            this.parameters.put("platform_version", Integer.toString(this.platformVersion));
            this.parameters.put("sim_state", Integer.toString(this.simState));
            this.parameters.put("voice_mail_phone_number", this.voiceMailNumber);

            // When SIMs were read, the first SIM's values fill the same keys the single-device
            // values would use. For example, a simCount of 2 sends mcc and mcc2 but no mcc3.
            if (this.simCount == 0) {
                this.parameters.put("mcc", this.mcc);
                this.parameters.put("mnc", this.mnc);
                this.parameters.put("device_icc", this.countryCode);
                this.parameters.put("device_phone_number", this.devicePhoneNumber);
            }
            if (this.simCount > 0) {
                this.parameters.put("mcc", this.simMccs[0]);
                this.parameters.put("mnc", this.simMncs[0]);
                this.parameters.put("device_icc", this.simCountryCodes[0]);
                this.parameters.put("device_phone_number", this.simPhoneNumbers[0]);
            }
            if (this.simCount >= 2) {
                this.parameters.put("mcc2", this.simMccs[1]);
                this.parameters.put("mnc2", this.simMncs[1]);
                this.parameters.put("device_icc2", this.simCountryCodes[1]);
                this.parameters.put("device_phone_number2", this.simPhoneNumbers[1]);
            }
            if (this.simCount >= 3) {
                this.parameters.put("mcc3", this.simMccs[2]);
                this.parameters.put("mnc3", this.simMncs[2]);
                this.parameters.put("device_icc3", this.simCountryCodes[2]);
                this.parameters.put("device_phone_number3", this.simPhoneNumbers[2]);
            }

            this.parameters.put("network_type_string", this.networkTypeName);
            this.parameters.put("phone_type_string", this.phoneTypeName);
            this.parameters.put("connection_type_string", this.connectionTypeName);
        }

        return parameters;
    }

    @NonNull
    final Map<String, String> toSummaryMap() {
        Map<String, String> deviceMap = new HashMap<>();
        deviceMap.put("app_name", appName);
        deviceMap.put("app_version", Integer.toString(appVersion));
        deviceMap.put("carrier", carrier);
        deviceMap.put("mcc", mcc);
        deviceMap.put("mnc", mnc);
        deviceMap.put("connection_type", Integer.toString(connectionType));
        deviceMap.put("device", device);
        deviceMap.put("manufacturer", manufacturer);
        deviceMap.put("model", model);
        deviceMap.put("network_type", Integer.toString(networkType));
        deviceMap.put("os_build_number", osBuildNumber);
        deviceMap.put("os_version", osVersion);
        deviceMap.put("phone_type", Integer.toString(phoneType));
        deviceMap.put("platform_version", Integer.toString(platformVersion));
        return deviceMap;
    }
}
