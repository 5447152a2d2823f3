package com.prirovel.mobile.verification;

import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that supports the decoding of Json Web Tokens.
 * <p>
 *     A Json Web Token is represented as Base 64 encoded segments separated by periods.
 *     The token is used during the initialization of verification objects:
 *     <br /><br />
 * </p>
 * <pre>{@code
 * JsonWebToken jwt = new JsonWebToken("valid jwt string");
 * AutoSMSVerification verification = new AutoSMSVerification(jwt, listener, phoneNumber);
 * }</pre>
 *
 * @see AutoSMSVerification for how a JsonWebToken may be used to initialize a verification.
 */
public class JsonWebToken
{
    private static final String logTag =
            JsonWebToken.class.getSimpleName();

    /**
     * Derived exception type used when the token parts cannot be Base64 decoded.
     */
    final static class InvalidTokenException extends IllegalArgumentException
    {
        /**
         * Subclass of IllegalArgumentException, so callers catching that type also catch decode
         * failures.
         */
        InvalidTokenException(String message) {
            super(message);
        }
    }

    String issuer = null;
    String token = null;

    /**
     * Parses the passed string as a Json Web Token.
     * <br /><br />
     * <p>
     *     The header must contain a non-empty "alg" claim and a "typ" claim of "JWT",
     *     and the payload must contain an "iss" claim.
     *     <br /><br />
     * </p>
     * @param jwtString
     * @throws IllegalArgumentException thrown that indicates one of the following conditions for jwtString:
     * <li>The parts cannot be Base64 decoded.</li>
     * <li>The header or payload claims are missing or invalid.</li>
     *
     */
    public JsonWebToken(String jwtString) throws JSONException, UnsupportedEncodingException {
        // A null string throws NullPointerException; with no period there is only one field, and
        // reading index 1 throws ArrayIndexOutOfBoundsException out of the constructor.
        String[] tokenFields = jwtString.split("\\.");

        String header;
        String payload;

        try {
            // Only the header and payload are decoded, in the URL-safe alphabet that tokens use; the
            // signature segment is not read. Decode failures surface as IllegalArgumentException and become InvalidTokenException.
            header = new String(Base64.decode(tokenFields[0], Base64.URL_SAFE), "UTF-8");
            payload = new String(Base64.decode(tokenFields[1], Base64.URL_SAFE), "UTF-8");
        } catch (IllegalArgumentException base64Error) {
            throw new InvalidTokenException("");
        }

        final String clientType = "JWT";

        try {
            JSONObject headerClaims = new JSONObject(header);
            // A missing "alg" throws JSONException, turned into IllegalArgumentException below; an
            // empty value is rejected the same way.
            String serverAlgorithm = headerClaims.getString("alg");
            if (TextUtils.isEmpty(serverAlgorithm)) {
                throw new IllegalArgumentException("");
            }
            String serverType = headerClaims.getString("typ");
            // Compared ignoring case, so "jwt" is accepted.
            if (!clientType.equalsIgnoreCase(serverType)) {
                throw new IllegalArgumentException("");
            }
        } catch (JSONException headerError) {
            throw new IllegalArgumentException("");
        }

        try {
            JSONObject payloadClaims = new JSONObject(payload);
            // Only "iss" is read; other payload claims are ignored, and a missing one throws
            // IllegalArgumentException.
            issuer = payloadClaims.getString("iss");
        } catch (JSONException payloadError) {
            throw new IllegalArgumentException("");
        }

        // Stored only after every check passes, so toString returns the original string of a
        // parsed token.
        token = jwtString;
    }

    @Override
    public String toString() { return token; }
}
