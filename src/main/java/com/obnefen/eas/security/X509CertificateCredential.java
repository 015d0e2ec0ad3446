/*
 * Holds an X.509 certificate chain and its alias with an optional private key in final fields; the
 * chain array is stored and returned as given, not copied.
 */
package com.obnefen.eas.security;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public class X509CertificateCredential
{
    private final X509Certificate[] certificateChain;
    private final String alias;
    private final PrivateKey privateKey;

    public X509CertificateCredential(X509Certificate[] certificateChain, String alias, PrivateKey privateKey)
    {
        this.certificateChain = certificateChain;
        this.alias = alias;
        this.privateKey = privateKey;
    }

    public X509CertificateCredential(X509Certificate[] certificateChain, String alias)
    {
        // The two-argument form leaves privateKey null, so getPrivateKey returns null for
        // certificate-only credentials.
        this(certificateChain, alias, null);
    }

    public String getAlias()
    {
        return alias;
    }

    public X509Certificate[] getCertificateChain()
    {
        return certificateChain;
    }

    public PrivateKey getPrivateKey()
    {
        return privateKey;
    }

}
