/*
 * Reports which Android runtime permissions the verification flow lacks. A fixed array per feature
 * goes through findMissingPermissions, which asks PermissionChecker about each entry and keeps the
 * ones not granted, and the two auto has-methods reduce that result to an emptiness test.
 * Everything here is static and keeps no state, so calls need no particular order.
 */
package com.prirovel.mobile.verification;

import android.Manifest;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.PermissionChecker;

import java.util.ArrayList;

public class PermissionUtil {

    private PermissionUtil() {

    }

    private static final String[] autoSmsPermissions = { Manifest.permission.RECEIVE_SMS };
    private static final String[] autoVoicePermissions = { Manifest.permission.READ_PHONE_STATE };
    /**
     * Both permissions the default getMissingPermissions call checks, phone state first.
     */
    private static final String[] smsAndPhoneStatePermissions =
            { Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECEIVE_SMS };

    /**
     * The default set plus external-storage write access, checked when debug logging is requested.
     */
    private static final String[] debugLoggingPermissions =
            { Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECEIVE_SMS,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE };

    /**
     * Keeps the order of the input array and returns an empty array, not null, when every
     * permission is granted; for example, with only RECEIVE_SMS granted,
     * smsAndPhoneStatePermissions yields just READ_PHONE_STATE.
     */
    private static String[] findMissingPermissions(Context context, String[] permissions) {
        ArrayList<String> missingPermissions = new ArrayList<String>();

        for (String permission : permissions) {
            boolean permissionGranted = isPermissionGranted(context, permission);
            if (!permissionGranted) {
                missingPermissions.add(permission);
            }
        }

        return missingPermissions.toArray(new String[missingPermissions.size()]);
    }

    @NonNull
    public static String[] getMissingAutoSmsPermissions(@NonNull Context context) {
        return findMissingPermissions(context, autoSmsPermissions);
    }

    @NonNull
    public static boolean hasAutoSmsPermissions(@NonNull Context context) {
        return getMissingAutoSmsPermissions(context).length == 0;
    }

    @NonNull
    public static String[] getMissingAutoVoicePermissions(@NonNull Context context) {
        return findMissingPermissions(context, autoVoicePermissions);
    }

    public static boolean hasAutoVoicePermissions(@NonNull Context context) {
        return getMissingAutoVoicePermissions(context).length == 0;
    }

    @NonNull
    public static String[] getMissingPermissions(@NonNull Context context) {
        return getMissingPermissions(context, false);
    }

    /**
     * Chooses between the two combined sets; with the flag set the result may also contain
     * WRITE_EXTERNAL_STORAGE.
     */
    @NonNull
    public static String[] getMissingPermissions(@NonNull Context context,
                                                 @NonNull boolean includeDebugLogPermission) {
        String[] missingPermissions;

        if (includeDebugLogPermission) {
            missingPermissions = findMissingPermissions(context, debugLoggingPermissions);
        } else {
            missingPermissions = findMissingPermissions(context, smsAndPhoneStatePermissions);
        }

        return missingPermissions;
    }

    /**
     * Checks only the storage permission, unlike the debug set, which also holds the phone-state
     * and SMS permissions.
     */
    public static boolean hasDebugLoggingPermissions(Context context) {
        return isPermissionGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    static boolean hasPhoneStatePermission(Context context) {
        return isPermissionGranted(
                context, Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * Any PermissionChecker result other than PERMISSION_GRANTED counts as not granted.
     */
    private static boolean isPermissionGranted(Context context, String permissionName) {
        return PermissionChecker.checkSelfPermission(context, permissionName) == PermissionChecker.PERMISSION_GRANTED;
    }

}
