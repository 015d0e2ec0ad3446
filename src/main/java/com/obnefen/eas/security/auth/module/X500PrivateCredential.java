package com.obnefen.eas.security.auth.module;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * A private key with its certificate chain and keystore alias, kept among a subject's private
 * credentials; SSLUtil makes a key manager of it.
 */
public class X500PrivateCredential {

    private X509Certificate[] certificateChain;
    private PrivateKey privateKey;
    private String alias;

    public X500PrivateCredential(X509Certificate[] certificateChain, PrivateKey privateKey, String alias) {
        this.certificateChain = certificateChain;
        this.privateKey = privateKey;
        this.alias = alias;
    }

    public X509Certificate getCertificate() {
        return certificateChain[0];
    }

    public X509Certificate[] getCertificateChain() {
        return certificateChain;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public String getAlias() {
        return alias;
    }

    public String toString() {
        return "X500PrivateCredential[" + alias + "]";
    }
}
