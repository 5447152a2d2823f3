/*
 * Checks that JsonWebToken reads the issuer from a three-part dot-separated token, keeps the text
 * it was given, and accepts both the standard and the URL-safe base64 alphabets. It also checks
 * which headers and payloads the constructor rejects with IllegalArgumentException. The last test
 * covers both directions of VerificationError.of: from a numeric code to an ErrorType, and from an
 * ErrorType back to its code.
 */
package com.prirovel.mobile.verification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonWebTokenTest {

    /**
     * Encodes without line breaks or '=' padding, because token segments carry neither.
     */
    private static String part(String json) {
        return Base64.encodeToString(json.getBytes(), Base64.NO_WRAP | Base64.NO_PADDING);
    }

    private static String token(String header, String payload) {
        // The third segment is a fixed string, so these tests expect the constructor to accept a
        // token whatever its signature segment holds.
        return part(header) + "." + part(payload) + ".c2ln";
    }

    @Test
    public void parsesIssuerAndKeepsTheToken() throws Exception {
        // A lower-case "jwt" typ is accepted here.
        String text = token("{\"alg\":\"HS256\",\"typ\":\"jwt\"}", "{\"iss\":\"study\",\"exp\":1}");
        JsonWebToken jwt = new JsonWebToken(text);
        assertEquals("study", jwt.issuer);
        // toString must give back the exact text passed in, not a re-encoded form.
        assertEquals(text, jwt.toString());
        // Tokens use the URL-safe alphabet: this payload encodes with '_' and '-'.
        String urlSafe = text.split("\\.")[0] + "." + Base64.encodeToString("{\"iss\":\"???>>>\"}".getBytes(),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING) + ".c2ln";
        // The header is reused from the first token, so only the payload's alphabet differs.
        assertEquals("???>>>", new JsonWebToken(urlSafe).issuer);
    }

    @Test
    public void rejectsBadBase64AndMissingClaims() {
        // Characters outside both base64 alphabets must surface as IllegalArgumentException, not
        // as some other exception type.
        assertThrows(IllegalArgumentException.class, () -> new JsonWebToken("@@@@.####.sig"));
        // The header has no alg.
        assertThrows(IllegalArgumentException.class,
                () -> new JsonWebToken(token("{\"typ\":\"JWT\"}", "{\"iss\":\"study\"}")));
        // An empty alg is rejected like a missing one.
        assertThrows(IllegalArgumentException.class,
                () -> new JsonWebToken(token("{\"alg\":\"\",\"typ\":\"JWT\"}", "{\"iss\":\"study\"}")));
        // A typ other than JWT is rejected even with a valid alg.
        assertThrows(IllegalArgumentException.class,
                () -> new JsonWebToken(token("{\"alg\":\"HS256\",\"typ\":\"JWS\"}", "{\"iss\":\"study\"}")));
        // A well-formed payload is still rejected when it lacks iss.
        assertThrows(IllegalArgumentException.class,
                () -> new JsonWebToken(token("{\"alg\":\"HS256\",\"typ\":\"JWT\"}", "{\"sub\":\"study\"}")));
    }

    @Test
    public void errorCodesMapToTypesAndKeepUnknownCodes() {
        // The code -14 maps to InvalidVerificationCode, and the HTTP status is kept as given.
        VerificationError known = VerificationError.of(-14, 400);
        assertEquals(VerificationError.ErrorType.InvalidVerificationCode, known.getErrorType());
        assertEquals(400, known.getHttpStatusCode());
        // An unlisted code still produces an error of type Unknown that keeps the raw number, so
        // it can still be reported.
        VerificationError unknown = VerificationError.of(-99, 500);
        assertEquals(VerificationError.ErrorType.Unknown, unknown.getErrorType());
        assertEquals(-99, unknown.getErrorCode());
        // Building from a type gives that type's code, here -7, and HTTP_CODE_NONE, because there
        // was no HTTP reply.
        VerificationError typed = VerificationError.of(VerificationError.ErrorType.StageTimeout, "late");
        assertEquals(-7, typed.getErrorCode());
        assertEquals(VerificationError.HTTP_CODE_NONE, typed.getHttpStatusCode());
    }
}
