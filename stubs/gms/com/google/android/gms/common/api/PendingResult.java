// Stand-in for Google Play services (not served in a usable version): a phone without them.
package com.google.android.gms.common.api;

/** A result that never arrives: without Play services nothing completes. */
public final class PendingResult<R> {
    public void setResultCallback(ResultCallback<? super R> callback) {
    }
}
