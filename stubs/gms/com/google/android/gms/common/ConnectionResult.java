// Stand-in for Google Play services (not served in a usable version): a phone without them.
package com.google.android.gms.common;

/** The outcome of a failed connection to Google Play services. */
public final class ConnectionResult {
    private final String errorMessage;

    public ConnectionResult(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
