// Stand-in for Google Play services (not served in a usable version): a phone without them.
package com.google.android.gms.safetynet;

public final class SafetyNet {
    public static final Object API = new Object();
    public static final SafetyNetApi SafetyNetApi = new SafetyNetApi();

    private SafetyNet() {
    }
}
