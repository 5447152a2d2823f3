/*
 * Keeps an in-memory text log of tagged DEBUG and ERROR entries in one lazily created instance,
 * and on export writes it to the public Downloads folder in encrypted form. The static entry
 * points hand each message to appendEntry, which adds it to the shared buffer only while
 * debugEnabled is true. setTag clears that buffer whenever the tag changes. exportLogs creates a
 * fresh AES key, writes it wrapped with the RSA public key of the embedded certificate to
 * encrypted.key, then writes the buffer encrypted with that key to encrypted.log. Every checked
 * exception on these paths is caught and dropped, so logging never passes one to its caller.
 */
package com.prirovel.mobile.verification;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.security.cert.CertificateException;
import javax.security.cert.X509Certificate;

class DebugLogger {
    /**
     * Created on the first call to getInstance and then kept; setTag also assigns it, but always
     * to the same object.
     */
    private static DebugLogger instance;
    private static final String logTag = DebugLogger.class.getSimpleName();
    /**
     * Tag of the current session, which setTag compares to decide whether the buffer is kept; it
     * is null until setTag first runs, and a null tag never counts as a match.
     */
    private static String currentTag;
    /**
     * The static block below sets GMT, so timestamps do not depend on the device's time zone.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    static {
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * Read each time an entry is appended or exported rather than at construction, so a change
     * takes effect on the next call; entries that arrive while it is false are dropped, not held
     * back.
     */
    static boolean debugEnabled = false;
    /**
     * Parsed from the embedded PEM text when the instance is built; if parsing fails, the
     * constructor throws the CertificateException it declares, every static caller swallows it,
     * and nothing is logged.
     */
    private final PublicKey publicKey = X509Certificate
            .getInstance(
                    ("-----BEGIN CERTIFICATE-----\n" +
                            "MIIDRzCCAi+gAwIBAgIJAKdtgB9sOKzsMA0GCSqGSIb3DQEBCwUAMDoxCzAJBgNV\n" +
                            "BAYTAlVTMQswCQYDVQQIDAJDQTELMAkGA1UEBwwCTEExETAPBgNVBAoMCFRlbGVT\n" +
                            "aWduMB4XDTE1MDYwODE4NDY1NFoXDTI1MDYwNTE4NDY1NFowOjELMAkGA1UEBhMC\n" +
                            "VVMxCzAJBgNVBAgMAkNBMQswCQYDVQQHDAJMQTERMA8GA1UECgwIVGVsZVNpZ24w\n" +
                            "ggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQC2JpiygSt+AIBYuGc1YYtt\n" +
                            "sWGq/a1kBZVHWwzOK5URpt7QUJ76zH7ad82Eri9OownBz1o/LOhpIErcSuq1nf1o\n" +
                            "iMpvuIzxsHdoRMrpIA0cFII+RNOchVb3IH61HzSs3Wc/a+pNy35Z0PQ3Wu/J01On\n" +
                            "Q4THg/zUjEWXyTr/ERoe99LAkJOX1hJtqGt9wTHUi4Vwq//DpjzVBzisTBWG8OtH\n" +
                            "eSoXOuQetU+e5TSLPFnkTYxZ36fKtO4BrUG+fsCpax/suJB/dLLx/zjiJ+cj+kcA\n" +
                            "TEG+eMs/F9TLWBfcLGYtwwj9T5hErqpeH2lrDyX7bZFVkW3ce0rHRVRgw7FIc1CX\n" +
                            "AgMBAAGjUDBOMB0GA1UdDgQWBBSuSZaXKPxEGzQfOAg/zI3rU26xnDAfBgNVHSME\n" +
                            "GDAWgBSuSZaXKPxEGzQfOAg/zI3rU26xnDAMBgNVHRMEBTADAQH/MA0GCSqGSIb3\n" +
                            "DQEBCwUAA4IBAQCaSqedSUAGkU/GHdFUZnh1BXpGYLbUZ2XWz/3CVi9nJQ4n3zSk\n" +
                            "J91O6Gl0mLnPYj02SXeRMx6iqCS6YL441s1Zpcq4PwUrACGf3nTSbwAQ8Er5yLJ3\n" +
                            "iJ/evalwRiZc919Jc0519RatpIoA3P3+zTs+j5mfI+XSNxJq5S6lAPszUKF9hCu3\n" +
                            "I/Mh6pgS7qmkzqs7r7GDfUSVo2xBeq2zO+W03+ECDPhlpgEFKiWbeJdrVUocQN/L\n" +
                            "b/GbtXg1tE3LtiurXiuWlOua8/v1vuaVNwP2ybJ9nm2tjZTkkkPoaHG2DbTeaNm2\n" +
                            "GyEgWoU4on+ZMf6KoeVvfXaKZGGqYjRkgwgy\n" +
                            "-----END CERTIFICATE-----\n").getBytes("UTF-8"))
            .getPublicKey();
    /**
     * Holds all entries for the current tag in arrival order; setTag replaces it when the tag
     * changes, and exportLogs does not empty it, so a second export writes the earlier entries
     * again.
     */
    private StringBuffer logBuffer = new StringBuffer();

    /**
     * Creates the instance lazily and without locking; if the constructor throws, instance stays
     * null and the next call tries again.
     */
    private static DebugLogger getInstance() throws IOException, CertificateException {
        if (instance == null) {
            instance = new DebugLogger();
        }
        return instance;
    }

    protected static void setDebugEnabled(Boolean enabled) {
        debugEnabled = enabled;
    }

    protected static void debug(String tag, String message) {
        try {
            // A null message is stored as an empty string, so the entry still records its tag and
            // level.
            getInstance().appendEntry(tag, message == null ? "" : message, "DEBUG");
        } catch (CertificateException | IOException e) {
            // do nothing
        }
    }

    protected static void debug(String tag, String message, Throwable throwable) {
        try {
            // The throwable must be non-null, because appendEntry calls toString on it and this
            // method catches only checked exceptions.
            getInstance().appendEntry(tag, message == null ? "" : message, "DEBUG", throwable);
        } catch (CertificateException | IOException e) {
            // do nothing
        }
    }

    protected static void error(String tag, String message) {
        try {
            getInstance().appendEntry(tag, message == null ? "" : message, "ERROR");
        } catch (CertificateException | IOException e) {
            // do nothing
        }
    }

    protected static void error(String tag, String message, Throwable throwable) {
        try {
            getInstance().appendEntry(tag, message == null ? "" : message, "ERROR", throwable);
        } catch (IOException | CertificateException e) {
            // do nothing
        }
    }

    protected static void exportLogs(Context context) {
        try {
            CipherOutputStream cipherOutputStream = null;
            FileOutputStream fileOutputStream = null;
            DebugLogger logger = getInstance();
            // Export does nothing unless logging is enabled and PermissionUtil grants the
            // debug-logging permissions.
            if (debugEnabled && PermissionUtil.hasDebugLoggingPermissions(context)) {
                Cipher cipher = Cipher.getInstance("AES");
                KeyGenerator keyGen = KeyGenerator.getInstance("AES");
                // A new 256-bit key is made for every export, so each encrypted.log pairs with the
                // encrypted.key written in the same call.
                keyGen.init(256);
                SecretKey secretKey = keyGen.generateKey();
                byte[] secretKeyBytes = secretKey.getEncoded();
                SecretKeySpec secretKeySpec = new SecretKeySpec(secretKeyBytes, "AES");
                cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);

                try {
                    File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    File file = new File(downloads, "encrypted.key");
                    if (!file.exists()) {
                        if (!file.createNewFile()) {
                            // If the key file cannot be created, the export stops before
                            // encrypted.log is touched.
                            return;
                        }
                    } else {
                        // An existing file is truncated to zero length first, so bytes left over
                        // from a longer earlier export cannot trail the new output.
                        RandomAccessFile raFile = new RandomAccessFile(file, "rw");
                        raFile.setLength(0);
                        raFile.close();
                    }

                    // Only the certificate's public key is held here, so this class can wrap the
                    // AES key but cannot unwrap it.
                    Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                    rsaCipher.init(Cipher.ENCRYPT_MODE, logger.publicKey);
                    fileOutputStream = new FileOutputStream(file);
                    cipherOutputStream = new CipherOutputStream(fileOutputStream, rsaCipher);
                    // CipherOutputStream holds the RSA input; the wrapped key reaches the file
                    // only when the stream is closed in the finally block, which runs doFinal.
                    cipherOutputStream.write(secretKeyBytes);
                } finally {
                    // Closing the cipher stream also closes the file stream beneath it, so the
                    // close that follows has nothing left to do.
                    if (cipherOutputStream != null) {
                        cipherOutputStream.close();
                    }
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }
                }

                try {
                    File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                            "encrypted.log");
                    if (!file.exists()) {
                        if (!file.createNewFile()) {
                            // Returning here leaves a freshly written encrypted.key with no log
                            // that matches it.
                            return;
                        }
                    } else {
                        RandomAccessFile raFile = new RandomAccessFile(file, "rw");
                        raFile.setLength(0);
                        raFile.close();
                    }

                    fileOutputStream = new FileOutputStream(file);
                    cipherOutputStream = new CipherOutputStream(fileOutputStream, cipher);
                    // The whole buffer is written as UTF-8; entries appended after this point
                    // appear only in the next export.
                    cipherOutputStream.write((logger.logBuffer.toString().getBytes("UTF-8")));
                } finally {
                    cipherOutputStream.close();
                    fileOutputStream.close();
                }
            }
        } catch (CertificateException | GeneralSecurityException | IOException e) {
            // do nothing
        }
    }

    private DebugLogger() throws IOException, CertificateException {
    }

    private void appendEntry(String tag, String message, String level) {
        if (debugEnabled) {
            // Each entry takes two lines. For example, tag "Api", level "ERROR" and message
            // "timeout" give the GMT timestamp followed by " Api", then "ERROR: timeout".
            logBuffer.append(String.format("%s %s", DATE_FORMAT.format(new Date()), tag));
            logBuffer.append("\n");
            logBuffer.append(String.format("%s: %s", level, message));
            logBuffer.append("\n");
        }
    }

    private void appendEntry(String tag, String message, String level, Throwable throwable) {
        if (debugEnabled) {
            // Writes the same two-line entry, then adds throwable.toString() (class name and
            // message) on a third line; no stack trace is kept.
            appendEntry(tag, message, level);
            logBuffer.append(throwable.toString());
            logBuffer.append("\n");
        }
    }

    public static void setTag(String tag) {
        try {
            // The buffer is kept only when the new tag equals a non-null current tag. For example,
            // setTag("a") followed by setTag("a") keeps the entries, setTag("b") starts empty, and
            // two calls to setTag(null) both clear it.
            if (currentTag != null && tag != null && currentTag.equals(tag)) {
                // do nothing, working in the same session
            } else {
                instance = getInstance();
                instance.logBuffer = new StringBuffer();
            }
            // If getInstance throws, this line is skipped and currentTag keeps its old value.
            currentTag = tag;
        } catch (IOException | CertificateException e) {
            // do nothing
        }
    }

}
