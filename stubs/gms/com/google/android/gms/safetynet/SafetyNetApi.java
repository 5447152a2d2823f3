// Stand-in for Google Play services (not served in a usable version): a phone without them.
package com.google.android.gms.safetynet;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/** Attestation that never completes, as on a phone without Google Play services. */
public final class SafetyNetApi {
    public interface AttestationResult {
        Status getStatus();

        String getJwsResult();
    }

    public PendingResult<AttestationResult> attest(GoogleApiClient client, byte[] nonce) {
        return new PendingResult<>();
    }
}
