/*
 * Names the keys for participant data and experiment flags kept in shared preferences; all
 * fourteen strings are distinct.
 */
package edu.asu.calleridverify.util;

public interface SharePrefsKeys {

    public static final String KEY_STR_PARTICIPANT_UUID = "pid";
    public static final String KEY_STR_VERIFIED_PHONE = "phn";
    public static final String KEY_STR_GENDER = "sex";
    public static final String KEY_STR_EDUCATION = "edu";
    public static final String KEY_STR_AGE = "age";
    public static final String KEY_STR_OCCUPATION = "occ";
    public static final String KEY_INT_SECURE_CALL_COUNT = "scc";
    public static final String KEY_INT_CAUTION_CALL_COUNT = "ccc";
    public static final String KEY_INT_WARNING_CALL_COUNT = "wcc";
    public static final String KEY_INT_INCOMING_CALL_COUNT = "icc";
    public static final String KEY_INT_GROUP_ID = "gid";
    public static final String KEY_BOL_HAS_QUIT_RESEARCH = "qut";

    /**
     * These two keys exist only here; the others match ServerJsonKeys, which has ppc instead.
     */
    public static final String KEY_BOL_HAS_SOCIAL_CONSENT = "hsc";
    public static final String KEY_BOL_HAS_EXPERIMENT_STARTED = "sre";

}
