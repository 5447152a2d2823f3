/*
 * Turns an unsuccessful HTTP response into a checked exception. It holds the response's status
 * code and the integer error_code read from its JSON body, and toString prints both ahead of the
 * standard exception text.
 */
package com.prirovel.mobile.verification;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/** Carries the error code and HTTP status code of an unsuccessful service response. */
@SuppressWarnings("WeakerAccess")
final class ApiErrorException
		extends Exception {

	private static final long serialVersionUID = 8520675169247942079L;

	final int errorCode;
	final int httpStatusCode;

	ApiErrorException(HttpResponse response) {
		errorCode = parseErrorCode(response.body);
		httpStatusCode = response.statusCode;
	}

	/**
	 * Yields 0 when the body is null, empty, not JSON, or lacks an integer error_code; a body of
	 * {"error_code": 12} gives 12.
	 */
	private static int parseErrorCode(String body) {
		int errorCode = 0;
		if (body != null && !body.isEmpty()) {
			try {
				errorCode = new JSONObject(body).getInt("error_code");
			}
			catch (JSONException e) {
				// fall through
			}
		}
		return errorCode;
	}

	@Override
	public final String toString() {
		return String.format(Locale.US, "errorCode: %d, httpStatusCode: %d\n%s", errorCode, httpStatusCode, super.toString());
	}

}
