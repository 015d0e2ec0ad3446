/*
 * Exposes a JMX managed resource that reads its setup from a preferences node. When configured, it
 * builds and registers one security realm MBean for each child of "realms". It then reads SSL
 * defaults from the "ssl" child and copies them, along with the default key and trust store
 * settings, into JVM system properties. Key and trust store records are children of "keystores".
 * getSSLKeyStore turns one record into an SSLKeyStore value, and the listings, getKeyStore and
 * removeCertificate build on it. configure must run first, because preferences and sslPrefs stay
 * null until then.
 */
package com.obnefen.eas.security;

import com.obnefen.eas.api.management.servermodel.J2EEResourceImpl;
import com.obnefen.eas.api.management.servermodel.Util;
import com.obnefen.eas.api.service.SecurityService;
import com.obnefen.eas.security.ssl.Config;
import com.obnefen.eas.security.ssl.SSLUtil;
import com.obnefen.eas.util.prefs.BackendStoreException;
import com.obnefen.eas.util.prefs.ObnefenPreferences;
import com.obnefen.util.dir.DirHandleClassLoader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.rmi.RemoteException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.jar.JarInputStream;
import java.util.zip.ZipEntry;

import javax.management.InstanceAlreadyExistsException;
import javax.management.JMException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import org.apache.log4j.Category;

/**
 * Managed object that maintains a list of realms and also a collection of SSL parameters like hashing and
 * encryption algorithm preferences and keys/certificates.
 */
public class SecurityResourceMO extends J2EEResourceImpl implements SecurityResourceMOMBean {
    private static final Category log = Category.getInstance(SecurityResourceMO.class);

    /**
     * Kernel handed unchanged to every SecurityRealmMO this resource creates, both in configure
     * and in createSecurityRealm.
     */
    private transient SecurityModule securityKernlet;

    /**
     * Root preference node set by configure; every keystore and realm method reads its "realms",
     * "keystores" or "ssl" child, so all of them fail with NullPointerException before configure.
     */
    protected ObnefenPreferences preferences;
    protected String defaultKeystoreName;
    protected String defaultKeymanager;
    protected String defaultTruststoreName;
    protected String defaultSslProtocol;
    protected boolean defaultRequireConfidentiality;
    protected boolean defaultRequireIntegrity;
    protected boolean defaultRequireTrustInServer;
    protected boolean defaultRequireTrustInClient;
    protected String defaultKeyExchange;
    protected String defaultHash;
    protected String defaultCrypt;
    /**
     * Realm implementation class names collected from two built-in names, each configured realm's
     * "realmClass" entry and classpath scans; being a set, repeated names collapse, and nothing
     * ever removes an entry.
     */
    protected Set knownRealmClasses = new HashSet();
    /**
     * The "ssl" child node, assigned in configureSSLDefaults; every default setter writes through
     * it, so setters need configure to have run.
     */
    protected ObnefenPreferences sslPrefs;

    public SecurityResourceMO(MBeanServer mbeanServer, ObjectName objectName, SecurityModule securityModule) throws RemoteException, MBeanRegistrationException, InstanceAlreadyExistsException, NotCompliantMBeanException {
        super(mbeanServer, objectName);
        this.securityKernlet = securityModule;
    }

    /**
     * Loads every realm under "realms", then applies SSL defaults; a failure in one realm is
     * logged and does not stop the others or the SSL step.
     */
    public void configure(ObnefenPreferences preferences) throws JMException, RemoteException, BackendStoreException {
        this.preferences = preferences;

        if (log.isDebugEnabled()) log.debug("configure, preferences=" + preferences.name());

        // Initialize set with LDAP & File based realm.
        
        this.knownRealmClasses.add("com.obnefen.eas.security.FileBasedEASRealm");
        this.knownRealmClasses.add("com.obnefen.eas.security.auth.service.LDAPRealm");

        ObnefenPreferences realmPrefs = preferences.node("realms");

        // Load and register all available Realms.
        String[] realmNames = realmPrefs.childrenNames();

        // Declared outside the loop so the second try block can register the realm built in the
        // first.
        SecurityRealmMO realmMO = null;

        for (int n = 0; n < realmNames.length; n++) {
            if (log.isDebugEnabled()) {
                log.debug("Trying to load SecurityRealm: " + realmNames[n]);
            }

            // Separates failures before configure finished, which skip the realm, from later
            // failures, after which the realm is still registered.
            boolean configured = false;
            try {
                String realmObjectName = Util.createSecurityRealmName(realmNames[n], objectName.getKeyProperty("name"), objectName.getKeyProperty("J2EEServer"), null);

                // Built without an MBean server or description and configured from its own node
                // afterwards; registration with the server happens separately below.
                realmMO = new SecurityRealmMO(null, new ObjectName(realmObjectName), null, null, null, this.securityKernlet);

                realmMO.configure(realmPrefs.node(realmNames[n]));
                configured = true;

                // Remember the realm class, then load the realm.
                this.knownRealmClasses.add(realmPrefs.node(realmNames[n]).get("realmClass", "load error"));
                
                // If the "realmClass" read or loadAndRegister throws, configured is already true,
                // so the catch falls through and the realm is still registered.
                realmMO.loadAndRegister();
            } catch (Exception e) {
                log.error("Failed to load Realm, name=" + realmNames[n], e);
                // A realm that could not be built or configured is skipped
                if (!configured) {
                    continue;
                }
            }

            // Reached only with a realm that passed configure, so realmMO is the instance from
            // this iteration.
            try {
                // Register the realm as an MBean
                realmMO.registerWithMBeanServer(getMBeanServer());
            } catch (Exception e) {
                log.error("Failed to register ManagedObject representing the endpoint: " + realmNames[n], e);
            }
        }

        configureSSLDefaults();
    }

    /**
     * Reads each SSL default with a fallback and mirrors most of them into a system property, so
     * the system properties hold the values in effect when configure ran. Booleans are written as
     * "true" or "false" through string concatenation.
     */
    protected void configureSSLDefaults() {
        sslPrefs = preferences.node("ssl");

        // Default keystore name.
        defaultKeystoreName =
                sslPrefs.get("obnefen.security.keystore.name", "defaultkeystore");

        // Default key manager.
        defaultKeymanager =
                sslPrefs.get("obnefen.security.keymanager", "SunX509");

        // The key manager name is mirrored to a system property like the protocol and cipher lists
        // below; the store names are not, only the store details further down.
        System.setProperty("obnefen.security.keymanager", defaultKeymanager);

        // Default truststore name.
        defaultTruststoreName =
                sslPrefs.get("obnefen.security.truststore.name", "defaulttruststore");

        // Default SSL protocol.
        defaultSslProtocol = sslPrefs.get("obnefen.ssl.protocol", "TLS");
        System.setProperty("obnefen.ssl.protocol", defaultSslProtocol);

        // Default require confidentiality.
        defaultRequireConfidentiality =
                sslPrefs.getBoolean("obnefen.ssl.require_confidentiality", false);
        System.setProperty("obnefen.ssl.require_confidentiality",
                "" + defaultRequireConfidentiality);

        // Default require integrity.
        defaultRequireIntegrity =
                sslPrefs.getBoolean("obnefen.ssl.require_integrity", false);
        System.setProperty("obnefen.ssl.require_integrity",
                "" + defaultRequireIntegrity);

        // Default require trust in server.
        defaultRequireTrustInServer =
                sslPrefs.getBoolean("obnefen.ssl.require_trust_in_server", false);
        System.setProperty("obnefen.ssl.require_trust_in_server",
                "" + defaultRequireTrustInServer);

        // Default require trust in client.
        defaultRequireTrustInClient =
                sslPrefs.getBoolean("obnefen.ssl.require_trust_in_client", false);
        System.setProperty("obnefen.ssl.require_trust_in_client",
                "" + defaultRequireTrustInClient);

        // Default key exchange algorithms.
        defaultKeyExchange =
                sslPrefs.get("obnefen.ssl.key_exchange", ("RSA "
                        + "DHE_DSS"));
        System.setProperty("obnefen.ssl.key_exchange", defaultKeyExchange);

        // Default hash algorithm.
        defaultHash =
                sslPrefs.get("obnefen.ssl.hash", ("SHA "
                        + "MD5 "
                        + "NULL"));

        System.setProperty("obnefen.ssl.hash", defaultHash);

        // Default cryptoalgorithm.
        defaultCrypt = sslPrefs.get("obnefen.ssl.crypt",
                ("3DES_EDE_CBC"));

        System.setProperty("obnefen.ssl.crypt", defaultCrypt);

        // All SSL settings are applied to System
        // properties. Now publish the key store settings.
        SSLKeyStore keystore = getSSLKeyStore(defaultKeystoreName);

        if (keystore.getPath() != null) {
            System.setProperty("obnefen.security.keystore.file",
                    keystore.getPath());
        }

        // Type falls back to "JKS" and password to "changeit" inside getSSLKeyStore, so a store
        // with no record still publishes both.
        System.setProperty("obnefen.security.keystore.type",
                keystore.getType());

        System.setProperty("obnefen.security.keystore.passphrase",
                keystore.getPassword());

        // Publish the truststore settings.
        SSLKeyStore truststore = getSSLKeyStore(defaultTruststoreName);

        if (truststore.getPath() != null) {
            System.setProperty("obnefen.security.truststore.file",
                    truststore.getPath());
        }

        System.setProperty("obnefen.security.truststore.type",
                truststore.getType());

        System.setProperty("obnefen.security.truststore.passphrase",
                truststore.getPassword());
    }
    
    /**
     * Wildcard pattern matching every SecurityRealm of this server and resource; the matches are
     * returned through collectObjectNames.
     */
    public String[] getSecurityRealms() throws JMException {
        String q = "j2eeType=SecurityRealm,"
            + "J2EEServer=" + objectName.getKeyProperty("J2EEServer") + ","
            + "SecurityResource=" + objectName.getKeyProperty("name") + ","
            + "*";

        return collectObjectNames(q);
    }

    /**
     * Same pattern as getSecurityRealms, but the matches go through collectNames instead.
     */
    public String[] getSecurityRealmNames() throws JMException {
        String q = "j2eeType=SecurityRealm,"
            + "J2EEServer=" + objectName.getKeyProperty("J2EEServer") + ","
            + "SecurityResource=" + objectName.getKeyProperty("name") + ","
            + "*";

        return collectNames(q);
    }

    /**
     * Unlike configure, passes the MBean server, description, class and the "realms/<name>" node
     * straight to the SecurityRealmMO constructor, and calls neither configure nor
     * registerWithMBeanServer here.
     */
    public String createSecurityRealm(String name, String description, String realmClass) throws MBeanRegistrationException, RemoteException,
            InstanceAlreadyExistsException, NotCompliantMBeanException, MalformedObjectNameException, BackendStoreException {
        if (log.isDebugEnabled()) {
            log.debug("createSecurityRealm(" + name + ", " + description);
        }

        try {
            ObnefenPreferences realmPrefs = preferences.node("realms").node(name);

            SecurityRealmMO realmMO =
                    new SecurityRealmMO(getMBeanServer(),
                            new ObjectName(Util.createSecurityRealmName
                                    (name,
                                            this.objectName.getKeyProperty("name"),
                                            this.objectName.getKeyProperty("J2EEServer"),
                                            null)),
                            description, realmClass, realmPrefs, this.securityKernlet);

            realmMO.loadAndRegister();

            return realmMO.getObjectName();
        } catch (Throwable th) {
            if (th instanceof MBeanRegistrationException) throw (MBeanRegistrationException) th;
            if (th instanceof RemoteException) throw (RemoteException) th;
            if (th instanceof InstanceAlreadyExistsException) throw (InstanceAlreadyExistsException) th;
            if (th instanceof NotCompliantMBeanException) throw (NotCompliantMBeanException) th;
            if (th instanceof MalformedObjectNameException) throw (MalformedObjectNameException) th;
            if (th instanceof BackendStoreException) throw (BackendStoreException) th;
            throw new RemoteException("Unable to create realm " + name, th);
        }
    }
    
    /**
     * Walks the context class loader and each parent up to the one whose parent is null. Only
     * URLClassLoader instances are scanned; a DirHandleClassLoader is only logged. An IOException
     * from one loader is logged and the walk moves on to the parent.
     */
    public void scanForRealmClasses() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        ArrayList compliantClasses = new ArrayList();

        while (cl != null) {
            try {
                if (cl instanceof URLClassLoader) {
                    scanURLClassLoader((URLClassLoader) cl, compliantClasses);
                } else if (cl instanceof DirHandleClassLoader) {
                    if (log.isDebugEnabled()) {
                        log.debug("Scanning classpath of com.obnefen.util.dir.DirHandleClassLoader " + cl);
                    }
                }
            } catch (IOException ex) {
                log.warn("Exception scanning for Realm classes", ex);
            }

            cl = cl.getParent();
        }

        // Remove known classes.
        compliantClasses.remove("com.obnefen.eas.security.MemoryBasedEASRealm");

        // Adds to the names already known; existing entries are kept.
        this.knownRealmClasses.addAll(compliantClasses);
    }
    
    /**
     * Returns an array copy of the set; HashSet gives no defined order.
     */
    public String[] getAvailableRealmClasses() {
        return (String[]) knownRealmClasses.toArray(new String[0]);
    }
        
    /**
     * Collects into driverClasses the names of concrete classes assignable to SecurityService,
     * found in jar files on the loader's URLs. Entries are appended without checking for
     * duplicates.
     */
    protected void scanURLClassLoader(URLClassLoader cl, ArrayList driverClasses) throws IOException, FileNotFoundException {
        if (log.isDebugEnabled()) {
            log.debug("Scanning URLs of java.net.URLClassLoader " + cl);
        }

        URL[] urls = cl.getURLs();

        for (int i = 0; i < urls.length; i++) {
            if (log.isDebugEnabled()) {
                log.debug("Scanning URL : " + urls[i]);
            }

            ArrayList<String> classNames = new ArrayList();

            // Other protocols only produce a warning; the URL's file part is still tried as a
            // local path below.
            if (!"file".equals(urls[i].getProtocol())) {
                log.warn("Unexpected URL protocol while scanning for realm classes: " + urls[i].getProtocol());
            }

            // Directories and missing paths fail isFile, so they contribute no class names.
            File classPathElement = new File(urls[i].getFile());

            // Only jar files are scanned; directories are skipped.
            if (classPathElement.isFile()) {
                JarInputStream jIn = new JarInputStream(new BufferedInputStream(new FileInputStream(classPathElement)));

                try {
                    ZipEntry entry;

                    while ((entry = jIn.getNextEntry()) != null) {
                        String entryName = entry.getName();

                        if (entryName.endsWith(".class")) {
                            // Drops the six characters of ".class" and turns slashes into dots;
                            // "a/b/Foo.class" becomes "a.b.Foo", and a nested class keeps its "$",
                            // as in "a.b.Foo$Bar".
                            String className = entryName.substring(0, entryName.length() - 6).replace('/', '.');
                            classNames.add(className);
                        }
                    }
                } finally {
                    // Closing in finally releases the file even when reading an entry throws.
                    jIn.close();
                }
            }

            Iterator<String> itor = classNames.iterator();
            
            while (itor.hasNext()) {
                String className = itor.next();
                
                try {
                    // Passing false means static initializers do not run. The class is loaded
                    // through the context loader, not through the loader being scanned.
                    Class cls = Class.forName(className, false,
                            Thread.currentThread().getContextClassLoader());

                    // Interfaces count as abstract, so SecurityService itself and any
                    // sub-interface are skipped too.
                    if (Modifier.isAbstract(cls.getModifiers())) {
                        continue;
                    }


                    if (SecurityService.class.isAssignableFrom(cls)) {
                        if (log.isDebugEnabled()) { 
                            log.debug(className + " implements SecurityService");
                        }
                        // Records cls.getName(), which for a class found this way matches the
                        // derived className.
                        driverClasses.add(cls.getName());
                    }
                } catch (Throwable e) {
                    // Its OK if we cannot access classes.
                }
            }
        }
    }
        
    /**
     * Lists both key stores and trust stores; a BackendStoreException yields an empty array.
     */
    public String[] getAllSSLKeyStoreNames() {
        ObnefenPreferences keyPrefs = preferences.node("keystores");
            
        String[] keyStoreNames;

        try {
            keyStoreNames = keyPrefs.childrenNames();
        } catch (BackendStoreException e) {
            keyStoreNames = new String[0];
        }

		return keyStoreNames;
    }
        
	/**
	 * Builds an SSLKeyStore for each record and keeps only those whose "isTrustStore" is false or
	 * absent. If childrenNames throws, the result is empty.
	 */
	public String[] getSSLKeyStoreNames() {
		ObnefenPreferences keyPrefs = preferences.node("keystores");
		
		List keyStoreNames = new ArrayList();

		try {
			String[] allNames = keyPrefs.childrenNames();

			for (int i= 0 ;i < allNames.length; i++) {
				SSLKeyStore keyStore = getSSLKeyStore(allNames[i]);

				if (!keyStore.isTrustStore()) {
					keyStoreNames.add(allNames[i]);
				}
			}
		} 
		catch (BackendStoreException e) {
		}

		return (String[]) keyStoreNames.toArray(new String[keyStoreNames.size()]);
	}

	/**
	 * Mirror of getSSLKeyStoreNames that keeps only records marked as trust stores.
	 */
	public String[] getSSLTrustStoreNames() {
		ObnefenPreferences keyPrefs = preferences.node("keystores");		
		List trustStoreNames = new ArrayList();

		try {
			String[] allNames = keyPrefs.childrenNames();

			for (int i= 0 ;i < allNames.length; i++) {
				SSLKeyStore keyStore = getSSLKeyStore(allNames[i]);

				if (keyStore.isTrustStore()) {
					trustStoreNames.add(allNames[i]);
				}
			}
		} 
		catch (BackendStoreException e) {
		}

		return (String[]) trustStoreNames.toArray(new String[trustStoreNames.size()]);
	}

	
	/**
	 * Never returns null; a missing record gives a value with the name and the defaults below: no
	 * path, local, not a trust store, password "changeit", type "JKS". A NullPointerException
	 * leaves the fields set so far and returns the object.
	 */
	public SSLKeyStore getSSLKeyStore(String name) {
		SSLKeyStore sslKeyStore = new SSLKeyStore();
		sslKeyStore.setName(name);

		try {
			ObnefenPreferences keyPrefs = preferences.node("keystores").node(name);
					
			sslKeyStore.setPath(keyPrefs.get("path", null));
			sslKeyStore.setLocal(keyPrefs.getBoolean("local", true));
			sslKeyStore.setTrustStore(keyPrefs.getBoolean("isTrustStore", false));
			sslKeyStore.setPassword(keyPrefs.get("password", "changeit"));	
			sslKeyStore.setType(keyPrefs.get("type", "JKS"));	
		} catch (NullPointerException npe) {
		}

		return sslKeyStore;
	}

	public void deleteSSLKeyStore(String name) {
		ObnefenPreferences keyPrefs = preferences.node("keystores").node(name);

		// Here a missing "local" entry means false, while getSSLKeyStore reads it as true, so a
		// record lacking that entry keeps its file.
		if (keyPrefs.getBoolean("local", false)) {
			// Resolved against the config directory, as keyStoreFile does for local stores.
			File keyStoreFile = new File(com.obnefen.eas.util.Util.getConfigDir(), keyPrefs.get("path", null));

			// The file is removed only if it exists and is a regular file; the boolean result of
			// delete is ignored.
			if(keyStoreFile.exists() && keyStoreFile.isFile()) {
				keyStoreFile.delete();
			} 
		}

		try {
            // The preference record is removed even when no file was deleted; a backend failure is
            // only logged.
            keyPrefs.removeNode();
		} catch (BackendStoreException e) {
		    log.error("Unable to remove keystore " + name + " from preferences", e);
		}
	}

	/**
	 * For a local store, first writes an empty key store of the given type under the config
	 * directory. If that fails, an IllegalStateException is thrown before any entry is put. A
	 * non-local path is only recorded and no file is touched.
	 */
	public void createNewSSLKeyStore(String name, String type, String path, String password, boolean local, boolean trustStore) {
		ObnefenPreferences keyPrefs = preferences.node("keystores").node(name);

		if (local) {
			KeyStore newKeyStore;
			try {
				newKeyStore = CertificateUtil.makeKeyStore(type);

				CertificateUtil.writeKeyStoreToFile(new File(com.obnefen.eas.util.Util.getConfigDir(), path).getAbsolutePath(), newKeyStore, password);
			} catch (SecurityUtilException e) {
				throw new IllegalStateException("Unable to create keystore " + name + " at " + path, e);
			}
		}

		keyPrefs.put("path", path);
		// Booleans are stored as "true" or "false" strings, which getSSLKeyStore reads back with
		// getBoolean.
		keyPrefs.put("local", local+"");
		keyPrefs.put("isTrustStore", trustStore+"");
		keyPrefs.put("password", password);
		keyPrefs.put("type", type);
	}

	/**
	 * Deletes the alias from the loaded store and writes the store back with the given password
	 * rather than the stored one. If getKeyStore returned null, deleteEntry throws a
	 * NullPointerException that is not wrapped.
	 */
	public void removeCertificate(String name, String keyStoreName, String password) {
		SSLKeyStore sslKeyStore = getSSLKeyStore(keyStoreName);
		KeyStore keyStore = getKeyStore(sslKeyStore);

		File ksPath = keyStoreFile(sslKeyStore);

		try {
			keyStore.deleteEntry(name);

			CertificateUtil.writeKeyStoreToFile(ksPath.getAbsolutePath(), keyStore, password);
		} catch (KeyStoreException e) {
			throw new IllegalStateException("Unable to remove certificate " + name + " from keystore " + keyStoreName, e);
		} catch (SecurityUtilException e) {
			throw new IllegalStateException("Unable to remove certificate " + name + " from keystore " + keyStoreName, e);
		}
	}

	/** The file of a key or trust store; a local store's path is relative to the config directory. */
	private static File keyStoreFile(SSLKeyStore sslKeyStore) {
		// A local store with path "ssl/ks.jks" maps to that path under the config directory; a
		// non-local path is used as given, so a relative one resolves against the working
		// directory.
		return sslKeyStore.isLocal()
				? new File(com.obnefen.eas.util.Util.getConfigDir(), sslKeyStore.getPath())
				: new File(sslKeyStore.getPath());
	}

	/**
	 * Loads the store through SSLUtil, placing file, type and password in the trust store slots of
	 * Config or in the key store slots, depending on isTrustStore. Any exception, including a null
	 * password, is logged and null is returned.
	 */
	public KeyStore getKeyStore(SSLKeyStore sslKeyStore) {
		KeyStore keyStore = null;

		try {
			File keyStoreFile = keyStoreFile(sslKeyStore);
			String password = sslKeyStore.getPassword();
			Config config = null;

			if (sslKeyStore.isTrustStore()) {
				config = new Config(null, null, null, null, null, null, null,
						keyStoreFile, sslKeyStore.getType(), password.toCharArray(),
						null, null, null, null);
			} else {
				config = new Config(null, null, null, null, keyStoreFile, sslKeyStore.getType(), 
						password.toCharArray(), null, null,	null, null, null, null, null);
			}
			// Out parameter for SSLUtil; its contents are not read afterwards.
			char[][] out_passphrase = new char[ 1 ][ 1 ];

            if (sslKeyStore.isTrustStore()) {
                keyStore = SSLUtil.getTrustStore(out_passphrase, config);
            } else {
                keyStore = SSLUtil.getKeyStore(out_passphrase, config);
            }
		} catch (Exception e) {
			log.error("Error loading keystore", e);
		}

		return keyStore;
	}


	/**
	 * Overwrites all five entries of the named record, creating them if absent; no key store file
	 * is created, moved or rewritten.
	 */
	public void updateSSLKeystore(SSLKeyStore keystore) throws RemoteException {
		ObnefenPreferences keyPrefs = preferences.node("keystores").node(keystore.getName());
		
		keyPrefs.put("path", keystore.getPath());
		keyPrefs.put("local", keystore.isLocal()+"");
		keyPrefs.put("isTrustStore", keystore.isTrustStore()+"");
		keyPrefs.put("password", keystore.getPassword());
		keyPrefs.put("type", keystore.getType());
	}
	
    public String getDefaultCrypt() {
		return defaultCrypt;
	}

	/**
	 * Like every setter below, updates the field and the "ssl" preference only; the matching
	 * system property keeps its old value until configureSSLDefaults runs again.
	 */
	public void setDefaultCrypt(String defaultCrypt) {
		this.defaultCrypt = defaultCrypt;
        sslPrefs.put("obnefen.ssl.crypt", defaultCrypt);
	}

	public String getDefaultHash() {
		return defaultHash;
	}

	public void setDefaultHash(String defaultHash) {
		this.defaultHash = defaultHash;
        sslPrefs.put("obnefen.ssl.hash", defaultHash);
	}

	public String getDefaultKeyExchange() {
		return defaultKeyExchange;
	}

	public void setDefaultKeyExchange(String defaultKeyExchange) {
		this.defaultKeyExchange = defaultKeyExchange;
        sslPrefs.put("obnefen.ssl.key_exchange", defaultKeyExchange);
	}

	public String getDefaultKeymanager() {
		return defaultKeymanager;
	}

	public void setDefaultKeymanager(String defaultKeymanager) {
		this.defaultKeymanager = defaultKeymanager;
        sslPrefs.put("obnefen.security.keymanager", defaultKeymanager);
	}

	public String getDefaultKeystoreName() {
		return defaultKeystoreName;
	}

	public void setDefaultKeystoreName(String defaultKeystoreName) {
		this.defaultKeystoreName = defaultKeystoreName;
        sslPrefs.put("obnefen.security.keystore.name", defaultKeystoreName);
	}

	public boolean isDefaultRequireConfidentiality() {
		return defaultRequireConfidentiality;
	}


    /**
     * putBoolean stores the flag so that the getBoolean calls in configureSSLDefaults can read it
     * back on the next configure.
     */
    public void setDefaultRequireConfidentiality(boolean defaultRequireConfidentiality) {
		this.defaultRequireConfidentiality = defaultRequireConfidentiality;
        sslPrefs.putBoolean("obnefen.ssl.require_confidentiality", defaultRequireConfidentiality);
	}

	public boolean isDefaultRequireIntegrity() {
		return defaultRequireIntegrity;
	}

	public void setDefaultRequireIntegrity(boolean defaultRequireIntegrity) {
		this.defaultRequireIntegrity = defaultRequireIntegrity;
        sslPrefs.putBoolean("obnefen.ssl.require_integrity", defaultRequireIntegrity);
	}

	public boolean isDefaultRequireTrustInClient() {
		return defaultRequireTrustInClient;
	}

	public void setDefaultRequireTrustInClient(boolean defaultRequireTrustInClient) {
		this.defaultRequireTrustInClient = defaultRequireTrustInClient;
        sslPrefs.putBoolean("obnefen.ssl.require_trust_in_client", defaultRequireTrustInClient);
	}

	public boolean isDefaultRequireTrustInServer() {
		return defaultRequireTrustInServer;
	}

	public void setDefaultRequireTrustInServer(boolean defaultRequireTrustInServer) {
		this.defaultRequireTrustInServer = defaultRequireTrustInServer;
        sslPrefs.putBoolean("obnefen.ssl.require_trust_in_server", defaultRequireTrustInServer);
	}

	public String getDefaultSslProtocol() {
		return defaultSslProtocol;
	}


    /**
     * The "obnefen.ssl.protocol" system property set in configureSSLDefaults is not changed here.
     */
    public void setDefaultSslProtocol(String defaultSslProtocol) {
		this.defaultSslProtocol = defaultSslProtocol;
        sslPrefs.put("obnefen.ssl.protocol", defaultSslProtocol);
	}

	public String getDefaultTruststoreName() {
		return defaultTruststoreName;
	}

	/**
	 * Changes which record configureSSLDefaults publishes as the trust store on its next run; the
	 * properties already published stay as they are.
	 */
	public void setDefaultTruststoreName(String defaultTruststoreName) {
		this.defaultTruststoreName = defaultTruststoreName;
        sslPrefs.put("obnefen.security.truststore.name", defaultTruststoreName);
	}
}
