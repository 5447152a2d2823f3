/*
 * Holds the short key strings under which values are written to and read from the server's JSON,
 * in three groups: participant profile and call counts, message fields, and incoming-call action
 * with feedback answers. Every key string here is distinct, so all groups can share one JSON
 * object without collision.
 */
package edu.asu.calleridverify.util;

public interface ServerJsonKeys {

    /**
     * Keys whose names also appear in SharePrefsKeys have the same strings there, so changing one
     * here without the other makes the two key sets differ.
     */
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
    public static final String KEY_INT_PARTICIPANT_COUNT = "ppc";
    public static final String KEY_BOL_HAS_QUIT_RESEARCH = "qut";

    public static final String KEY_LNG_MSG_TIME = "mts";
    public static final String KEY_STR_MSG_FROM = "frm";
    public static final String KEY_STR_MSG_TO = "mto";
    public static final String KEY_STR_MSG_TITLE = "tte";
    public static final String KEY_STR_MSG_BODY = "bdy";
    public static final String KEY_STR_MSG_UUID = "mid";
    public static final String KEY_INT_MSG_TYPE = "typ";

    public static final String KEY_INT_INCOMING_CALL_ACTION = "ica";
    public static final String KEY_LNG_INCOMING_CALL_ACTION_DURATION = "icd";
    public static final String KEY_STR_FEEDBACK_DID_NOTIFICATION_LED_TO_ACTION = "dna";
    public static final String KEY_STR_FEEDBACK_WAS_TOAST_DISPLAYED = "wtd";
    public static final String KEY_STR_FEEDBACK_WHAT_CALL_ACTION = "wca";
    public static final String KEY_STR_FEEDBACK_OTHER_COMMENTS = "ocm";

}
