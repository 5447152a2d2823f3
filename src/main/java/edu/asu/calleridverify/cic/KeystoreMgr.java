package edu.asu.calleridverify.cic;

import android.content.Context;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * Keeps this device's local CIC key pair (EC), made on first use. Both halves are kept encoded in
 * the app's private files: the private key as PKCS#8, the public key as X.509, which is the form a
 * caller request carries and OneTimeStamp.isValid reads.
 */
public class KeystoreMgr {

    private static final String LOCAL_CIC_PRIVATE_KEY_FILE = "cic_private_key.pk8";
    private static final String LOCAL_CIC_PUBLIC_KEY_FILE = "cic_public_key.x509";

    public static byte[] signWithLocalCicPrivateKey(Context context, byte[] data, String signAlgorithm)
            throws NoSuchAlgorithmException, InvalidKeyException, SignatureException, IOException {

        ensureLocalCicKeyPair(context);

        PrivateKey privateKey;
        try {
            privateKey = KeyFactory.getInstance("EC").generatePrivate(
                    new PKCS8EncodedKeySpec(readFile(context, LOCAL_CIC_PRIVATE_KEY_FILE)));
        } catch (InvalidKeySpecException e) {
            throw new InvalidKeyException(e);
        }

        Signature sig = Signature.getInstance(signAlgorithm);
        sig.initSign(privateKey);
        sig.update(data);
        return sig.sign();

    }

    /**
     * X.509 encoding of the local CIC public key.
     */
    public static byte[] getLocalCicPublicKey(Context context) throws NoSuchAlgorithmException, IOException {

        ensureLocalCicKeyPair(context);
        return readFile(context, LOCAL_CIC_PUBLIC_KEY_FILE);

    }

    private static void ensureLocalCicKeyPair(Context context) throws NoSuchAlgorithmException, IOException {

        // The private key is written last, so its file means the pair is complete.
        if (context.getFileStreamPath(LOCAL_CIC_PRIVATE_KEY_FILE).exists()) {
            return;
        }

        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        KeyPair keyPair = generator.generateKeyPair();

        writeFile(context, LOCAL_CIC_PUBLIC_KEY_FILE, keyPair.getPublic().getEncoded());
        writeFile(context, LOCAL_CIC_PRIVATE_KEY_FILE, keyPair.getPrivate().getEncoded());

    }

    private static void writeFile(Context context, String name, byte[] bytes) throws IOException {

        FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
        try {
            out.write(bytes);
        } finally {
            out.close();
        }

    }

    private static byte[] readFile(Context context, String name) throws IOException {

        File file = context.getFileStreamPath(name);
        byte[] bytes = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(bytes);
        } finally {
            in.close();
        }
        return bytes;

    }

}
