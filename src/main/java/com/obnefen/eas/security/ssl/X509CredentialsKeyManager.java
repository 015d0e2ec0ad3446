/*
 * Wraps a single X500PrivateCredential as a JSSE X509KeyManager that knows exactly one alias. The
 * constructor copies the credential's certificate, chain, alias and key, and derives two match
 * criteria from the leaf certificate: its issuer and its public key algorithm. Client and server
 * alias lookups both go through getAliases, which offers the alias only when the requested key
 * type equals that algorithm and, if issuers are given, one of them equals the certificate's
 * issuer. getCertificateChain and getPrivateKey answer only for that same alias. All state is
 * fixed in the constructor and only read afterwards.
 */
package com.obnefen.eas.security.ssl;

import com.obnefen.eas.security.auth.module.X500PrivateCredential;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.X509KeyManager;
import javax.security.auth.x500.X500Principal;

import org.apache.log4j.Category;

 /**
  * log is assigned by the static initializer at the end of the class, which runs before any
  * instance exists, so every method uses it without a null check.
  */
 public class X509CredentialsKeyManager implements X509KeyManager { static Category log;
    /**
     * May be null if the credential supplies no chain, in which case getCertificateChain returns
     * null even for the right alias.
     */
    X509Certificate certChain[];
    String alias;
    String aliasArray[];
    PrivateKey key;
    X509Certificate cert;
    X500Principal issuerPrincipal;
    String certType;

    /**
     * The credential and its certificate must be non-null, because the certificate is dereferenced
     * for the issuer and key algorithm.
     */
    X509CredentialsKeyManager(X500PrivateCredential x500privatecredential) { log.debug((new StringBuffer()).append("constructor: ").append(x500privatecredential).toString());
        cert = x500privatecredential.getCertificate();
        certChain = x500privatecredential.getCertificateChain();
        alias = x500privatecredential.getAlias();
        key = x500privatecredential.getPrivateKey();
        // One shared array is handed to every caller of getAliases, so each caller receives the
        // same instance.
        aliasArray = (new String[] {
            alias
        });
        issuerPrincipal = cert.getIssuerX500Principal();
        // The key algorithm name, for example "RSA", is later compared to requested key types by
        // exact, case-sensitive string equality.
        certType = cert.getPublicKey().getAlgorithm();
    }

    private String[] getAliases(String s, Principal principal[]) {
        if(log.isDebugEnabled())
            log.debug((new StringBuffer()).append("getAliases(").append(s).append(", ").append(SSLUtil.toString(principal)).append(")").toString());
        // The key type must be non-null; a mismatch yields null rather than an empty array.
        if(s.equals(certType)) {
            // A null or empty issuer list places no restriction, so the alias is offered on key
            // type alone.
            if(principal == null || principal.length == 0) {
                if(log.isDebugEnabled())
                    log.debug((new StringBuffer()).append("getAliases => ").append(SSLUtil.toString(aliasArray)).toString());
                return aliasArray;
            }
            boolean flag = false;
            // Issuers that cannot be parsed are dropped, so one unparseable issuer leaves an empty
            // array, the loop never sets flag, and null is returned.
            X500Principal ax500principal[] = convert(principal);
            for(int i = 0; i < ax500principal.length; i++)
                if(ax500principal[i].equals(issuerPrincipal)) {
                    flag = true;
                    break;
                }

            if(!flag) {
                if(log.isDebugEnabled())
                    log.debug("getAliases => null");
                return null;
            }
            if(log.isDebugEnabled())
                log.debug((new StringBuffer()).append("getAliases => ").append(SSLUtil.toString(aliasArray)).toString());
            return aliasArray;
        } else {
            if(log.isDebugEnabled())
                log.debug("getAliases => null");
            return null;
        }
    }

    public String[] getClientAliases(String s, Principal aprincipal[]) {
        if(log.isDebugEnabled())
            log.debug("getClientAliases -> getAliases");
        return getAliases(s, aprincipal);
    }

    private static X500Principal[] convert(Principal aprincipal[]) {
        // When the array's runtime type is already X500Principal[], it is returned as is, without
        // copying.
        if(aprincipal instanceof X500Principal[])
            return (X500Principal[])aprincipal;
        ArrayList arraylist = new ArrayList(aprincipal.length);
        for(int i = 0; i < aprincipal.length; i++) {
            Principal principal = aprincipal[i];
            if(principal instanceof X500Principal)
                arraylist.add(principal);
            else
                try {
                    // Other principal types are rebuilt from their name string; X500Principal
                    // throws IllegalArgumentException on a name it cannot parse, and such entries
                    // are skipped.
                    arraylist.add(new X500Principal(principal.getName()));
                }
                catch(IllegalArgumentException illegalargumentexception) { }
        }

        return (X500Principal[])arraylist.toArray(new X500Principal[arraylist.size()]);
    }

    /**
     * Key types are tried in the order given and the first accepted one wins; a null array returns
     * the alias without checking issuers, while an empty array returns null.
     */
    public String chooseClientAlias(String as[], Principal aprincipal[], Socket socket) {
        if(log.isDebugEnabled())
            log.debug((new StringBuffer()).append("chooseClientAlias (").append(SSLUtil.toString(as)).append(", ").append(SSLUtil.toString(aprincipal)).append(", ").append(socket).append(")").toString());
        if(as != null) {
            for(int i = 0; i < as.length; i++) {
                String as1[] = getClientAliases(as[i], aprincipal);
                if(as1 != null && as1.length != 0) {
                    if(log.isDebugEnabled())
                        log.debug((new StringBuffer()).append("chooseClientAlias => ").append(as1[0]).toString());
                    return as1[0];
                }
            }

            if(log.isDebugEnabled())
                log.debug("chooseClientAlias => null");
            return null;
        } else {
            if(log.isDebugEnabled())
                log.debug((new StringBuffer()).append("chooseClientAlias => ").append(alias).toString());
            return alias;
        }
    }

    public String[] getServerAliases(String s, Principal aprincipal[]) {
        if(log.isDebugEnabled())
            log.debug("getServerAliases => getAliases");
        return getAliases(s, aprincipal);
    }

    public String chooseServerAlias(String s, Principal aprincipal[], Socket socket) {
        if(log.isDebugEnabled())
            log.debug((new StringBuffer()).append("chooseServerAlias (").append(s).append(", ").append(SSLUtil.toString(aprincipal)).append(", ").append(socket).append(")").toString());
        // Goes through getClientAliases, which applies the same getAliases rule that
        // getServerAliases uses.
        String as[] = getClientAliases(s, aprincipal);
        if(as == null || as.length == 0) {
            log.debug("chooseServerAlias => null");
            return null;
        } else {
            if(log.isDebugEnabled())
                log.debug((new StringBuffer()).append("chooseServerAlias => ").append(as[0]).toString());
            return as[0];
        }
    }

	public X509Certificate[] getCertificateChain(String arg0)
	{
		log.debug((new StringBuffer()).append("getCertificateChain(").append(arg0).append(")").toString());
		if(arg0.equals(alias) && certChain != null)
		{
			// A clone of the array is returned, so callers that modify it do not alter the stored
			// chain; the certificates themselves are shared.
			X509Certificate results[] = certChain.clone();
			if(log.isDebugEnabled()) log.debug((new StringBuffer()).append("getCertificateChain => ").append(SSLUtil.toString(results)).toString());
			return results;
		} else
		{
			if(log.isDebugEnabled()) log.debug("getCertificateChain => null");
			return null;
		}
	}

    /**
     * Returns the stored key only for an exact alias match; the log line never includes the key
     * itself.
     */
    public PrivateKey getPrivateKey(String s) {
        if(s.equals(alias)) {
            if(log.isDebugEnabled())
                log.debug((new StringBuffer()).append("getPrivateKey(").append(s).append(") => [private key]").toString());
            return key;
        } else {
            if(log.isDebugEnabled())
                log.debug((new StringBuffer()).append("getPrivateKey(").append(s).append(") => null").toString());
            return null;
        }
    }

    static Class logClass;
    static  { Class class1 = logClass;
        if(class1 == null) {
        try {
            logClass = class1 = Class.forName("com.obnefen.eas.security.ssl.X509CredentialsKeyManager");
        }
        catch(ClassNotFoundException classnotfoundexception) {
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
        }
        log = Category.getInstance(class1);
    }
 }
