/*
 * Immutable holder for one HTTP reply, whose summary text is built once in the constructor and
 * returned by toString.
 */
package com.prirovel.mobile.verification;

/** Passes HTTP response code, body and details to the caller. */
@SuppressWarnings("WeakerAccess")
final class HttpResponse {

	final int statusCode;
	final String body;
	final String summary;
	final String details;

	HttpResponse(int statusCode, String body, String details) {
		this.statusCode = statusCode;
		this.body = body;
		this.details = details;
		// Built after the fields are set, so a null body appears as "null" in the summary.
		summary = "httpStatusCode: " + this.statusCode + "\nhttpEntityString: " + this.body + "\n";
	}

	@Override
	public final String toString() {
		return summary;
	}

}
