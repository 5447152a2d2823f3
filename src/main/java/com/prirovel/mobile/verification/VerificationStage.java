/*
 * Stage ids from SETUP at -1 to FINALIZE at 2, each with a display name found by shifting the id
 * up by one.
 */
package com.prirovel.mobile.verification;

public class VerificationStage {

    public static final int SETUP = -1;
    public static final int REQUEST_TOKEN = 0;
    public static final int INITIATE = 1;
    public static final int FINALIZE = 2;
    private static final String[] descriptions = new String[] {
            "Setup",
            "JsonWebToken",
            "Initiate",
            "Finalize"
    };

    private VerificationStage() {
        // Prevent instantiation of this class
    }

    public static String getDescription(int stage) {
        // Stage -1 reads index 0, "Setup", and FINALIZE (2) reads index 3, "Finalize". Any id
        // outside -1 to 2 throws ArrayIndexOutOfBoundsException.
        return descriptions[stage + 1];
    }
}
