// Stand-in for a platform part that the host lacks: Android answers
// javax.security.cert.X509Certificate.getInstance (DebugLogger's export key), while the JDK that
// runs Robolectric no longer ships the class it names for it. build/prepare compiles this onto
// the test JVM's boot class path. It reads the certificate with java.security.cert.
package com.sun.security.cert.internal.x509;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.cert.CertificateEncodingException;
import javax.security.cert.CertificateException;
import javax.security.cert.CertificateExpiredException;
import javax.security.cert.CertificateNotYetValidException;

@SuppressWarnings("removal")
public final class X509V1CertImpl extends javax.security.cert.X509Certificate {
    private final X509Certificate cert;

    public X509V1CertImpl(InputStream in) throws CertificateException {
        try {
            cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        } catch (java.security.cert.CertificateException e) {
            throw new CertificateException(e.getMessage());
        }
    }

    public X509V1CertImpl(byte[] encoded) throws CertificateException {
        this(new ByteArrayInputStream(encoded));
    }

    @Override
    public byte[] getEncoded() throws CertificateEncodingException {
        try {
            return cert.getEncoded();
        } catch (java.security.cert.CertificateEncodingException e) {
            throw new CertificateEncodingException(e.getMessage());
        }
    }

    @Override
    public void verify(PublicKey key) throws CertificateException {
        verify(key, null);
    }

    @Override
    public void verify(PublicKey key, String sigProvider) throws CertificateException {
        try {
            if (sigProvider == null) {
                cert.verify(key);
            } else {
                cert.verify(key, sigProvider);
            }
        } catch (Exception e) {
            throw new CertificateException(e.getMessage());
        }
    }

    @Override
    public String toString() {
        return cert.toString();
    }

    @Override
    public PublicKey getPublicKey() {
        return cert.getPublicKey();
    }

    @Override
    public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
        checkValidity(new Date());
    }

    @Override
    public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
        try {
            cert.checkValidity(date);
        } catch (java.security.cert.CertificateExpiredException e) {
            throw new CertificateExpiredException(e.getMessage());
        } catch (java.security.cert.CertificateNotYetValidException e) {
            throw new CertificateNotYetValidException(e.getMessage());
        }
    }

    @Override
    public int getVersion() {
        return cert.getVersion() - 1;
    }

    @Override
    public BigInteger getSerialNumber() {
        return cert.getSerialNumber();
    }

    @Override
    public java.security.Principal getIssuerDN() {
        return cert.getIssuerX500Principal();
    }

    @Override
    public java.security.Principal getSubjectDN() {
        return cert.getSubjectX500Principal();
    }

    @Override
    public Date getNotBefore() {
        return cert.getNotBefore();
    }

    @Override
    public Date getNotAfter() {
        return cert.getNotAfter();
    }

    @Override
    public String getSigAlgName() {
        return cert.getSigAlgName();
    }

    @Override
    public String getSigAlgOID() {
        return cert.getSigAlgOID();
    }

    @Override
    public byte[] getSigAlgParams() {
        return cert.getSigAlgParams();
    }
}
