package com.prirovel.mobile.verification;

import android.content.Context;

import java.net.HttpURLConnection;

import org.json.JSONException;

/** Receives response from token service and parses it into a {@link JsonWebToken} object. */
class TokenFetcher extends WebServiceClient {

	/**
	 * Tag for log lines; it is the class's simple name.
	 */
	private static final String tag = TokenFetcher.class.getSimpleName();

	/**
	 * @param context application Context passed in options.
	 * @param logger logger used for debugging.
	 */
	TokenFetcher(Context context, VerificationLogger logger) {
		super(context, logger);
	}

	/**
	 * Requests a token from the token service and parses the response into a JsonWebToken object.
	 * @param url Token service URL.
	 * @return Returns null if the response body cannot be parsed.
	 * @throws ApiErrorException If token service response code is not HTTP_OK.
	 */
	final JsonWebToken fetchToken(String url) throws JSONException, ApiException, ApiErrorException {
		JsonWebToken jwt = null;
		// Only the status code and body of the response are used below.
		HttpResponse response = super.executeWithRetry("GET", url, null, null, 0);
		if (response.statusCode == HttpURLConnection.HTTP_OK) {
			try {
				// A body that cannot be parsed is logged and swallowed, so the caller gets null;
				// only a non-OK status throws.
				jwt = new JsonWebToken(response.body);
			} catch (Exception e) {
				logger.logError(tag, "$MSG22 " + response.body, e);
				// fall through
			}
		}
		else {
			logger.logInfo(tag, "$MSG20 " + response.body);
			// The status and any error_code in the body travel with the exception.
			throw new ApiErrorException(response);
		}
		return jwt;
	}

}
