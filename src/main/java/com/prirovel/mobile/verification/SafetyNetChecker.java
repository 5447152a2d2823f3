/*
 * Runs a SafetyNet attestation on a nonce and reports the outcome through the Callback given at
 * construction. It first checks by reflection that the Play Services client and SafetyNet classes
 * load, and reports an error with 0 elapsed ms otherwise. When both load, it starts the Stopwatch,
 * connects a GoogleApiClient and issues the attest call. The result callback or the
 * connection-failure listener then reports the JWS result or an error, together with the
 * milliseconds elapsed.
 */
package com.prirovel.mobile.verification;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.safetynet.SafetyNetApi;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

/** Performs SafetyNet compatibility check; reports an error if Google Play Services or SafetyNet are not included. */
class SafetyNetChecker
		implements SafetyNet {

	private Stopwatch timer;
	private VerificationLogger logger;
	private Context context;
	private Callback callback;

	/** Returns true if the class cannot be loaded. */
	private static boolean isClassMissing(String className) {
		boolean classMissing;
		try {
			Class.forName(className);
			classMissing = false;
		}
		catch (Throwable e) {
			// Any Throwable counts as missing, including linkage errors, not only
			// ClassNotFoundException.
			classMissing = true;
		}
		return classMissing;
	}

	private static final String tag = SafetyNetChecker.class.getSimpleName();

	SafetyNetChecker(Context context, VerificationLogger logger, Callback callback) {
		this.context = context;
		this.logger = logger;
		this.callback =  callback;
		this.timer = new Stopwatch();
	}

	/** Async request for the standard SafetyNet attestation result. */
	@Override
	public final void requestAttestation(@NonNull String nonce) throws UnsupportedEncodingException {
		// Checked first, so a build lacking both libraries reports only Google Play Services.
		if (isClassMissing("com.google.android.gms.common.api.GoogleApiClient")) {
			callback.onError("Google Play Services not included.", 0);
		}
		else if (isClassMissing("com.google.android.gms.safetynet.SafetyNet")) {
			callback.onError("SafetyNet not included.", 0);
		}
		else {
			// Set before connecting, so the reported times include connection setup. A later call
			// on the same instance restarts this shared timer.
			timer.startNanos = System.nanoTime();
			final GoogleApiClient client = new GoogleApiClient.Builder(context)
					.addOnConnectionFailedListener(new ConnectionFailureListener())
					.addApi(com.google.android.gms.safetynet.SafetyNet.API).build();
			client.connect();
			// The nonce is sent as its UTF-8 bytes, and getBytes with a charset name is what
			// declares UnsupportedEncodingException.
			com.google.android.gms.safetynet.SafetyNet.SafetyNetApi
					.attest(client, nonce.getBytes("UTF-8"))
					.setResultCallback(new ResultCallback<SafetyNetApi.AttestationResult>() {
						@Override
						public final void onResult(@NonNull SafetyNetApi.AttestationResult attestation) {
							logger.logInfo(tag, String.format(Locale.US, "performCompatibilityCheckAsync() - onResult() %d ms elapsed.", timer.elapsedMillis()));
							// The client is no longer needed once the attestation has answered.
							client.disconnect();
							if (attestation.getStatus().isSuccess()) {
								callback.onSuccess(attestation.getJwsResult(), timer.elapsedMillis());
							}
							else {
								// A failed status reports a null message, unlike the reflection
								// and connection-failure paths, which pass text.
								callback.onError(null, timer.elapsedMillis());
							}
						}
					});
		}
	}

	private final class ConnectionFailureListener implements GoogleApiClient.OnConnectionFailedListener {

		@Override
		public final void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
			logger.logInfo(tag, String.format(Locale.US, "OnConnectionFailedListener.onConnectionFailed() - %d ms elapsed.", timer.elapsedMillis()));
			// Passes the connection result's error text and the time since requestAttestation
			// started the timer.
			callback.onError(connectionResult.getErrorMessage(), timer.elapsedMillis());
		}
	}

}
