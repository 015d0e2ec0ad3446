/*
 * Builds and caches JSSE SSLContexts from a Config plus the caller's Subject, and hands out client
 * and server SSL sockets whose cipher suites are filtered by system-property allow-lists and the
 * config's integrity, confidentiality and trust flags. getSSLContext is the hub: it runs one-time
 * provider setup, picks a cache key, then either uses a config-only trust manager when no
 * truststore exists or loads key and trust stores through the file and passphrase helpers. The
 * cache is a static map guarded by the class lock. Other helpers read peer certificate chains,
 * renegotiating if needed, and parse subject DN strings.
 */
package com.obnefen.eas.security.ssl;

import com.obnefen.eas.security.SecurityContext;
import com.obnefen.eas.security.auth.module.X500PrivateCredential;
import com.obnefen.eas.util.Util;
import com.obnefen.util.Password;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.security.AccessController;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.Subject;
import javax.security.cert.CertificateEncodingException;

import org.apache.log4j.Category;

public class SSLUtil
{
  /** the category used for logging */
  private static Category log = Category.getInstance(SSLUtil.class.getName());

  /**
   * Set before any work is done, so every later call returns at once and a provider that failed to
   * load is not retried.
   */
  static boolean providers_initialized = false;
  /**
   * Allow-lists filled once by initProviders from obnefen.ssl.key_exchange, obnefen.ssl.crypt and
   * obnefen.ssl.hash; selectCiphers matches parts of each suite name against them, so they must be
   * filled before any selection, which getSSLContext ensures by calling initProviders first.
   */
  private static HashSet keyAlgs = new HashSet();
  private static HashSet cryptAlgs = new HashSet();
  private static HashSet hashAlgs = new HashSet();

  /**
   * Registers extra JCA providers named in obnefen.security.providers, then fills the allow-lists.
   * Names are separated by comma, colon or space, so "a.B, c.D" gives two classes. Each is looked
   * up through the thread context class loader first, then Class.forName; a class that cannot be
   * found or instantiated is logged and skipped, so the remaining ones still load.
   * Security.addProvider appends each at the lowest preference.
   */
  static synchronized void initProviders()
  {
    if (providers_initialized)
      return;

    providers_initialized = true;

    String providers = System.getProperty("obnefen.security.providers");

    if (providers != null)
    {
      StringTokenizer tok = new StringTokenizer(providers, ",: ");

      while (tok.hasMoreTokens())
      {
	String provider = tok.nextToken();
	ClassLoader loader = Thread.currentThread().getContextClassLoader();

	Class c = null;
	
	if (loader != null)
	{
	  try {
	    c = loader.loadClass(provider);
	  }
	  catch (ClassNotFoundException e)
	  {
	  }
	}
	
	if (c == null)
	{
	  try {
	    c = Class.forName(provider);
	  }
	  catch (ClassNotFoundException e)
	  {
	    log.warn("cannot find security provider "+provider);
	    continue;
	  }
	}

	try
	{
	  Provider p = (Provider) c.newInstance();
	  Security.addProvider(p);
	}
	catch (Exception e)
	{
	  log.warn("cannot instantiate security provider " + c);
	}
      }
    }

    // Defaults apply only when a property is unset; a set property replaces the default wholly,
    // e.g. obnefen.ssl.hash=SHA drops the MD5 and NULL suites.
    initSet(keyAlgs,
            System.getProperty("obnefen.ssl.key_exchange", "RSA:DHE_DSS"));
    
    initSet(hashAlgs,
            System.getProperty("obnefen.ssl.hash", "SHA:MD5:NULL"));
    
    initSet(cryptAlgs,
            System.getProperty("obnefen.ssl.crypt", "3DES_EDE_CBC"));
  }

  /**
   * Adds each token of val split on comma, colon or space; duplicates collapse in the set, and a
   * value with no tokens adds nothing.
   */
  private static void initSet(Set set, String val)
  {
    StringTokenizer tok = new StringTokenizer(val, ",: ");
    
    while (tok.hasMoreTokens())
    {
      set.add(tok.nextToken());
    }
  }

  static SecureRandom random;

  /**
   * Created lazily on first use and then shared by every context built here; its caller in this
   * class runs under the class lock of getSSLContext.
   */
  static SecureRandom getRandom()
  {
    if (random == null)
    {
      // let the provider seed itself
      random = new SecureRandom();
    }
    
    return random;
  }

  /**
   * True only when getKeyStoreFile resolves to an existing file; a missing setting or missing
   * file, both reported by IOException, yield false instead of an exception, though
   * getKeyOrTrustStoreFile has already logged an error by then.
   */
  static boolean hasKeyStore(Config cfg)
  {
    File ksfile = null;

    try
    {
      ksfile = getKeyStoreFile(cfg);
      
      if (!ksfile.exists())
	ksfile = null;
    }
    catch (IOException e)
    {
      ksfile = null;
    }

    if (ksfile != null)
      return true;
    else
      return false;
  }

  /**
   * Same test as hasKeyStore for the truststore; getSSLContext uses its result to decide whether
   * key and trust stores are loaded at all.
   */
  static boolean hasTrustStore(Config cfg)
  {
    File ksfile = null;

    try
    {
      ksfile = getTrustStoreFile(cfg);
      
      if (!ksfile.exists())
	ksfile = null;
    }
    catch (IOException e)
    {
      ksfile = null;
    }

    if (ksfile != null)
      return true;
    else
      return false;
  }

  /** A SSLContext is unique by this combination of properties */
  static class ContextConfig
  {
    /**
     * Used as cache key only when the subject carries X.500 principals or private credentials, so
     * contexts built with that key material are kept apart from plain ones.
     */
    ContextConfig(Set principals, Set creds, Config cfg)
    {
      this.creds = creds;
      this.principals = principals;
      this.config = cfg;
    }

    Set creds;
    Set principals;
    Config config;
    
    /**
     * The configs must be equal; a null principal or credential set on this side matches any set
     * on the other, while a non-null set needs an equal non-null set there.
     */
    public boolean equals(Object other)
    {
      if (other instanceof ContextConfig)
      {
	ContextConfig cc = (ContextConfig) other;
	
	if (!cc.config.equals(config)) return false;
	if (principals != null && 
	    (cc.principals == null || 
	     !principals.equals(cc.principals))) return false;
	if (creds != null && 
	    (cc.creds == null || 
	     !creds.equals(cc.creds))) return false;
	
	return true;
      }
      else
      {
	return false;
      }
    }

    /**
     * Hashes the config alone, which stays consistent with equals because equal instances always
     * have equal configs.
     */
    public int hashCode()
    {
      return config.hashCode();
    }
    
  }

  /** a map from Config or ContextConfig to a SSLContext */
  static Map contexts = new HashMap();


  /** Return a SSLContext. The returned SSLContext will be cached and 
    reused if someone asks for an equivalent SSL Configuration. 
  */
  static synchronized SSLContext getSSLContext(Config cfg)
    throws NoSuchAlgorithmException, KeyManagementException,
    KeyStoreException, CertificateException,
    UnrecoverableKeyException, IOException
  {
    initProviders();

    Object key;

    // When a subject is present its X.500 principals and private credentials become part of the
    // cache key, and the credentials are offered as key managers.
    Subject sub = SecurityContext.getSubject();

    Set principals = null;
    Set credentials = null;

    if (sub != null)
    {
      // doPrivileged runs the two subject reads with this class's own permissions rather than
      // those of the whole calling stack.
      Set[] creds = 
	(Set[]) AccessController.doPrivileged(new PrivilegedAction() {

	    public Object run()
	    {
	      Set[] sets = new Set[2];

	      sets[0] = 
		sub.getPrincipals(javax.security.auth.x500.X500Principal.class);

	      sets[1] = 
		sub.getPrivateCredentials(X500PrivateCredential.class);
	      return sets;
	    };
	  });

      principals = creds[0];
      credentials = creds[1];
    }

    // Example: a subject with no X500Principal and no X500PrivateCredential keys the cache by cfg
    // alone, so it shares a context with calls that have no subject.
    if ((principals == null || principals.isEmpty()) && 
	(credentials == null || credentials.isEmpty()))
    {
      key = cfg;
    }
    else
    {
      key = new ContextConfig(principals, credentials, cfg);
    }

    SSLContext ctx = (SSLContext) contexts.get(key);
    
    // A cache hit returns before any store is opened, so it never prompts for a passphrase.
    if (ctx != null) return ctx;

    ctx = SSLContext.getInstance(cfg.getSslProtocol());
    
    // Without a truststore no key managers are given, so this side presents no certificate, and
    // acceptance of the peer rests only on the require_trust flags via ConfigTrustManager.
    if (!hasTrustStore(cfg))
    {
      TrustManager[] trust = { new ConfigTrustManager(cfg) };

      ctx.init(null, trust, getRandom());
    }
    else
    {
      // One-slot out parameter: getKeyStore fills it with the keystore passphrase, which
      // getKeyManagers uses to unlock private keys, and getTrustStore then overwrites it.
      char[][] phrase = new char[1][];
      
      KeyStore ks = getKeyStore(phrase, cfg);

      // create a NEW array, do not modify the one returned by 
      // getKeyManagers
      KeyManager[] keyManagers = 
	getKeyManagers(ks, phrase[0], cfg);

      // Subject credentials are placed ahead of the keystore managers.
      if (credentials != null && !credentials.isEmpty())
      {
	keyManagers = useCredentials(keyManagers, credentials);
      }
      
      KeyStore ts = getTrustStore(phrase, cfg);

      SSLTrustManager[] trust = { new SSLTrustManager(ts, cfg) };

      ctx.init(keyManagers, trust, getRandom());
    }
    
    // The context stays in the map; nothing in this class removes entries.
    contexts.put(key, ctx);

    return ctx;
  }

  /**
   * Builds a larger array with one X509CredentialsKeyManager per credential first, then the given
   * managers. Example: 1 manager and 2 credentials give size 3, credentials at indexes 0 and 1 and
   * the original manager copied to index 2. The new array's element type follows the runtime array
   * type of managers.
   */
  static KeyManager[] useCredentials(KeyManager[] managers, Set credentials)
  {
    X500PrivateCredential[] creds = new X500PrivateCredential[credentials.size()];
    credentials.toArray(creds);

    KeyManager[] result;

    int size = managers.length + creds.length;

    if(managers instanceof X509KeyManager[])
      result = new X509KeyManager[size];
    else
      result = new KeyManager[size];

    System.arraycopy(managers, 0, result, creds.length, managers.length);

    for (int i = 0; i < creds.length; i++)
    {
      result[i] = new X509CredentialsKeyManager(creds[i]);
    }
    
    return result;
  }

  /**
   * Trust manager used when no truststore exists: it never inspects the chain or authType and
   * answers only from the config's require_trust flags.
   */
  static class ConfigTrustManager implements X509TrustManager
  {
    Config cfg;
    
    ConfigTrustManager(Config cfg)
    {
      this.cfg = cfg;
    }

    public boolean isClientTrusted(javax.security.cert.X509Certificate[] c)
    {
      if (log.isDebugEnabled())
        log.debug("isClientTrusted -> "+!cfg.getRequire_trust_client());

      // Trusted exactly when trust in the client is not required; false here makes
      // checkClientTrusted throw.
      return !cfg.getRequire_trust_client();
    }

    public boolean isServerTrusted(javax.security.cert.X509Certificate[] c)
    {
      if (log.isDebugEnabled())
        log.debug("isServerTrusted -> "+!cfg.getRequire_trust_server());

      return !cfg.getRequire_trust_server();
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType)
      throws CertificateException
    {
      // Passing null is enough because the decision ignores the chain.
      if (!isClientTrusted(null))
        throw new CertificateException("client not trusted");
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType)
      throws CertificateException
    {
      if (!isServerTrusted(null))
        throw new CertificateException("server not trusted");
    }

    /**
     * An empty list names no certificate authorities as accepted issuers.
     */
    public X509Certificate[] getAcceptedIssuers()
    {
      return new X509Certificate[0];
    }
  }


  /**
   * Re-parses the DER encoding of a legacy javax.security.cert certificate with an X.509
   * CertificateFactory to obtain the java.security.cert form. Returns null if encoding or parsing
   * fails, so callers must check the result.
   */
  public static X509Certificate convertX509Certificate(javax.security.cert.X509Certificate cert)
  {
  	try
	{
  		byte[] encoded = cert.getEncoded();
  		ByteArrayInputStream bis = new ByteArrayInputStream(encoded);
  		
  		CertificateFactory cf = CertificateFactory.getInstance("X.509");
  		X509Certificate certificate =  (X509Certificate)cf.generateCertificate(bis);
  		
  		return certificate;
  	}
  	catch (CertificateEncodingException e)
  	{
	}
	catch (CertificateException e)
	{
	}
	
	return null;
  }

  /** Returns the clients certificate chain from an SSLSocket. 
    If the client did not send a valid certificate an empty array will be returned.
   */
  public static X509Certificate[] getPeerCertificate(SSLSocket socket)
    throws IOException
  {
    // getSession runs the initial handshake first if it has not yet happened.
    SSLSession sess = socket.getSession();
      
    try
    {
      return peerCertificates(sess);
    }
    catch (SSLPeerUnverifiedException e)
    {
      // The handshake did not require one, so the client sent none (a renegotiation started
      // here would wait for records only this thread reads).
      if (!socket.getNeedClientAuth())
        return new X509Certificate[0];
      // Invalidating the session makes startHandshake negotiate a fresh session instead of
      // resuming the one that carried no client certificate.
      sess.invalidate();

      // Its notify wakes the wait below when the new handshake completes; both sides synchronize
      // on the listener object itself.
      HandshakeCompletedListener listener = new HandshakeCompletedListener()
      {
	public void handshakeCompleted(HandshakeCompletedEvent event)
	{
	  synchronized (this)
	  {
	    this.notify();
	  }
	}
      };

      try
      {
	socket.addHandshakeCompletedListener(listener);
	
	socket.startHandshake();
	
	synchronized (listener)
	{
	  try
	  {
	    listener.wait();
	  }
	  catch (InterruptedException e2)
	  {
            // The interrupt status is restored before converting to an IOException so callers
            // further up still see it.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("interrupted while waiting for handshake");
	  }
	}
      }
      finally
      {
	// Removed on every path, including interruption, so the socket keeps no reference to this
	// waiter.
	socket.removeHandshakeCompletedListener(listener);
      }

      sess = socket.getSession();

      try
      {
	return peerCertificates(sess);
      }
      catch (SSLPeerUnverifiedException e2)
      {
	  // If the client still sends no certificate after renegotiation, an empty array is returned
	  // rather than an exception.
	  return new X509Certificate[0];
      }
    }
  }

  /** The peer's certificates of an X.509 session (getPeerCertificateChain is gone since JDK 15). */
  static X509Certificate[] peerCertificates(SSLSession sess) throws SSLPeerUnverifiedException
  {
    // getPeerCertificates throws SSLPeerUnverifiedException when the peer was not authenticated;
    // copying into an X509Certificate[] throws ArrayStoreException if any entry is not an X.509
    // certificate.
    java.security.cert.Certificate[] certs = sess.getPeerCertificates();
    return java.util.Arrays.copyOf(certs, certs.length, X509Certificate[].class);
  }

  /**
   * Returns a SSL socket with default properties. 
   */
  public static SSLSocket getSocket(InetAddress host, int port)
    throws IOException
  {
    try
    {
      // Config with host and port and a null backlog; all other settings come from Config's own
      // defaults.
      return getSocket(new Config(host, new Integer(port), null));
    }
    catch (IOException ex)
    {
      log.error("cannot create SSLSocketFactory", ex);

      throw ex;
    }
    catch (Exception ex)
    {
      log.error("cannot create SSLSocketFactory", ex);

      // Checked exceptions from context setup are logged and replaced by a plain IOException, so
      // their cause survives only in the log.
      throw new IOException("cannot create SSLSocketFactory");
    }
  }

  /**
   * returns a SSLSocket with specific encryption properties
   */
  public static SSLSocket getSocket(InetAddress host, Integer port,
                                    Boolean require_crypt, Boolean require_hash,
                                    Boolean require_trust_client, 
                                    Boolean require_trust_server)
    throws IOException
  {
    try
    {
      return getSocket(new Config(require_crypt, require_hash, 
                                  require_trust_client,
                                  require_trust_server,
                                  host,
                                  port,
                                  null));
    }
    catch (IOException ex)
    {
      // IOExceptions pass through unchanged and unlogged; only other exceptions are logged and
      // wrapped.
      throw ex;
    }
    catch (Exception ex)
    {
      log.error("cannot create SSLSocketFactory", ex);

      throw new IOException("cannot create SSLSocketFactory");
    }
    
  }


  /** Returns a SSL socket for the specified configuration. */
  private static SSLSocket getSocket(Config cfg)
    throws NoSuchAlgorithmException, KeyManagementException,
    KeyStoreException, CertificateException,
    UnrecoverableKeyException, IOException
  {
    // The context is taken from the cache when an equal key was seen before; createSocket then
    // connects to the config's host and port.
    SSLContext ctx = getSSLContext(cfg);
      
    SSLSocketFactory factory = ctx.getSocketFactory();

    SSLSocket sock = 
      (SSLSocket) factory.createSocket(cfg.getHost(),
                                       cfg.getPort());
        
    String[] ciphers = sock.getSupportedCipherSuites();
    String[] use = selectCiphers(ciphers, cfg);

    // Replaces the provider's default suites with the filtered list.
    sock.setEnabledCipherSuites(use);

    return sock;
  }


  /** Returns a SSL ServerSocket with default crypto properties. */
  public static SSLServerSocket getServerSocket(Integer port, 
                                                Integer backlog,
						InetAddress host,
						Boolean require_confidentiality,
						Boolean require_integrity,
						Boolean require_trust_in_client,
						Boolean require_trust_in_server)
    throws IOException
  {
    try
    {
      return getServerSocket(new Config(require_confidentiality,
					require_integrity,
                                        require_trust_in_client,
                                        require_trust_in_server,
					host,
					port, 
                                        backlog));
    }
    catch (IOException ex)
    {
      throw ex;
    }
    catch (Exception ex)
    {
      log.error("cannot create SSLServerSocketFactory", ex);

      throw new IOException("cannot create SSLServerSocketFactory");
    }
  }

  /** Returns a SSL ServerSocket 
   *
   */
  public static SSLServerSocket getServerSocket(Integer port, 
                                                Integer backlog,
						InetAddress host,
						Boolean require_confidentiality,
						Boolean require_integrity,
                                                Boolean require_trust_in_client,
                                                Boolean require_trust_in_server,
                                                File keyStoreFileName,
                                                String keystoreType,
                                                char[] keyStorePassword,
                                                File trustStoreFileName,
                                                String truststoreType,
                                                char[] trustStorePassword,
                                                String sslProtocol)
    throws IOException
  {
    try
    {
      // The explicit store files, types, passwords and protocol become part of the Config that
      // keys the context cache.
      return getServerSocket(new Config(require_confidentiality,
					require_integrity,
					require_trust_in_client,
					require_trust_in_server,
					keyStoreFileName,
					keystoreType,
					keyStorePassword,
					trustStoreFileName,
					truststoreType,
					trustStorePassword,
					sslProtocol,
					host,
					port, 
					backlog));
    }
    catch (IOException ex)
    {
      throw ex;
    }
    catch (Exception ex)
    {
      log.error("cannot create SSLServerSocketFactory", ex);

      throw new IOException("cannot create SSLServerSocketFactory");
    }

  }


  /** Returns a SSL ServerSocket for the given configuration. */
  static SSLServerSocket getServerSocket(Config cfg)
    throws NoSuchAlgorithmException, KeyManagementException,
    KeyStoreException, CertificateException,
    UnrecoverableKeyException, IOException
  {
    SSLContext ctx = getSSLContext(cfg);

    SSLServerSocketFactory factory = ctx.getServerSocketFactory();
    // A backlog of 0 is replaced by 50 before the socket is bound.
    SSLServerSocket sock =
      (SSLServerSocket) factory.createServerSocket(cfg.getPort(),
                                                   cfg.getBacklog() == 0
                                                   ? 50 : cfg.getBacklog(), 
                                                   cfg.getHost());

    String[] ciphers = sock.getSupportedCipherSuites();
    String[] use = selectCiphers(ciphers, cfg);
    sock.setEnabledCipherSuites(use);
    // Both client-auth settings follow require_trust_client.
    sock.setNeedClientAuth(cfg.getRequire_trust_client());
    sock.setWantClientAuth(cfg.getRequire_trust_client());

    return sock;
  }

    
  /** Make a selection of ciphers. Returns a default subset of the 
      given array limited by properties such as obnefen.ssl.*
   */
  static String[] selectCiphers(String[] ciphers, Config cfg)
  {
    // Whether a keystore file exists decides below whether RSA key-exchange suites may be offered
    // when no trust is required.
    boolean haveKeys = hasKeyStore(cfg);

    if (log.isDebugEnabled())
    {
      log.debug("--- cipher selection start ---");
    }

    HashSet al = new HashSet();

    for (int i=0; i<ciphers.length; i++)
    {
      String suite = ciphers[i];

      // Suite names are split on underscores: SSL_RSA_WITH_3DES_EDE_CBC_SHA gives hash SHA after
      // the last underscore, cipher 3DES_EDE_CBC between _WITH_ and that underscore, and key
      // exchange RSA between the first underscore and _WITH_; with the defaults this suite passes
      // every list.
      int hidx = suite.lastIndexOf('_');

      if (hidx == -1)
      {
	log.warn("can't find hash function in " + suite);
	continue;
      }
      
      String hash = suite.substring(hidx+1);
      
      // A NULL hash is refused when integrity is required, even though NULL is in the default hash
      // allow-list.
      if (cfg.getRequire_hash() && "NULL".equals(hash))
      {
	if (log.isDebugEnabled())
	{
	  log.debug("skipping " + suite + " (integrity)");
	}
	continue;
      }
      
      // The match is exact, so a suite ending in SHA256 is skipped unless SHA256 is listed in
      // obnefen.ssl.hash.
      if (!hashAlgs.contains(hash))
      {
	if (log.isDebugEnabled())
        {
	  log.debug("skipping "+suite+" ("+hash+" not enabled)");
        }

	continue;
      }
      
      int cidx = suite.indexOf("_WITH_");

      if (cidx == -1)
      {
	log.warn("can't find _WITH_ in " + suite);
	continue;
      }

      // The offset 6 is the length of "_WITH_".
      String crypt = suite.substring(cidx+6, hidx);

      // A NULL cipher is refused when confidentiality is required, before the allow-list is
      // consulted.
      if (cfg.getRequire_crypt() && crypt.equals("NULL"))
      {
	if (log.isDebugEnabled())
	{
	  log.debug("skipping " + suite + " (no confidentiality)");
	}
	continue;
      }
      
      if (!cryptAlgs.contains(crypt))
      {
	if (log.isDebugEnabled())
	{
	  log.debug("skipping "+suite+" ("+crypt+" not enabled)");
	}
	
	continue;
      }
      
      int pidx = suite.indexOf('_');

      if (pidx == -1)
      {
	log.warn("no first _!");
	continue;
      }

      String key_exchange = suite.substring(pidx+1, cidx);
      
      if (!keyAlgs.contains(key_exchange))
      {
	if (log.isDebugEnabled())
	{
	  log.debug("skipping "+suite+" ("+key_exchange+" not enabled)");
	}
	
	continue;
      }

      // When trust in either side is required, only RSA and RSA_EXPORT key exchange survive, so
      // DHE_DSS from the default list is dropped. Otherwise RSA and RSA_EXPORT suites are dropped
      // when hasKeyStore was false.
      if (cfg.getRequire_trust_client() || cfg.getRequire_trust_server())
      {
        if (!("RSA".equals(key_exchange) ||
              "RSA_EXPORT".equals(key_exchange)))
        {
          if (log.isDebugEnabled())
          {
            log.debug("skipping "+suite+" (only keys)");
          }

          continue;
        }
      }
      else if (!haveKeys &&
               ("RSA".equals(key_exchange) ||
                "RSA_EXPORT".equals(key_exchange)))
      {
	if (log.isDebugEnabled())
        {
	  log.debug("skipping "+suite+" (no RSA keys)");
        }
	continue;
      }

      if (log.isDebugEnabled())
      {
        log.debug("enabled " + suite);
      }

      // A set collects the survivors, so duplicates collapse and the returned order need not match
      // the provider's order; the result may be empty.
      al.add(suite);
    }

    if (log.isDebugEnabled())
    {
      log.debug("--- cipher selection end ---");
    }
   
    String[] result = new String[al.size()];

    al.toArray(result);

    return result;
  }


  /** returns the file that is used as keystore for the given configuration.
      Throws an IOException, if no keystore is defined or found.
   */
  static File getKeyStoreFile(Config cfg)
    throws IOException
  {
    File file = cfg.getKeyStoreFile();
    return(getKeyOrTrustStoreFile(file));
  }

  /**
   * A null file is an error. A file that does not exist as given is retried by its last name
   * component inside the config folder under Util.getServerDir, e.g. a missing keys/server.jks
   * becomes <server dir>/config/server.jks. If neither exists, an error is logged and IOException
   * thrown.
   */
  public static File getKeyOrTrustStoreFile(File file)
    throws IOException
  {
    if (file == null)
    {
      log.error("no keystore/truststore configured (obnefen.security.keystore.file," +
		"obnefen.security.truststore.file) " + file);

      throw new IOException("no keystore/truststore configured for SSL");
    }

    if (!file.exists())
    {
      File configdir = new File(Util.getServerDir(), "config");

      file = new File(configdir, file.getName());
    }

    if (!file.exists())
    {
      log.error("Keystore/truststore file not found " +
		"(obnefen.security.keystore.file,obnefen.security.truststore.file) " + file);

      throw new IOException("SSL Keystore/truststore file \"" + file.getPath() + "\" not found");
    }

    return file;
  }

  /** returns the file that is used as truststore for the given configuration.
      Throws an IOException, if no truststore is defined or found.
   */
  static File getTrustStoreFile(Config cfg)
    throws IOException
  {
    File file = cfg.getTrustStoreFile();
    return(getKeyOrTrustStoreFile(file));
  }

  /** returns the passphrase for the keystore for this configuration.
      If it cannot be obtained some other way, it will be obtained 
      by prompting the user through the console.
   */
  static char[] getKeyStorePassphrase(Config cfg)
    throws IOException
  {
    // A password from the config wins; only when it is null is the user prompted via
    // Password.prompt with the resolved file name, so a missing keystore fails before any prompt.
    char[] phrase = cfg.getKeyStorePassword();
    
    if (phrase == null)
    {
      phrase = Password.prompt("keystore " + getKeyStoreFile(cfg) + "\npassphrase");
    }

    return phrase;
  }

  /** returns the passphrase for the truststore for this configuration.
      If it cannot be obtained some other way, it will be obtained 
      by prompting the user through the console.
   */
  static char[] getTrustStorePassphrase(Config cfg)
    throws IOException
  {
    // Same rules as getKeyStorePassphrase, using the truststore password and file.
    char[] phrase = cfg.getTrustStorePassword();
    
    if (phrase == null)
    {
      phrase = Password.prompt("truststore " + getTrustStoreFile(cfg) +
                               "\npassphrase");
    }
    
    return phrase;
  }

  /**
   * Create a keystore based on the config.
   * @param out_passphrase function returns passphrase corresponding to the keystore in this array
   * @param cfg SSL configuration for keystore.
   * @return a keystore loaded with content from the file
   */
  public static KeyStore getKeyStore(char[][] out_passphrase, Config cfg)
    throws KeyStoreException, CertificateException, 
    IOException, NoSuchAlgorithmException
  {
    // The store type comes from the config; getInstance throws KeyStoreException when no provider
    // supports it.
    KeyStore newKS = KeyStore.getInstance(cfg.getKeystoreType());
      
    // Each pass either returns the loaded store or lets the exception from file lookup, passphrase
    // or load escape after the finally block runs.
    for (int i=0; i<3; i++)
    {
      FileInputStream in = null;
	
      try 
      { 
        File ksFile = getKeyStoreFile(cfg);
          
        in = new FileInputStream(ksFile);
        
        // Fetched after the file is opened, so a missing or unreadable file fails without
        // prompting.
        char[] phrase = getKeyStorePassphrase(cfg);
          
        newKS.load(in, phrase);
        // Filled only after load succeeds, so a wrong passphrase leaves the caller's slot
        // untouched.
        out_passphrase[0] = phrase;
          
        if (log.isDebugEnabled())
        {
          log.debug("loaded " + ksFile);
        }
          
        return newKS;
      }
      finally
      {
        // If the stream was never opened, in is null and the resulting NullPointerException is
        // swallowed along with any close error.
        try {in.close();} catch (Exception e) {}
      }
    }

    if (newKS == null)
    {
      throw new RuntimeException("cannot load keystore");
    }

    return newKS;
  }
  
  /**
   * Create a truststore based on the config.
   * @param out_passphrase function returns passphrase corresponding to the truststore in this array
   * @param cfg SSL configuration for truststore.
   * @return a truststore loaded with content from the file
   */
  public static KeyStore getTrustStore(char[][] out_passphrase, Config cfg)
    throws KeyStoreException, CertificateException, 
    IOException, NoSuchAlgorithmException
  {
    // Same procedure as getKeyStore, with the truststore's own type, file and passphrase.
    KeyStore newTS = KeyStore.getInstance(cfg.getTruststoreType());
      
    for (int i=0; i<3; i++)
    {
      FileInputStream in = null;
	
      try 
      { 
	in = new FileInputStream(getTrustStoreFile(cfg));
	  
	char[] phrase = getTrustStorePassphrase(cfg);
          
	newTS.load(in, phrase);
        out_passphrase[0] = phrase;
        
	return newTS;
      }
      finally
      {
	try {in.close();} catch (Exception e) {}
      }
    }
    
    if (newTS == null)
    {
      throw new RuntimeException("cannot load truststore");
    }
    
    return newTS;
  }
  
  /** returns the KeyManagers used for these SSLConfig. */
  static KeyManager[] getKeyManagers(KeyStore ks, char[] passphrase, 
                                     Config cfg)
    throws IOException, NoSuchAlgorithmException, KeyStoreException,
    UnrecoverableKeyException
  {
    // Defaults to SunX509 when the property is unset; the name is handed to the overload below.
    String manager = System.getProperty("obnefen.security.keymanager", "SunX509");
    
    // A null passphrase, e.g. when the store was not loaded through getKeyStore, is taken from the
    // config or prompted for.
    if (passphrase == null)
    {
      passphrase = getKeyStorePassphrase(cfg);
    }
    
    return getKeyManagers(manager,ks,passphrase);
  }

  static KeyManager[] getKeyManagers(String manager, KeyStore ks, 
                                     char[] passphrase)
    throws NoSuchAlgorithmException, KeyStoreException,
    UnrecoverableKeyException
  {
    // The manager name appears in the debug message; the returned array always holds one
    // X509DefaultKeyManager over ks and passphrase.
    if (log.isDebugEnabled())
    {
      log.debug("KeyManager " + manager +
		"; store=" + ks);
    }
    
    KeyManager[] keyManagers =
    { new X509DefaultKeyManager(ks, passphrase) };
    
	return keyManagers;

  }
  
  
  	/**
	 * Creates a map of subject attributes from a subject DN
	 * @param subjectDN a subject DN, for instance "cn=Hello World, uid=12345, postalCode=8450, o=Example"
	 * @return map of subject attributes, where all keys are lowercase. In the example above the map's keys would 
	 * 	be: 
	 * 		"cn" -> "Hello World"
	 * 		"uid" -> "12345"
	 * 		"postalcode" -> "8450"
	 * 		"o" -> "Example"	
	 */
  	public static Map getSubjectDNMap(String subjectDN)
	{
		// Splits on commas, then each part on '=': a value containing a comma is broken up, and
		// parts without exactly one '=' are dropped, e.g. "cn=a=b" yields three pieces and is
		// skipped. A repeated key keeps its last value, keys are lowercased with the default
		// locale, and a null subjectDN throws NullPointerException.
		String[] attributes = subjectDN.split(",");
		
		Map result = new HashMap(attributes.length);

		for (int i = 0; i < attributes.length; i++)
		{
			String[] attributePair = attributes[i].trim().split("=");
			
			if(attributePair.length == 2)
				result.put(attributePair[0].toLowerCase().trim(), attributePair[1].trim());			
		}
		return result;
	}
  	
  	/**
  	 * Formats an array as component type, length and elements, e.g. new String[]{"a","b"} gives
  	 * "class java.lang.String[2]{a, b}"; null elements print as "null", and a null array returns
  	 * null.
  	 */
  	public static String toString(Object[] array)
  	{
  		if(array == null)
  			return null;
  		
  		StringBuffer sb = new StringBuffer();
  		
  		sb.append(array.getClass().getComponentType());
  		sb.append('[');
  		sb.append(array.length);
  		sb.append("]{");
  		
  		for (int i = 0; i < array.length; i++)
		{
  			if(i != 0)
  				sb.append(", ");
			sb.append(array[i]);
		}
  		
  		sb.append("}");
  		
  		return sb.toString();
  	}

}
