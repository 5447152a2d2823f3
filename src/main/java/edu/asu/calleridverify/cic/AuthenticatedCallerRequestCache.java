package edu.asu.calleridverify.cic;

import java.util.HashMap;
import java.util.Map;

/**
 * Caller requests (Base64 text, see AuthenticatedCallerRequest) by caller number, kept for the
 * life of the process.
 */
public class AuthenticatedCallerRequestCache {

    private static final Map<String, String> ccrStrings = new HashMap<>();

    public static void putCcrString(String callerNumber, String ccrString) {
        ccrStrings.put(callerNumber, ccrString);
    }

    /**
     * Null when no request is cached for the number.
     */
    public static String getCcrString(String callerNumber) {
        return ccrStrings.get(callerNumber);
    }

}
