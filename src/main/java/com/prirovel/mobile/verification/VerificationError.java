/*
 * Describes one failure reported for a stage. It holds a numeric code with its ErrorType, an HTTP
 * status (0 when there is none), and an optional message and throwable. Server-sent codes come in
 * through of(int, int), which keeps the raw number even when it maps to Unknown. The other
 * factories take an ErrorType and use its code. toJSON and toString write all five fields for
 * logging or display.
 */
package com.prirovel.mobile.verification;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class VerificationError {
    /**
     * Status stored by every factory that takes no HTTP status.
     */
    public static final int HTTP_CODE_NONE = 0;
    public enum ErrorType {
        Unknown(0),
        JWTServerConnectionFailed(1),
        MVServerConnectionFailed(2),
        MVServerBadResponse(4),
        JWTServerBadResponse(5),
        MissingRequiredPermission(6),
        UnsupportedAndroidVersion(7),
        MissingRequiredParameter(-1),
        InvalidRequiredParameter(-2),
        JWTInvalidSignature(-3),
        JWTInvalidTimeRange(-4),
        JWTInvalidISS(-5),
        StageTimeout(-7),
        VerificationMethodNotSupported(-8),
        RateLimitExceeded(-9),
        PhoneNumberBlockedByPrirovel(-10),
        PhoneNumberBlockedByCustomer(-11),
        AuthenticationFailed(-12),
        InvalidPhoneNumber(-13),
        InvalidVerificationCode(-14),
        IPNotAllowed(-20),
        MonthlyHardCapExceeded(-21),
        DisabledForThisCountry(-22),
        MissingRequiredClaimInJWT(-23),
        UnverifiedPhoneNumber(-24),
        InsufficientFunds(-25);

        final int code;

        /**
         * Filled once from values() when the enum is loaded. Since each code is distinct, each
         * code maps to exactly one constant.
         */
        private static final HashMap<Integer, ErrorType> byCode = new HashMap<Integer, ErrorType>();
        static {
            for (ErrorType e : ErrorType.values()) {
                byCode.put(e.code, e);
            }
        }
        /**
         * Codes with no constant map to Unknown; for example -6 gives Unknown, whose own code is
         * 0.
         */
        static ErrorType fromCode(int code) {
            ErrorType errorType = byCode.get(code);
            return errorType == null ? Unknown : errorType;
        }

        private ErrorType(int errorCode) {
            this.code = errorCode;
        }
    }
    /**
     * Keeps the given code even when the type falls back to Unknown. A server code of -6 therefore
     * reports code -6 with type Unknown.
     */
    private VerificationError(int errorCode, int httpStatusCode) {
        this.errorCode = errorCode;
        this.errorType = ErrorType.fromCode(errorCode);
        this.httpStatusCode = httpStatusCode;
        this.errorMessage = null;
        this.throwable = null;
    }

    private VerificationError(ErrorType errorType, int httpStatusCode,
                            String errorMessage, Throwable throwable) {
        this.errorCode = errorType.code;
        this.errorType = errorType;
        this.httpStatusCode = httpStatusCode;
        this.errorMessage = errorMessage;
        this.throwable = throwable;
    }

    /**
     * Used for server error replies, so the server's code and HTTP status are kept as received.
     */
    static VerificationError of(int errorCode, int httpStatusCode) {
        return new VerificationError(errorCode, httpStatusCode);
    }

    static VerificationError of(ErrorType errorType) {
        return new VerificationError(errorType, HTTP_CODE_NONE, null, null);
    }

    static VerificationError of(ErrorType errorType, String errorMessage) {
        return new VerificationError(errorType, HTTP_CODE_NONE, errorMessage, null);
    }

    static VerificationError of(ErrorType errorType, int httpStatusCode, String errorMessage) {
        return new VerificationError(errorType, httpStatusCode, errorMessage, null);
    }

    static VerificationError of(ErrorType errorType, String errorMessage, Throwable throwable) {
        return new VerificationError(errorType, HTTP_CODE_NONE, errorMessage, throwable);
    }

    static VerificationError of(ErrorType errorType, Throwable throwable) {
        return new VerificationError(errorType, HTTP_CODE_NONE, null, throwable);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public @NonNull ErrorType getErrorType() {
        return errorType;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    public @Nullable String getErrorMessage() {
        return errorMessage;
    }

    public @Nullable Throwable getThrowable() {
        return throwable;
    }

    private int errorCode;
    private ErrorType errorType;
    private int httpStatusCode;
    private String errorMessage;
    private Throwable throwable;

    /**
     * errorType is written as the enum object. errorMessage may be null, and with Android's
     * org.json a null value leaves that key out.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("errorCode", errorCode);
        json.put("errorType", errorType);
        json.put("httpStatusCode", httpStatusCode);
        json.put("errorMessage", errorMessage);
        if (throwable != null) {
            json.put("throwable", throwable.toString());
        } else {
            // Removes the key rather than storing a JSON null.
            json.put("throwable", null);
        }
        return json;
    }

    /**
     * Returns "" if JSON building fails, so this never throws.
     */
    @Override
    public String toString() {
        String jsonData;
        try {
            jsonData = toJSON().toString();
        } catch (JSONException e) {
            jsonData = "";
        }
        return jsonData;
    }
}
