/*
 * Static helpers that create an empty keystore of a given type and save a keystore to a file,
 * wrapping every failure in SecurityUtilException.
 */
package com.obnefen.eas.security;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.KeyStore;

/**
 * Makes and writes keystores for SecurityResourceMO.
 */
public class CertificateUtil {

    /**
     * A new, empty keystore of the type (JKS, PKCS12...).
     */
    public static KeyStore makeKeyStore(String type) throws SecurityUtilException {
        try {
            KeyStore keyStore = KeyStore.getInstance(type);
            // Loading from a null stream initialises an empty keystore, which a KeyStore needs
            // before it can be used.
            keyStore.load(null, null);
            return keyStore;
        } catch (Exception e) {
            throw new SecurityUtilException("Unable to make a keystore of type " + type, e);
        }
    }

    public static void writeKeyStoreToFile(String path, KeyStore keyStore, String password) throws SecurityUtilException {
        OutputStream out = null;
        try {
            out = new FileOutputStream(path);
            keyStore.store(out, password.toCharArray());
        } catch (Exception e) {
            throw new SecurityUtilException("Unable to write keystore " + path, e);
        } finally {
            if (out != null) {
                // The file at path is created or overwritten; close errors are swallowed so that a
                // store failure stays the one reported.
                try { out.close(); } catch (Exception ignore) { }
            }
        }
    }
}
