/*
 * Judges peer certificate chains against a set of local trusted certificates read once from a key
 * store: each trusted-certificate entry, plus the first certificate of each key entry's chain.
 * Client and server checks each follow a config flag and accept anything when it is off. When a
 * check is required, trust() first swaps expired certificates for valid local ones and appends a
 * missing local root. It then walks the chain from index 0, checking critical extensions, stopping
 * with success at the first local certificate, and otherwise checking issuer name, CA status and
 * signature against the next certificate.
 */
package com.obnefen.eas.security.ssl;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.X509TrustManager;

import org.apache.log4j.Category;

final class SSLTrustManager implements X509TrustManager {
  /**
   * Set in the static initializer at the end of the class; the constructor already logs through
   * it.
   */
  private static Category log;
  
  /**
   * Each certificate maps to itself, so membership tests use whole-certificate equality and a
   * duplicate key store entry collapses to one.
   */
  private Map rootMap;
  /**
   * Built once from the map's values, in HashMap iteration order rather than key store order.
   */
  private X509Certificate[] rootCerts;

  Config cfg;

  SSLTrustManager(KeyStore keystore, Config cfg) throws KeyStoreException {
	this.cfg = cfg;

    // Initialize the root certificates.
    rootMap = new HashMap();
    // With no key store there are no local certificates, so trust() rejects every chain whenever a
    // check is required.
    if (keystore == null) {
	    rootCerts = new X509Certificate[0];
	} else {
	  for (Enumeration it = keystore.aliases(); it.hasMoreElements(); ) {
	      String alias = (String)it.nextElement();
	      if (keystore.isCertificateEntry(alias)) {
	          Certificate entry = keystore.getCertificate(alias);
	          if (entry instanceof X509Certificate) {
	              if (log.isDebugEnabled()) log.debug("adding as trusted cert: " + entry);
	              rootMap.put(entry, entry);
	          }
	      } else {
	          // Add private keys entires.
	          if (keystore.isKeyEntry(alias)) {
	              // Only the entry's own certificate, index 0 of its chain, becomes trusted; its
	              // issuers are not added.
	              Certificate[] entryChain = keystore.getCertificateChain(alias);
	              
	              if (entryChain != null && entryChain.length > 0 && entryChain[0] instanceof X509Certificate) {
	                  if (log.isDebugEnabled()) log.debug("adding private entry as trusted cert: " + entryChain[0]);
	                  rootMap.put(entryChain[0], entryChain[0]);
	              }
	          }
	      }
	  }

	  rootCerts = new X509Certificate[rootMap.size()];
	  rootMap.values().toArray(rootCerts);
	}
  }

  /**
   * Replaces expired certificates in the chain with valid local ones
   * and appends a missing local root certificate.
   * @param chain An X509Cerificate chain.
   * @return A potentially modified X509Certificate chain, or an empty
   * chain if an expired certificate has no valid local replacement.
   */
  private X509Certificate[] selectValidCertificates(X509Certificate[] chain) {
   // Filled alongside the walk but returned only if something was replaced or appended; otherwise
   // the caller gets the original array back.
   ArrayList newChain = new ArrayList(chain.length);
   boolean chainChanged = false;
    // An empty chain makes trust() loop zero times and return false.
    if (chain.length == 0)
      return chain;
    Date now = new Date();
    for (int i = 0; i < chain.length; i++) {
      X509Certificate cert = chain[i];
      try {
        // Throws for both expired and not-yet-valid certificates, and both take the replacement
        // path.
        cert.checkValidity(now);
      } catch (Exception e) {
        if (log.isDebugEnabled()) log.debug("out of date cert: " + cert);
        cert = getSubjectCertificate(cert);
        // One unreplaceable certificate empties the whole chain, which makes trust() reject it.
        if (cert == null) {
          return new X509Certificate[0];
        } else {
          if (log.isDebugEnabled()) log.debug("updated cert with: " + cert);
          chainChanged = true;
        }
      }
      newChain.add(cert);
    }
    // Uses the original last certificate; any replacement matches its subject and issuer names, so
    // the names compared are the same either way.
    int last = chain.length - 1;
    Principal subjectDN = chain[last].getSubjectDN();
    Principal issuerDN = chain[last].getIssuerDN();
    // A last certificate whose issuer name differs from its subject name is not self-issued, so a
    // valid local certificate named as that issuer is appended.
    if (!issuerDN.equals(subjectDN)) {
      X509Certificate cert = getIssuerCertificate(chain[last]);
      if (cert != null) {
        if (log.isDebugEnabled()) log.debug("add missing root cert: " + cert);
        chainChanged = true;
        newChain.add(cert);
      }
    }
    
    return (chainChanged) ? 
     (X509Certificate[]) newChain.toArray(new X509Certificate[newChain.size()]) :
      chain;
  }

  /**
   * ndx is the position in the chain, so ndx - 1 counts the certificates between this CA and the
   * leaf. Example: at index 3 with a path length of 1, 3 - 1 = 2 > 1 throws; at index 2, 1 > 1
   * does not.
   */
  private void validateBasicConstraint(X509Certificate cert, 
  		Set oidset, int ndx) throws Exception {
  	if (oidset == null)
  		return;
  	if (oidset.isEmpty())
  		return;
  	if (oidset.contains(new String("2.5.29.19"))) { 
  		// Basic Constraints
  		int constraint = cert.getBasicConstraints();  // (cA)
  		// getBasicConstraints gives -1 for a non-CA, so non-CAs and the leaf at index 0 are
  		// skipped.
  		if (constraint >= 0 && ndx > 0) {
  			if ((ndx - 1) > constraint) { // (pathLenConstraint)
  				// subordinate certificate
  				throw new Exception("Violated basic constraints");
  			}
  		}
  	}
  }

  private void validate(X509Certificate cert, int ndx) throws Exception {
  	Set oidset = cert.getCriticalExtensionOIDs();
  	if (oidset == null)
  		return;
  	if (oidset.size() == 0)
  		return;
  	// Runs first, so the later checks only ever see Basic Constraints, Key Usage, or both.
  	validateCriticalExtension(oidset);
  	validateBasicConstraint(cert, oidset, ndx);
  	// The leaf must be able to sign; every later certificate must be able to sign certificates.
  	if (ndx == 0) {
  		validateCriticalFirst(cert, oidset);
  	} else {
  		validateCriticalNth(cert, oidset);
  	}
  }

  private void validateCriticalFirst(X509Certificate cert, 
  	Set oidset) throws Exception {
  	// first (index 0) certificate must have digitalSignature bit
  	if (oidset == null)
  		return;
  	if (oidset.isEmpty())
  		return;
  	if (oidset.contains(new String("2.5.29.15"))) { 
  		// Key Usage
  		boolean[] usage = cert.getKeyUsage();
  		// A missing or empty key usage array is not checked, and usage is only enforced when Key
  		// Usage is critical.
  		if (usage != null && usage.length > 0) {
  			if (!usage[0]) { // index 0 is digitalSignature bit
  				throw new Exception("Wrong key usage");
  			}
  		}
  	}
  }

  private void validateCriticalNth(X509Certificate cert, 
  	Set oidset) throws Exception {
  	// all subordinate need keyCertSign (index 5)
  	if (oidset == null)
  		return;
  	if (oidset.isEmpty())
  		return;
  	if (oidset.contains(new String("2.5.29.15"))) { 
  		// Key Usage
  		boolean[] usage = cert.getKeyUsage();
  		// An array of length 5 or less has no keyCertSign entry and passes.
  		if (usage != null && usage.length > 5) {
  			if (!usage[5]) { // index 5 is keyCertSign
  				throw new Exception("Wrong key usage");
  			}
  		}
  	}
  }

  /**
   * One extension must be one of the two known ones, two must be exactly both, and three or more
   * always fail since only two are known.
   */
  private void validateCriticalExtension(Set oidset) throws Exception {
  	// critical extension may contain Basic Constraints and/or Key Usage
  	if (oidset.size() == 1) {
  		if (oidset.contains(new String("2.5.29.19")) ||  // Basic Constraints
  		    oidset.contains(new String("2.5.29.15"))) {  // Key Usage
  			return;
  		} else {
  			throw new Exception("Contains unknown critical extensions");
  		}
  	} else if (oidset.size() == 2) {
  		if (oidset.contains(new String("2.5.29.19")) &&  // Basic Constraints
  		    oidset.contains(new String("2.5.29.15"))) {  // Key Usage
  			return;
  		} else {
  			throw new Exception("Contains unknown critical extensions");
  		}
  	} else if (oidset.size() > 2) {
  		throw new Exception("Contains unknown critical extensions");
  	}
  }

  /**
   * Returns the local root certificates.
   */
  public X509Certificate[] getAcceptedIssuers() {
    // Copies the array so callers cannot change its entries; the certificates themselves are
    // shared.
    return rootCerts.clone();
  }

  /**
   * Returns the local root certificate that matches the given subject
   * certificate or null if there is none.
   */
  private X509Certificate getSubjectCertificate(X509Certificate cert) {
    Principal subject = cert.getSubjectDN();
    Principal issuer  = cert.getIssuerDN();
    PublicKey key     = cert.getPublicKey();
    Date now = new Date();
    for (Iterator it = rootMap.values().iterator(); it.hasNext(); ) {
      X509Certificate name = (X509Certificate) it.next();
      // All three of subject, issuer and public key must match. The first match that is valid now
      // wins, and expired matches are skipped.
      if (name.getSubjectDN().equals(subject) &&
          name.getIssuerDN().equals(issuer) &&
          name.getPublicKey().equals(key)) {
        try {
          name.checkValidity(now);
          return name;
        } catch (Exception e) { /* no-op */ }
      }
    }
    return null;
  }
  
  /**
   * Returns the valid local root certificate whose subject matches the
   * issuer of the given certificate or null if there is none.
   */
  private X509Certificate getIssuerCertificate(X509Certificate cert) {
    Principal issuer  = cert.getIssuerDN();
    Date now = new Date();
    for (Iterator it = rootMap.values().iterator(); it.hasNext(); ) {
      X509Certificate name = (X509Certificate) it.next();
      // Matches on subject name alone; the signature is checked later, when trust() verifies the
      // preceding certificate against this one.
      if (name.getSubjectDN().equals(issuer)) {
        try {
          name.checkValidity(now);
          return name;
        } catch (Exception e) {
          if (log.isDebugEnabled()) log.debug("local root cert is invalid: " + name);
        }
      }
    }
    return null;
  }

  /**
   * @throws CertificateException if the certificates is client is not trusted.
   */
  public void checkClientTrusted(
      X509Certificate[] certs, String authType) 
      throws CertificateException {
    if (!isClientTrusted(certs)) {
      throw new CertificateException();
    }
  }

  public boolean isClientTrusted(X509Certificate[] certs) {
    // With the requirement off, the chain is accepted without being read.
    if (cfg.getRequire_trust_client()) {
      return trust(certs);
    } else {
      return true;
    }
  }

  public void checkServerTrusted(
      X509Certificate[] certs, String authType) 
      throws CertificateException {
    if (log.isDebugEnabled()) log.debug("checkServerTrusted");
    if (!isServerTrusted(certs)) {
      throw new CertificateException();
    }
  }

  public boolean isServerTrusted(X509Certificate[] certs) {
    if (log.isDebugEnabled()) log.debug("isServerTrusted(" + SSLUtil.toString(certs) + ")");
    
    if (cfg.getRequire_trust_server()) {
      if (trust(certs)) {
        log.debug("isServerTrusted => true");
        
        return true;
      } else {
        log.debug("isServerTrusted => false");
        
        return false;
      }
    } else {
      log.debug("isServerTrusted => true [no requirement]");

      return true;
    }
  }

  private boolean trust(X509Certificate[] certs) {
    // May return an empty, shortened-to-nothing chain, which then fails at the final return.
    certs = selectValidCertificates(certs);
    
    for (int i = 0; i < certs.length; i++) {
      X509Certificate cert = certs[i];
      
      // perform critical extensions check
      try {
      	validate(cert, i);
      } catch (Exception e) {
        if (log.isDebugEnabled()) log.debug("failed critical extension check", e);
        return false;
      }

      // Check if it is a known root certificate.
      if (isRootCertificate(cert)) {
        if (log.isDebugEnabled()) log.debug("stop on trusted cert: " + cert);

        return true;
      } else {
        Principal issuer = cert.getIssuerDN();
        X509Certificate nextCert;
        
        // The last certificate is compared with itself, so it must be self-issued, a CA and
        // self-signed to pass these checks.
        if (i + 1 < certs.length) { nextCert = certs[i + 1]; } else { nextCert = cert; }
        
        // Check issuer DN.
        if (!issuer.equals(nextCert.getSubjectDN())) {
          if (log.isDebugEnabled()) log.debug("issuer != subject DN");

          return false;
        }
        
        // Check that the issuer is a CA.
        if (nextCert.getBasicConstraints() < 0 && !isRootCertificate(nextCert)) {
          if (log.isDebugEnabled()) log.debug("issuer is not a CA: " + nextCert);

          return false;
        }
        
        // Check signature.
        try {
          // verify throws on a signature mismatch, and any exception rejects the chain.
          cert.verify(nextCert.getPublicKey());
        } catch (Exception e) {
          if (log.isDebugEnabled()) log.debug("verify failed: " + cert, e);

          return false;
        }
      }
    }
    
    // Reached when no certificate in the chain is local, such as a fully valid self-signed chain
    // whose root is not in the key store.
    return false;
  }

  private boolean isRootCertificate(X509Certificate cert) {
    return rootMap.containsKey(cert);
  }

  static Class loggerClass;

  static {
  	// loggerClass is still null on first class initialization, so the class is looked up by name
  	// and cached.
  	Class clazz = loggerClass;
  	if (clazz == null) {
  		try {
  			clazz = Class.forName("com.obnefen.eas.security.ssl.SSLTrustManager");
  		} catch (ClassNotFoundException e) {
  			throw new NoClassDefFoundError(e.getMessage());
  		}
  		loggerClass = clazz;
  	}

  	// The logger category is named after this class's fully qualified name.
  	log = Category.getInstance(clazz.getName());
  }
}
