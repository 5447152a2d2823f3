package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.GsmAlphabet;
import com.prirovel.mobile.verification.AutoInitializer;
import com.prirovel.mobile.verification.JsonWebToken;
import com.prirovel.mobile.verification.VerificationError;
import com.prirovel.mobile.verification.VerificationListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

/** The device side of the tests: the stand-in servers (stubs/), the phone network, the main looper. */
public final class StandIns {
    private StandIns() {
    }

    /**
     * What the platform does when the app's process starts and Robolectric leaves out: it creates
     * the manifest's AutoInitializer provider, which hands the SDK its context.
     */
    public static void startProcess() {
        Robolectric.setupContentProvider(AutoInitializer.class, "edu.asu.calleridverify.autoinit");
    }

    /** Idles the main looper, with short sleeps while network threads work, until done holds. */
    public static void idleUntil(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** GET on the stand-ins' own paths; answers the body, or null for 404. */
    public static String get(String pathAndQuery) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("https://localhost" + pathAndQuery).openConnection();
            if (connection.getResponseCode() == 404) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                return out.toString(StandardCharsets.UTF_8.name());
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** What the stand-in servers received on a path, oldest first; filter: more query, e.g. "&host=…". */
    public static JSONArray received(String path, String filter) {
        try {
            return new JSONArray(get("/stand-in/requests?path=" + encode(path) + filter));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static JSONArray received(String path) {
        return received(path, "");
    }

    private static String sent(String kind, String phone, String field) {
        try {
            String answer = get("/stand-in/" + kind + "?to=" + encode(phone));
            return answer == null ? null : new JSONObject(answer).getString(field);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The text of the last SMS that the verification service sent to phone, or null. */
    public static String lastSms(String phone) {
        return sent("sms", phone, "text");
    }

    /** The number that the verification service last called phone from, or null. */
    public static String lastCall(String phone) {
        return sent("call", phone, "from");
    }

    /** A token from the research stand-in, signed by it. */
    public static JsonWebToken jwt() {
        try {
            return new JsonWebToken(get("/get-prirovel-jwt"));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** An SMS_RECEIVED intent carrying one 3GPP SMS-DELIVER PDU. */
    public static Intent smsIntent(String from, String text) throws Exception {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);
        pdu.write(0x04);
        pdu.write(from.length());
        pdu.write(0x91);
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        pdu.write(0x00);
        pdu.write(0x00);
        pdu.writeBytes(new byte[] {0x62, 0x21, 0x71, (byte) 0x80, 0x00, 0x00, 0x00});
        pdu.writeBytes(GsmAlphabet.stringToGsm7BitPacked(text));
        Intent intent = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        intent.putExtra("pdus", new Object[] {pdu.toByteArray()});
        intent.putExtra("format", "3gpp");
        return intent;
    }

    /** Delivers an SMS as the platform does, as an ordered broadcast. */
    public static void deliverSms(Context context, String from, String text) throws Exception {
        context.sendOrderedBroadcast(smsIntent(from, text), null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A ringing call from number, as the TelephonyManager reports it to its listeners. */
    public static void ringCall(Context context, String number) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, number);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Records what a verification run reports, in order. */
    public static final class Listener implements VerificationListener {
        public final List<String> events = new ArrayList<>();
        public VerificationError error;

        @Override
        public void onSuccess() {
            events.add("success");
        }

        @Override
        public void onStageStart(int stage) {
            events.add("start " + stage);
        }

        @Override
        public void onStageSuccess(int stage) {
            events.add("done " + stage);
        }

        @Override
        public void onStageFailure(int stage, VerificationError error) {
            this.error = error;
            events.add("failed " + stage + " " + error.getErrorType());
        }

        public boolean ended() {
            return error != null || events.contains("success");
        }
    }
}
