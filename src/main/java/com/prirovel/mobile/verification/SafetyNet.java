/*
 * Declares an attestation request for a nonce, answered through Callback with a result or a
 * nullable error message plus a duration, on the UI thread.
 */
package com.prirovel.mobile.verification;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;

import java.io.UnsupportedEncodingException;

interface SafetyNet {

    interface Callback {
        @UiThread void onSuccess(String result, long duration);
        @UiThread void onError(@Nullable String errorMessage, long duration);
    }

    void requestAttestation(@NonNull String nonce)
            throws UnsupportedEncodingException;

}
