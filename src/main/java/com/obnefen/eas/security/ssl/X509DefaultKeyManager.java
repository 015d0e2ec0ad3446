/*
 * Serves alias selection and key lookup for JSSE from a KeyStore opened with one password. The
 * constructor scans every key entry once and indexes alias by private key algorithm. Both choose
 * methods call choose, which uses that index and optionally matches the entry's certificate issuer
 * against the requested issuers. getPrivateKey and getCertificateChain read the keystore directly
 * for any alias, while the alias-listing methods always return empty arrays. Keystore exceptions
 * during selection or lookup are printed and turned into null.
 */
package com.obnefen.eas.security.ssl;

import java.net.Socket;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.X509KeyManager;

import org.apache.log4j.Category;

 public class X509DefaultKeyManager implements X509KeyManager {
	

	private KeyStore keyStore;
	/**
	 * The same password is reused for every getKey call, both in the constructor and later.
	 */
	private char[] password;
	/**
	 * Holds one alias per algorithm: for two RSA entries enumerated as "a" then "b", the map ends
	 * up with RSA mapped to "b".
	 */
	private Map mapKeyAlgorithmToAlias;
	static Category log;

	public X509DefaultKeyManager(KeyStore ks, char[] pass)
			throws KeyStoreException, UnrecoverableKeyException,
			NoSuchAlgorithmException {
		if (log.isDebugEnabled())
			log.debug("constructor: " + ks);

		keyStore = ks;
		password = pass;

		mapKeyAlgorithmToAlias = new HashMap();
		Enumeration aliases = keyStore.aliases();

		while (aliases.hasMoreElements()) {
			String alias = (String) aliases.nextElement();
			// Certificate-only entries are skipped; errors from getKey, such as a wrong password,
			// propagate out of the constructor.
			if (keyStore.isKeyEntry(alias)) {
				PrivateKey privateKey = (PrivateKey) keyStore
						.getKey(alias, password);
				mapKeyAlgorithmToAlias.put(privateKey.getAlgorithm(), alias);
			}
		}
	}

	public String chooseClientAlias(String[] keytype, Principal[] issuers,
			Socket socket) {
		if (log.isDebugEnabled()) {
			StringBuffer sb = new StringBuffer("chooseClientAlias (");
			sb.append(SSLUtil.toString(keytype)).append(", ");
			sb.append(SSLUtil.toString(issuers)).append(", ");
			sb.append(socket).append(")");
			log.debug(sb.toString());
		}

		String str = null;
		try {
			// Any of the three keystore exceptions is printed and control falls through to the
			// null return.
			str = choose(keytype, issuers);
			if (log.isDebugEnabled())
				log.debug("chooseClientAlias => " + str);
			return str;
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (UnrecoverableKeyException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

        if (log.isDebugEnabled()) {
            log.debug("chooseClientAlias => null");
        }

		return null;
	}

	/**
	 * keyType must be non-null. With null issuers, the first listed type present in the map is
	 * returned at once; with issuers, the last matching type wins, e.g. {"RSA","EC"} both matching
	 * gives the EC alias.
	 */
	private String choose(String[] keyType, Principal[] issuers)
			throws KeyStoreException, UnrecoverableKeyException,
			NoSuchAlgorithmException {
		String alias = null;
		
		for (int i = 0; i < keyType.length; i++) {
			if (mapKeyAlgorithmToAlias.containsKey(keyType[i])) {
				String keyAlias = (String) mapKeyAlgorithmToAlias.get(keyType[i]);
				PrivateKey key = (PrivateKey) keyStore.getKey(keyAlias, password);
				if (issuers != null) {
					java.security.cert.Certificate cert = keyStore.getCertificate(keyAlias);
					// a match is remembered, but later key types are still examined
					for (int j = 0; j < issuers.length; j++) {
						// Certificates that are not X509 never match, and an empty issuers array
						// yields null, unlike a null one.
						if (cert instanceof X509Certificate
								&& ((X509Certificate) cert).getIssuerX500Principal().equals(issuers[j])) {
							alias = keyAlias;
							break;
						}
					}
				} else {
					return keyAlias;
				}

			}
		}

		return alias;
	}

	public String chooseServerAlias(String keyType, Principal[] issuers,
			Socket socket) {
		if (log.isDebugEnabled()) {
			StringBuffer sb = new StringBuffer("chooseServerAlias (");
			sb.append(keyType).append(", ");
			sb.append(SSLUtil.toString(issuers)).append(", ");
			sb.append(socket).append(")");
			log.debug(sb.toString());
		}
		String str = null;
		try {
			// Wrapping the single key type lets the server path use exactly the client selection
			// rules.
			str = choose(new String[] { keyType }, issuers);
			if (log.isDebugEnabled())
				log.debug("chooseServerAlias => " + str);
			return str;
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (UnrecoverableKeyException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

        if (log.isDebugEnabled()) {
            log.debug("chooseServerAlias => null");
        }

		return null;
	}

	public X509Certificate[] getCertificateChain(String alias) {
		if (log.isDebugEnabled())
			log.debug(new StringBuffer().append("getCertificateChain(").append(
					alias).append(")").toString());
		// Stays null when the alias has no chain or the keystore throws.
		X509Certificate[] results = (X509Certificate[]) null;
		try {
			java.security.cert.Certificate[] certs = keyStore
					.getCertificateChain(alias);
			if (certs != null) {
				results = new X509Certificate[certs.length];
				for (int i = 0; i < certs.length; i++)
					results[i] = (X509Certificate) certs[i];
			}
		} catch (KeyStoreException e) {
			e.printStackTrace();
		}

		if (log.isDebugEnabled())
			log.debug(new StringBuffer()
					.append("getCertificateChain => ").append(
							SSLUtil.toString(results)).toString());
		return results;
	}

	public String[] getClientAliases(String keyType, Principal[] issuers) {
		if (log.isDebugEnabled())
			log.debug(new StringBuffer().append("getClientAliases(").append(
					keyType).append(", ").append(SSLUtil.toString(issuers))
					.append(") => String[0]").toString());
		// An empty array, not null, so callers can iterate over it without checking.
		return new String[0];
	}

	public PrivateKey getPrivateKey(String s) {
		try {
			if (log.isDebugEnabled())
				log.debug(new StringBuffer().append("getPrivateKey(").append(s)
						.append(")").toString());

			// Works for any alias, not only those held in the algorithm map; an alias with no key
			// yields null.
			Key result = keyStore.getKey(s, password);

			if (log.isDebugEnabled())
				log.debug("getPrivateKey => " + (result == null ? null : "[private key]"));

			return (PrivateKey) result;
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnrecoverableKeyException e) {
			e.printStackTrace();
		}
		return null;
	}

	public String[] getServerAliases(String keyType, Principal[] issuers) {
		if (log.isDebugEnabled())
			log.debug(new StringBuffer().append("getServerAliases(").append(
					keyType).append(", ").append(SSLUtil.toString(issuers))
					.append(") => String[0]").toString());

		return new String[0];
	}

    static Class logClass;
	static  { Class class1 = logClass;
        if(class1 == null) {
        try {
            logClass = class1 = Class.forName("com.obnefen.eas.security.ssl.X509DefaultKeyManager");
        }
        catch(ClassNotFoundException classnotfoundexception) {
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
        }
        log = Category.getInstance(class1);
    }
 }
