package edu.asu.calleridverify.cic;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;

/**
 * A caller's request to be shown as authenticated: the caller's number, the caller's public key
 * (X.509) and a OneTimeStamp the caller signed for the callee, as one Base64 text.
 *
 * Layout before Base64: 4-byte length and the number's bytes, 4-byte length and the key's bytes,
 * then the stamp as OneTimeStamp.toByteEncoded gives it (to the end).
 */
public class AuthenticatedCallerRequest {

    public static final class WrongCallerException extends Exception {

        public WrongCallerException(String callerNumber) {
            super("Caller request is not for " + callerNumber);
        }

    }

    private final String callerNumber;
    private final byte[] callerPublicKey;
    private final OneTimeStamp callerOts;

    public AuthenticatedCallerRequest(String callerNumber, byte[] callerPublicKey, OneTimeStamp callerOts) {
        this.callerNumber = callerNumber;
        this.callerPublicKey = callerPublicKey;
        this.callerOts = callerOts;
    }

    public String toBase64() {

        byte[] numberBytes = callerNumber.getBytes();
        byte[] otsBytes = OneTimeStamp.toByteEncoded(callerOts);

        ByteBuffer buffer = ByteBuffer.allocate(8 + numberBytes.length + callerPublicKey.length + otsBytes.length);
        buffer.putInt(numberBytes.length).put(numberBytes);
        buffer.putInt(callerPublicKey.length).put(callerPublicKey);
        buffer.put(otsBytes);

        return Base64.encodeToString(buffer.array(), Base64.NO_WRAP);

    }

    /**
     * Inverse of toBase64. Text that is not Base64 or is cut short throws an unchecked exception.
     */
    public static AuthenticatedCallerRequest parseBase64(String base64) {

        ByteBuffer buffer = ByteBuffer.wrap(Base64.decode(base64, Base64.NO_WRAP));

        byte[] numberBytes = new byte[buffer.getInt()];
        buffer.get(numberBytes);

        byte[] callerPublicKey = new byte[buffer.getInt()];
        buffer.get(callerPublicKey);

        byte[] otsBytes = new byte[buffer.remaining()];
        buffer.get(otsBytes);

        return new AuthenticatedCallerRequest(new String(numberBytes), callerPublicKey, OneTimeStamp.parse(otsBytes));

    }

    /**
     * True when the request is from callerNumber and its stamp, checked with the request's key, was
     * signed for this device's verified number ("phn") within OneTimeStamp.OTS_EXPIRY_SECONDS.
     * Every failure throws; it never returns false.
     */
    public static boolean isValid(Context context, AuthenticatedCallerRequest request, String callerNumber)
            throws WrongCallerException, OneTimeStamp.ExpiredOneTimeStampException, NoSuchAlgorithmException,
            InvalidKeySpecException, InvalidKeyException, SignatureException, OneTimeStamp.InvalidOneTimeStampException {

        if (!request.callerNumber.equals(callerNumber)) {
            throw new WrongCallerException(callerNumber);
        }

        String callee = PreferenceManager.getDefaultSharedPreferences(context).getString("phn", "");

        return OneTimeStamp.isValid(callee, request.callerOts, request.callerPublicKey, OneTimeStamp.OTS_EXPIRY_SECONDS);

    }

}
