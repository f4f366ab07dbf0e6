// Stand-in for the update-manager library: the keystore calvodex.keyStore, kept with KeyStore and CertificateFactory.
package com.zoho.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CertificateUtil {

    private static Logger logger = Logger.getLogger(CertificateUtil.class.getName());

    private static final String KEYSTORE_FILE = "calvodex.keyStore";

    public static boolean isKeyStoreExists(String keystoreDir) {
        return new File(keystoreDir, KEYSTORE_FILE).exists();
    }

    /**
     * The PKCS12 keystore of keystoreDir, or a new empty one when the folder has none.
     */
    public static KeyStore loadKeyStore(String keystoreDir, String password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        if (!isKeyStoreExists(keystoreDir)) {
            keyStore.load(null, null);
            return keyStore;
        }
        try (InputStream in = new FileInputStream(new File(keystoreDir, KEYSTORE_FILE))) {
            keyStore.load(in, password.toCharArray());
        }
        return keyStore;
    }

    private static X509Certificate readCertificate(String certFile) throws Exception {
        try (InputStream in = new FileInputStream(certFile)) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    /**
     * True when the issuer is the subject and the certificate's own key verifies it. False for a
     * file that holds no certificate, so that the import reports it.
     */
    public static boolean isSelfSigned(String certFile) {
        try {
            X509Certificate certificate = readCertificate(certFile);
            if (!certificate.getIssuerX500Principal().equals(certificate.getSubjectX500Principal())) {
                return false;
            }
            certificate.verify(certificate.getPublicKey());
            return true;
        } catch (Exception e) {
            logger.log(Level.INFO, "The certificate [" + certFile + "] is not self signed", e);
            return false;
        }
    }

    /**
     * Adds the certificate as a trusted entry of keystoreDir's keystore, creating the keystore
     * when it is absent. Throws when the file holds no certificate or it is not valid today.
     */
    public static void importCertificate(String certFile, String keystoreDir, String password) throws Exception {
        X509Certificate certificate = readCertificate(certFile);
        certificate.checkValidity();
        KeyStore keyStore = loadKeyStore(keystoreDir, password);
        keyStore.setCertificateEntry(certificate.getSerialNumber().toString(16), certificate);
        try (OutputStream out = new FileOutputStream(new File(keystoreDir, KEYSTORE_FILE))) {
            keyStore.store(out, password.toCharArray());
        }
    }

    public static String getAlias(String certFile, String keystoreDir, String password) throws Exception {
        return loadKeyStore(keystoreDir, password).getCertificateAlias(readCertificate(certFile));
    }
}
