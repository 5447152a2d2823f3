/*
 * Builds, serializes, parses and checks a short signed stamp that ties a moment in time to a
 * callee number. The constructor takes the current Unix time in seconds as a 4-byte big-endian
 * int, appends it to the last 8 characters of the outbound number, and signs those bytes with the
 * local CIC private key through KeystoreMgr. toByteEncoded writes the timestamp followed by the
 * signature, and parse splits that layout back apart. isValid rebuilds the same
 * suffix-plus-timestamp bytes from the callee it is given, rejects stamps older than the limit,
 * then verifies the signature against an X.509-encoded EC public key.
 */
package edu.asu.calleridverify.cic;

import android.content.Context;

import edu.asu.calleridverify.util.Utils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

/**
 * One-time stamp signed with the local CIC private key.
 *
 * Contains a timestamp and signature.
 * The signature covers the callee number suffix and the timestamp.
 *
 */

public class OneTimeStamp {

    /**
     * The same algorithm name is used for signing in the constructor and for verifying in isValid.
     */
    private static final String OTS_SIGN_ALG = "ECDSA";
    /**
     * Trimming to 8 characters lets number formats with different prefixes match: "+14805551234"
     * (length 12) and "4805551234" (length 10) both give "05551234".
     */
    private static final int OTS_CALLEE_SUFFIX_LEN = 8;
    /**
     * Sets the ByteBuffer size for the timestamp and also the split point that parse uses between
     * timestamp and signature.
     */
    private static final int OTS_TIMESTAMP_BYTES = 4;
    /**
     * isValid takes its expiry limit as an argument and does not read this value.
     */
    public static final int OTS_EXPIRY_SECONDS = 300;

    /**
     * Thrown by isValid when the stamp is past the limit; the message carries how many seconds
     * past it.
     */
    public static final class ExpiredOneTimeStampException extends Exception {

        public ExpiredOneTimeStampException(String secondsPastExpiration){
            super("One-time stamp has already expired for more than " + secondsPastExpiration + " seconds");
        }

    }

    public static final class InvalidOneTimeStampException extends Exception {

    }

    private final int timestamp;
    private final byte[] signature;

    /**
     * Used only by parse; the signature array is stored as given, not copied.
     */
    private OneTimeStamp(int timestamp, byte[] signature){
        this.timestamp = timestamp;
        this.signature = signature;
    }

    public OneTimeStamp(Context context, String outboundPhoneNumber) throws CertificateException,
            InvalidKeyException, NoSuchAlgorithmException, KeyStoreException, SignatureException,
            UnrecoverableEntryException, IOException {

        // Whole seconds since the epoch, narrowed to 32 bits so they fit the 4-byte encoding.
        timestamp = longToUnsignedInt(getCurrentTimestamp());

        byte[] timestampBytes = intToByteArray(timestamp);

        String calleeSuffix = getCpnSuffix(outboundPhoneNumber);
        byte[] calleeSuffixBytes = calleeSuffix.getBytes();

        // The signed message is the suffix followed by the timestamp, and isValid must build its
        // bytes in this same order.
        byte[] oneTimeStampBytes = Utils.concatBytes(calleeSuffixBytes, timestampBytes);

        signature = KeystoreMgr.signWithLocalCicPrivateKey(context, oneTimeStampBytes, OTS_SIGN_ALG);

    }

    /**
     * The timestamp has a fixed length and the signature length varies, so a reader takes the
     * first 4 bytes and the signature is everything after them.
     */
    public static byte[] toByteEncoded(OneTimeStamp oneTimeStamp) {

        return Utils.concatBytes(
                intToByteArray(oneTimeStamp.timestamp),
                oneTimeStamp.signature
        );

    }

    /**
     * Performs no checks; the signature is only tested later in isValid. Input shorter than 4
     * bytes makes the second copyOfRange throw a runtime exception.
     */
    public static OneTimeStamp parse(byte[] byteEncoded) {

        byte[] timestampBytes = Arrays.copyOfRange(
                byteEncoded, 0, OTS_TIMESTAMP_BYTES
        );

        int timestamp = byteArrayToInt(timestampBytes);

        byte[] signature = Arrays.copyOfRange(
                byteEncoded, OTS_TIMESTAMP_BYTES, byteEncoded.length
        );

        return new OneTimeStamp(timestamp, signature);

    }

    private static String getCpnSuffix(String cpn){
        // A number shorter than 8 characters is kept whole, because Math.max clamps the start
        // index to 0.
        return cpn.substring(Math.max(cpn.length() - OTS_CALLEE_SUFFIX_LEN, 0));
    }

    public static boolean isValid(String callee, OneTimeStamp ots, byte[] signerPublicKey, long otsExpirySeconds) throws
            ExpiredOneTimeStampException, NoSuchAlgorithmException, InvalidKeySpecException,
            InvalidKeyException, SignatureException, InvalidOneTimeStampException {

        long currentTime = getCurrentTimestamp();

        // Example: stamp 1000, now 1400, limit 300 gives 400 seconds past, which is over the
        // limit, so the exception reports 100. A stamp exactly at the limit still passes.
        long secondsPast = currentTime - ots.timestamp;

        if (secondsPast > otsExpirySeconds) {

            throw new ExpiredOneTimeStampException(String.valueOf(secondsPast - otsExpirySeconds));

        }

        String calleeSuffix = getCpnSuffix(callee);
        byte[] calleeSuffixBytes = calleeSuffix.getBytes();

        byte[] timestampBytes = intToByteArray(ots.timestamp);

        byte[] otsData = Utils.concatBytes(calleeSuffixBytes, timestampBytes);

        // The key bytes must be an X.509 SubjectPublicKeyInfo EC key, otherwise
        // InvalidKeySpecException is thrown.
        X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(signerPublicKey);
        PublicKey publicKey = KeyFactory.getInstance("EC").generatePublic(pubKeySpec);

        Signature sig = Signature.getInstance(OTS_SIGN_ALG);
        sig.initVerify(publicKey);
        sig.update(otsData);
        boolean result = sig.verify(ots.signature);

        // The method never returns false: it either returns true or throws.
        if (!result) {

            throw new InvalidOneTimeStampException();

        }

        return result;

    }

    /**
     * Plain narrowing cast that keeps the low 32 bits, read back as a signed int.
     */
    private static int longToUnsignedInt(long x){

        return (int) x;

    }

    /**
     * ByteBuffer writes big-endian by default, and byteArrayToInt reads it back in the same order.
     */
    private static byte[] intToByteArray(int x) {

        return ByteBuffer.allocate(OTS_TIMESTAMP_BYTES).putInt(x).array();

    }

    private static int byteArrayToInt(byte[] arr) {

        return ByteBuffer.wrap(arr).getInt();

    }

    public static long getCurrentTimestamp() {

        // Integer division drops milliseconds, so the result is truncated to whole seconds.
        return System.currentTimeMillis() / 1000L;

    }

}
