/*
 * Tests OneTimeStamp against the local CIC key pair. An encoded stamp parses back to the same
 * bytes and passes isValid only for its callee and only within the expiry window. signedAt builds
 * a stamp at a chosen time and is shared with the call receiver test.
 */
package edu.asu.calleridverify.cic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import edu.asu.calleridverify.util.Utils;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Stamps signed with the local CIC key and checked against its public half. */
@RunWith(RobolectricTestRunner.class)
public class OneTimeStampTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /** A stamp for callee signed by the local key at the given epoch second (tests only). */
    public static OneTimeStamp signedAt(Context context, String callee, long seconds) throws Exception {
        // Four big-endian bytes of the epoch second; the int cast keeps only the low 32 bits.
        byte[] time = ByteBuffer.allocate(4).putInt((int) seconds).array();
        // The last eight characters of callee, for example 50100199 for +15550100199; a callee
        // shorter than eight characters throws.
        byte[] suffix = callee.substring(callee.length() - 8).getBytes();
        byte[] signature = KeystoreMgr.signWithLocalCicPrivateKey(context, Utils.concatBytes(suffix, time), "ECDSA");
        // The signature covers suffix then time, but the stamp holds only time then signature, so
        // checking it needs the callee supplied separately.
        return OneTimeStamp.parse(Utils.concatBytes(time, signature));
    }

    @Test
    public void stampRoundTripsAndHoldsForItsCalleeOnly() throws Exception {
        byte[] encoded = OneTimeStamp.toByteEncoded(new OneTimeStamp(app, "+15550100199"));
        OneTimeStamp parsed = OneTimeStamp.parse(encoded);
        assertArrayEquals(encoded, OneTimeStamp.toByteEncoded(parsed));
        byte[] key = KeystoreMgr.getLocalCicPublicKey(app);
        // 5550100199 shares the last eight digits 50100199 with the signed callee and passes,
        // while +15550100198 ends in 50100198 and is rejected.
        assertTrue(OneTimeStamp.isValid("5550100199", parsed, key, OneTimeStamp.OTS_EXPIRY_SECONDS));
        assertThrows(OneTimeStamp.InvalidOneTimeStampException.class,
                () -> OneTimeStamp.isValid("+15550100198", parsed, key, OneTimeStamp.OTS_EXPIRY_SECONDS));
    }

    @Test
    public void stampOlderThanTheWindowExpires() throws Exception {
        // The stamp is about five seconds past the standard window, so it passes a window ten
        // seconds longer and expires in the standard one.
        long old = OneTimeStamp.getCurrentTimestamp() - OneTimeStamp.OTS_EXPIRY_SECONDS - 5;
        OneTimeStamp stamp = signedAt(app, "+15550100199", old);
        byte[] key = KeystoreMgr.getLocalCicPublicKey(app);
        assertTrue(OneTimeStamp.isValid("+15550100199", stamp, key, OneTimeStamp.OTS_EXPIRY_SECONDS + 10));
        assertThrows(OneTimeStamp.ExpiredOneTimeStampException.class,
                () -> OneTimeStamp.isValid("+15550100199", stamp, key, OneTimeStamp.OTS_EXPIRY_SECONDS));
    }
}
