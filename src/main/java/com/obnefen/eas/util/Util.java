package com.obnefen.eas.util;

import com.obnefen.eas.systemcontainer.ClassLoaderIsolationLevel;
import com.obnefen.kernlet.Kernlet;
import com.obnefen.util.StringUtil;

import java.beans.beancontext.BeanContextServiceRevokedEvent;
import java.beans.beancontext.BeanContextServiceRevokedListener;
import java.beans.beancontext.BeanContextServices;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

import org.apache.log4j.Category;

/**
 * This class holds several utility functions that do not fall into any other
 * category.
 * 
 */
public class Util {

    /** Apache log4j logging. */
    private static final Category log;

    private static String apiClasspath;

    // API symbolic filenames:

    /**
     * The <code>FILE_OBNEFEN_EAS_INSTALL_DIR</code> constant is the property
     * key that will return the directory where EAS is installed.
     * 
     * @see File
     */
    public static final String FILE_OBNEFEN_EAS_INSTALL_DIR = "obnefen.install.dir";

    /**
     * The <code>FILE_OBNEFEN_EAS_DOMAIN_DIR</code> constant is the property
     * key that will return the directory of the domain.
     * 
     * @see File
     */
    public static final String FILE_OBNEFEN_EAS_DOMAIN_DIR = "obnefen.domain.dir";

    /**
     * The <code>FILE_OBNEFEN_EAS_CLIENT_DIR</code> constant is the property
     * key that will return the directory where the EASClientContext (SSL
     * certificates, etc.) are stored.
     * 
     * @see File
     */
    public static final String FILE_OBNEFEN_EAS_CLIENT_DIR = "obnefen.client.dir";

    /**
     * The <code>FILE_OBNEFEN_EAS_KEY_FILE</code> constant is the property
     * key that will return the JKS file that holds the keys for the EAS domain.
     * 
     * @see File
     */
    public static final String FILE_OBNEFEN_EAS_KEY_FILE = "OBNEFEN_EAS_KEY_FILE";

    /**
     * The <code>FILE_SERVER_INSTANCE_INIT_FILE</code> constant is the property
     * key that will return the file where the initialization kernlets can be
     * configured.
     * 
     * @see File
     */
    public static final String FILE_SERVER_INSTANCE_INIT_FILE = "SERVER_INSTANCE_INIT_FILE";

    /**
     * The <code>FILE_SERVER_INSTANCE_PREINIT_FILE</code> constant is the
     * property key that will return the file where the pre-initialization
     * kernlets can be registered.
     * 
     * @see File
     */
    public static final String FILE_SERVER_INSTANCE_PREINIT_FILE = "SERVER_INSTANCE_PREINIT_FILE";

    /**
     * The <code>FILE_APPLICATION_1_2_DTD</code> constant is the property
     * key that will return the J2EE application.xml DTD file of version 1.2.
     * 
     * @see File
     */
    public static final String FILE_APPLICATION_1_2_DTD = "APPLICATION_1_2_DTD";

    /**
     * The <code>FILE_EJB_JAR_2_0_DTD</code> constant is the property key
     * that will return the J2EE ejb-jar.xml DTD file of version 2.0.
     * 
     * @see File
     */
    public static final String FILE_EJB_JAR_2_0_DTD = "EJB_JAR_2_0_DTD";

    /**
     * The <code>FILE_EJB_JAR_1_1_DTD</code> constant is the property key
     * that will return the J2EE ejb-jar.xml DTD file of version 1.1.
     * 
     * @see File
     */
    public static final String FILE_EJB_JAR_1_1_DTD = "EJB_JAR_1_1_DTD";

    /**
     * The <code>FILE_WEB_APP_2_2_DTD</code> constant is the property key
     * that will return the J2EE web.xml DTD file of version 2.2.
     * 
     * @see File
     */
    public static final String FILE_WEB_APP_2_2_DTD = "WEB_APP_2_2_DTD";

    /**
     * The <code>FILE_WEB_APP_2_3_DTD</code> constant is the property key
     * that will return the J2EE web.xml DTD file of version 2.3.
     * 
     * @see File
     */
    public static final String FILE_WEB_APP_2_3_DTD = "WEB_APP_2_3_DTD";

    /**
     * The <code>FILE_OBNEFEN_EJB_JAR_1_0_DTD</code> constant is the property
     * key that will return the Obnefen obnefen-ejb-jar.xml DTD file.
     * 
     * @see File
     */
    public static final String FILE_OBNEFEN_EJB_JAR_1_0_DTD = "OBNEFEN_EJB_JAR_1_0_DTD";

    /**
     * The <code>FILE_OBNEFEN_JDBCPOOL_1_0_DTD</code> constant is the property
     * key that will return the Obnefen jdbc-pool.xml DTD file.
     * 
     * @see File
     */
    public static final String FILE_OBNEFEN_JDBCPOOL_1_0_DTD = "OBNEFEN_JDBCPOOL_1_0_DTD";

    /**
     * The <code>FILE_OBNEFEN_JMSCONFIG_1_0_DTD</code> constant is the
     * property key that will return the Obnefen jms-config.xml DTD file.
     * 
     * @see File
     */
    public static final String FILE_OBNEFEN_JMSCONFIG_1_0_DTD = "OBNEFEN_JMSCONFIG_1_0_DTD";

    /**
     * The <code>FILE_OBNEFEN_KERNEL_1_0_DTD</code> constant is the property
     * key that will return the Obnefen kernel-modules.xml DTD.
     * 
     * @see File
     */
    public static final String FILE_OBNEFEN_KERNEL_1_0_DTD = "OBNEFEN_KERNELMODULES_1_0_DTD";

    /**
     * The <code>COSNAMING_JNDI_FACTORY</code> constant is the class name of
     * the JNDI context factory for external CosNaming.
     * 
     * @see String
     */
    public static final String COSNAMING_JNDI_FACTORY = "com.obnefen.eas.naming.ExternalCosNamingContextFactory";

    /**
     * The <code>FILE_LOG</code> constant is the property key that will return
     * the logging file.
     * 
     * @see File
     */
    public static final String FILE_LOG = "LOG";

    /**
     * The <code>REPOSITORYCACHE_DIR</code> constant is the property key that
     * will return the EAS file repository cache directory.
     * 
     * @see File
     */
    public static final String REPOSITORYCACHE_DIR = "REPOSITORYCACHE_DIR";

    /**
     * The <code>APPREPOSITORY_DIR</code> constant is the property key that
     * will return the ApplicationRepository directory.
     * 
     * @see File
     */
    public static final String APPREPOSITORY_DIR = "APPREPOSITORY_DIR";

    /**
     * The <code>PREFERENCES_DIR</code> constant is the property key that will
     * return the Preferences directory. <p/>
     * This is where the kernlets can store their data.
     * 
     * @see File
     */
    public static final String PREFERENCES_DIR = "PREFERENCES_DIR";

    /**
     * The <code>DATABASE_DIR</code> constant is the property key that will
     * return the database directory of the running server.
     * 
     * @see File
     */
    public static final String DATABASE_DIR = "DATABASE_DIR";

    /**
     * The <code>CONFIG_DIR</code> constant is the property key that will
     * return the configuration directory - where the standard *.xml config files
     * lies.
     * 
     * @see File
     */
    public static final String CONFIG_DIR = "CONFIG_DIR";

    /**
     * The <code>PUBLIC_DIR</code> constant is the property key that will
     * return the public (web server) directory.
     * 
     * @see File
     */
    public static final String PUBLIC_DIR = "PUBLIC_DIR";

    /**
     * The <code>DEMO_DATABASE</code> constant is the property key that will
     * return the directory of the demo database.
     * 
     * @see File
     */
    public static final String DEMO_DATABASE = "DEMO_DATABASE";

    /**
     * This key is the directory for the running server.
     * 
     * @see File
     */
    public static final String SERVER_DIR = "SERVER_DIR";

    /**
     * This key is the directory for the EAS domain.
     * 
     * @see File
     */
    public static final String DOMAIN_DIR = "DOMAIN_DIR";

    /**
     * The filemap holds the mapping from symbolic name to EAS file.
     * 
     * @see Map
     * @see HashMap
     */
    private static Map fileMap;

    /**
     * Cached local host address.
     */
    private static String localHost;

    /**
     * Construct a new <code>Util</code> instance.
     */
    private Util() {
        // just to prevent the compiler from generating the default constructor:
    } // constructor Util


    /**
     * Returns the requested file or directory contained in the
     * specified symbolic value.
     *
     * @param symbolicName a <code>String</code> specifying the logical
     *   component to get the file or directory of.
     * @return a <code>File</code> containing the specified value.
     * @see File
     */
    public static File getFile(String symbolicName) {
        // Keys are registered only by the static initializer. Any other key, including one whose
        // guarded registration was skipped, throws IllegalArgumentException rather than returning
        // null.
        if (fileMap.containsKey(symbolicName)) {
            return (File) fileMap.get(symbolicName);
        } // if
        throw new IllegalArgumentException(symbolicName);
    }

    /**
     * Returns the name of the currently running server.
     *
     * @return a <code>String</code> with the server name.
     */
    public static String getServerName() {
        return System.getProperty("obnefen.server.name");
    } // getServerName

    /**
     * Returns the name of the domain that this server is running under.
     *
     * @return a <code>String</code> with the domain name.
     */
    public static String getDomainName() {
        return System.getProperty("obnefen.domain.name");
    }

    public static int getLoadFactor() {
      // Defaults to 100 when unset. A non-numeric value throws NumberFormatException to the
      // caller.
      return Integer.parseInt(System.getProperty("obnefen.server.loadFactor", "100"));                   
    }
    
    public static String getNodeName() {
      String nodeName = System.getProperty("obnefen.node.name", null);
      // Both a missing and an empty property give the fixed placeholder, so callers never receive
      // null or "".
      if(nodeName == null || nodeName.length() == 0) nodeName = "NO_NODE_NAME";
      return nodeName;
    }

    /**
     * Returns the directory where the entire domain resides.
     *
     * @return a <code>File</code> object pointing at the directory.
     */
    public static File getDomainDir() {
        return getFile(DOMAIN_DIR);
    } // getDomainDir()

    /**
     * Returns the server instance directory of the currently running EAS
     * server.
     *
     * @return a <code>File</code> object pointing at the directory.
     */
    public static File getServerDir() {
        return getFile(SERVER_DIR);
    } // getServerDir()

    /**
     * Returns the repository cache directory.
     *
     * @return a <code>File</code> object pointing at the directory.
     */
    public static File getRepositoryCache() {
        return getFile(REPOSITORYCACHE_DIR);
    } // getRepositoryCache()

    /**
     * Returns the application repository directory.
     *
     * @return a <code>File</code> object pointing at the directory.
     */
    public static File getAppRepository() {
        return getFile(APPREPOSITORY_DIR);
    } // getAppRepository()

    /**
     * Return the preferences directory.
     *
     * @return a <code>File</code> object pointing at the directory.
     */
    public static File getPreferencesDir() {
        return getFile(PREFERENCES_DIR);
    } // getPreferencesDir()

    /**
     * Returns the configuration directory of the currently running EAS server.
     *
     * @return a <code>File</code> object pointing at the directory.
     */
    public static File getConfigDir() {
        return getFile(CONFIG_DIR);
    } // getConfigDir()

    /**
     * Instance utility method for the verbose mode.
     *
     * @param msg a <code>String</code> value.
     */
    public static void verbosePrint(String msg) {
        System.out.println(msg);
    } // verbosePrint

    /**
     * Test to indicate whether we are running a production build.
     *
     * @return a <code>boolean</code> value - true if production.
     */
    public static boolean isProductionRelease() {
        String version = "4.1.40";
        // The literal never starts with '#', so as written this always returns true.
        if (version.charAt(0) == '#') {
            return false; // We run a development version
        } else {
            return true; // We run a production release
        } // if
    } // isProductionRelease

    /**
     * A version identifier identifying this release of the product.
     *
     * @return a <code>String</code> value.
     */
    public static String getVersion() {
        String version = "4.1.40";
        // The literal does not start with '#', so the release branch returns it unchanged. The
        // branch below runs only when the literal begins with '#'.
        if (version.charAt(0) == '#') {
            //
            // This is NOT a release version
            // -
            // The version string will exist in a CVS tag file..
            // 
            StringBuffer sb = new StringBuffer();
            // Built from the install dir property. If that property is unset, the path begins with
            // the text "null".
            File tagfile = new File(System.getProperty("obnefen.install.dir") + File.separator + "CVS" + File.separator + "Tag"
            );
            if (tagfile.exists()) {
                // The tag-file exists - buffer it..
                try {
                    BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(tagfile)));
                    String line = r.readLine();
                    if (line != null) {
                        // With first line "Nrel_4_1", "rel_4_1-" is appended. On IOException
                        // nothing from the tag file is appended.
                        sb.append(line.substring(1)); // chop of 'N' prefix
                        sb.append('-');
                    } // if
                } // try
                catch (IOException e) {
                    // silently chopped, we simply cannot find a suitable version!!
                } // catch
            } else {
                // Used when no tag file exists. The result then has the form
                // devel-<time>-<user>@<host>.
                sb.append("devel-");
            } // if (tagfile)

            // Append the build time:
            sb.append(System.getProperty("obnefen.build.time"));
            // A missing build property is appended as the text "null", since StringBuffer appends
            // null strings that way.
            sb.append('-');

            // Append the build user:
            sb.append(System.getProperty("obnefen.build.user"));
            sb.append('@');

            // Append the build host
            sb.append(System.getProperty("obnefen.build.host"));
            return sb.toString();
        } else { // It is a release.
            return version;
        } // if
    } // getVersion

    /**
     * Returns from which year the Obnefen copyright is maintained.
     *
     * @return an <code>int</code> value - the year.
     */
    public static int getCopyrightFrom() {
        return 2000;
    } // getCopyrightFrom

    /**
     * Returns the last year for which the Obnefen copyright is maintained.
     *
     * @return an <code>int</code> value - the year.
     */
    public static int getCopyrightTo() {
        return 2014;
    } // getCopyrightTo

    /**
     * Returns the port number of the server.
     *
     * @return a <code>String</code> the port number.
     */
    public static String getServerPort() {
        // The port is returned as a String and defaults to "2121".
        return System.getProperty("obnefen.server.port", "2121");
    } // getServerPort()

    /**
     *  Returns the JNDI name of the naming server for obnefen system
     *
     */
    public static String getNamingServiceJNDIName() {
        return "namingManager";
    }

    /**
     * Returns the prefix of the corba naming service provider URL
     * Form:	<protocol>//<host name>:<port number>#<termination>
     * Example:	eas:iiop//machine:2121#namingManager
     *
     * To support IIOP failover format is:
     *
     * <eas:iiop//host1:2121,host2:2121,...,hostn:2121#namingManager>
     *
     * Hosts without an explicit port get the server port appended.
     *
     * @return a <code>String</code> the naming service provider URL.
     */
    public static String getNamingServiceProviderURL() {

        String hostAndPort = getServerHost();
        // Each comma-separated entry becomes one failover endpoint. The order is kept, so the
        // first host stays first in the URL.
        String[] hops = StringUtil.split(hostAndPort, ',');

        StringBuffer sb = new StringBuffer("eas:iiop//");
        for (int i = 0; i < hops.length; i++) {
            if (i != 0) {
                sb.append(',');
            }
            // With host "a,b:3000" and port 2121, the result is
            // "eas:iiop//a:2121,b:3000#namingManager". An entry with its own port keeps it.
            if (hops[i].indexOf(':') == -1) {
                // This changes only the local array returned by split. The server host property is
                // not touched.
                hops[i] += ":"+getServerPort();
            }
            sb.append(hops[i]);
        }
        sb.append("#");
        sb.append(getNamingServiceJNDIName());

        return sb.toString();

    } // getNamingServiceProviderURL

    /**
     * Returns the host name of the server.
     * If the property is not set, the local host address is used and stored as the property.
     *
     * @return a <code>String</code> the host name.
     */
    public static String getServerHost() {
        String host = System.getProperty("obnefen.server.host");
        if (host != null) {
            return host;
        }

        // Host does not exist; find the local host name and set it as property.
        host = getLocalHost();
        // The property is written back so later calls and other readers of obnefen.server.host all
        // see this same value.
        System.setProperty("obnefen.server.host", host);
        return System.getProperty("obnefen.server.host", host);
    } // getServerHost()

    public static void setLocalHost(String localHost) {
      // Overrides the cached value. Passing null makes the next getLocalHost() resolve again.
      com.obnefen.eas.util.Util.localHost = localHost;

    }

    public static String getLocalHost() {

      // Lookup order is the cached field, then the obnefen.local.host property, then the resolved
      // local address, then the loopback address. The first value found is cached.
      if (localHost != null) return localHost;

      localHost = System.getProperty("obnefen.local.host");
      if (localHost != null) return localHost;

      try {
        InetAddress hostAddress = InetAddress.getLocalHost();
        // The numeric address is stored, not the host name.
        localHost = hostAddress.getHostAddress();
      } catch (UnknownHostException e) {
        // The failure is not rethrown. The loopback address is cached and used from then on.
        localHost = "127.0.0.1";
      }
      return localHost;


  }

    /**
     * Returns accept on any interface or specific ip. See obnefen.acceptOnAnyInterface property.
     * @return true to accept on any interfaces or false to accept on specific ip.
     */
    public static boolean acceptOnAnyInterface() {
        // Boolean.getBoolean is true only when the property equals "true", ignoring case. When the
        // property is unset, the result is false.
        return Boolean.getBoolean("obnefen.acceptOnAnyInterface");
    }

    /**
     * Check if web server should display file index for directories.
     *
     * @return a boolean indicating whether directories should be indexed
     * by the web server.
     */
    public static boolean getShowFileListsFlag() {
        boolean result;
        String flag = System.getProperty("obnefen.web.showFileLists");
        // Only "true", in any case, enables listings. Anything else, or an unset property,
        // disables them.
        if ((flag != null) && (flag.equalsIgnoreCase("true"))) {
            result = true;
        } // if
        else {
            result = false;
        } // else;
        return result;
    } // getShowFileListsFlag()

    /**
     * A utility method simplifying MBeanServer lookup
     * and registration.
     * 
     * @param k the kernlet that wishes to register the MBean
     * @param mbean instance of the mbean
     * @param name mbean name, e.g. "EAS:name=SimpleMBeanInterface"
     */
    public static void registerMBean(Kernlet k, Object mbean, String name)
            throws Exception {
        MBeanServer server = null;

        // get the bean context of the kernlet
        BeanContextServices bcs = (BeanContextServices) k.getBeanContext();


        // get a reference to the server instance

        Class mbeanServerClass;
        // The MBeanServer Class is resolved once and kept in a static field for later
        // registrations.
        if (Util.mbeanServerClass == null) {
            try {
                mbeanServerClass = Class.forName("javax.management.MBeanServer");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            Util.mbeanServerClass = mbeanServerClass;
        } else {
            mbeanServerClass = Util.mbeanServerClass;
        }

        // The kernlet's bean context must be a BeanContextServices, or the cast above throws
        // ClassCastException. The kernlet acts as both child and requestor.
        server = (MBeanServer) bcs.getService(k, k, mbeanServerClass, null,
                new BeanContextServiceRevokedListener() {
                    // Revocation is ignored, so the server reference obtained here is still used
                    // for the registration below.
                    public void serviceRevoked(BeanContextServiceRevokedEvent
                                               bcsre) {
                        // do nothing
                    }
                });

        // registration
        server.registerMBean(mbean, new ObjectName(name));
    }

    /**
     * Bindings to a context using Namings facility
     * example of name can be:
     *
     * "folder/folder1/bindName";
     *
     * @param ctx the JNDI context used to perform binding
     * @param name JNDI name as described in example
     * @param val object value to be JNDI bound
     * @throws NamingException if unable to perform operation
     */
    public static void jndiBind(Context ctx, String name, Object val)
            throws NamingException {
        // The name is parsed by the context's own parser, so the component separator follows that
        // namespace.
        Name n = ctx.getNameParser("").parse(name);

        // Search/create the context
        while (n.size() > 1) {
            // For "a/b/c", "a" and then "b" are looked up or created, and "c" is bound in "b". An
            // intermediate name bound to a non-Context object fails the cast with
            // ClassCastException.
            String ctxName = n.get(0);
            try {
                ctx = (Context) ctx.lookup(ctxName);
            } catch (NameNotFoundException e) {
                ctx = ctx.createSubcontext(ctxName);
            }
            n = n.getSuffix(1);
        }

        // Bind in the found context
        ctx.bind(n.get(0), val);
    }

    /**
     * Binds/rebinds to a context using Namings facility
     * example of name can be:
     *
     * "folder/folder1/rebindName";
     *
     * @param ctx the JNDI context used to perform binding
     * @param name JNDI name as described in example
     * @param val object value to be JNDI bound
     * @throws NamingException if unable to perform operation
     */
    public static void jndiRebind(Context ctx, String name, Object val)
            throws NamingException {
        // Intermediate contexts are walked or created exactly as in jndiBind.
        Name n = ctx.getNameParser("").parse(name);

        // Search/create the context
        while (n.size() > 1) {
            String ctxName = n.get(0);
            try {
                ctx = (Context) ctx.lookup(ctxName);
            } catch (NameNotFoundException e) {
                ctx = ctx.createSubcontext(ctxName);
            }
            n = n.getSuffix(1);
        }

        // Bind in the found context
        ctx.rebind(n.get(0), val);
    }

    /**
     * Creates a JNDI context using Namings facility
     * example of name can be:
     *
     * "folder/folder1/createName";
     *
     * @param ctx the JNDI context used to perform binding
     * @param name JNDI name as described in example
     * @return JNDI context
     * @throws NamingException if unable to perform operation
     */
    public static Context jndiCreateContext(Context ctx, String name)
            throws NamingException {
        Name n = ctx.getNameParser("").parse(name);
        // Search/create the context
        while (n.size() > 1) {
            String ctxName = n.get(0);
            try {
                ctx = (Context) ctx.lookup(ctxName);
            } catch (NameNotFoundException e) {
                // Only a missing name creates a subcontext. Any other NamingException propagates
                // and leaves already-created parents in place.
                ctx = ctx.createSubcontext(ctxName);
            }
            n = n.getSuffix(1);
        }

        // Bind in the found context
        return ctx.createSubcontext(n.get(0));
    }

    /**
     * Returns the classpath that should be used when loading classes
     * that implements the API's.
     *
     * @return a <code>String</code> with the path of the api.jar file
     * in the installation directory.
     */
    public static String getAPIClasspath() {
        // Fixed in the static initializer as <install dir>/lib/api.jar and never changed
        // afterwards.
        return apiClasspath;
    } // getAPIClasspath

    private static boolean webEdition = false;

    static Class utilClass;

    public static boolean isWebEdition() {
        return webEdition;
    }

    public static void setWebEdition(boolean w) {
        webEdition = w;
    }
    
    static final String DEFAULT_CLASSLOADER_ISOLATION_PROPERTY = "obnefen.system.default_classloader_isolation";

    public static int getDefaultClassLoaderIsolationLevel() {
        String prop = System.getProperty(DEFAULT_CLASSLOADER_ISOLATION_PROPERTY);
        if (prop != null) {
            try {
                // The value is upper-cased first, so matching ignores case.
                return ClassLoaderIsolationLevel.valueOf(prop.toUpperCase());
            } catch (IllegalArgumentException e) {
                // An invalid value is logged and not thrown, and the method falls through to the
                // default below.
                log.warn("\"" + prop + "\" is not a valid value for property " +
                        DEFAULT_CLASSLOADER_ISOLATION_PROPERTY + ". Use one of " +
                        Arrays.toString(ClassLoaderIsolationLevel.values()) +
                        ".");
            }
        }
        // Returned both when the property is unset and when its value is invalid.
        return 1;
    }

    private static Integer sessionCleanupInterval = null;

    static final String DEFAULT_SESSION_CLEANUP_INTERVAL_PROPERTY = "obnefen.web.session_cleanup_interval";
    static final int DEFAULT_SESSION_CLEANUP_INTERVAL = 60;


    public static int getSessionCleanupInterval() {
        // Read once and cached. Later changes to the property are not seen, and the default is
        // cached too.
        if (sessionCleanupInterval == null) {
            String prop = System.getProperty(DEFAULT_SESSION_CLEANUP_INTERVAL_PROPERTY);
            if (prop != null) {
                try {
                    // A non-numeric value throws NumberFormatException, which is an
                    // IllegalArgumentException and is caught below.
                    sessionCleanupInterval = new Integer(prop);
                    return sessionCleanupInterval.intValue();
                } catch (IllegalArgumentException e) {
                    log.warn("\"" + prop + "\" is not a valid value for property " + DEFAULT_SESSION_CLEANUP_INTERVAL_PROPERTY);
                }
            }
            // Reached when the property is unset or invalid, giving 60.
            sessionCleanupInterval = new Integer(DEFAULT_SESSION_CLEANUP_INTERVAL);

        }
        return sessionCleanupInterval.intValue();
    }


    private static boolean safeMode = false;

    public static void setSafeMode(boolean v) {
        safeMode = v;
    }

    public static boolean isSafeMode() {
        return safeMode;
    }

    static Class mbeanServerClass;
    static {
        //
        // Initialize the Log4j logging system.
        //

        Class cls;
        // The logger is created first in this block. The utilClass field lets an already-resolved
        // Class be reused.
        if (utilClass == null) {

            try {
                cls = Class.forName("com.obnefen.eas.util.Util");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            utilClass = cls;
        } else {
            cls = utilClass;
        }
        log = Category.getInstance(cls.getName());

        //
        // First of all we will verify the version of the JVM.
        //

        String javaVersion;
        int javaMajorVersion;
        int javaMinorVersion;

        javaVersion = System.getProperty("java.version");
        // "1.4.2" gives major 1 and minor 4, which passes. "1.3.1" gives minor 3 and exits.
        // "11.0.2" gives major 11, and the minor is not checked.
        String[] parts = javaVersion.split("[^0-9]+");
        javaMajorVersion = Integer.parseInt(parts[0]);
        javaMinorVersion = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
        if (javaMajorVersion == 1) {
            if (javaMinorVersion < 4) {
                System.out.println("This version requires JDK 1.4.x or higher " +
                        "- you are currently using: " + javaVersion);
                
                // The process exits during class initialization, before any other part of this
                // block runs.
                System.exit(-1);
            } // if
        } // if
        else if (javaMajorVersion < 1) {
            System.out.println("This version requires JDK 1.4.x or higher - you " +
                    "are currently using: " + javaVersion);
            System.exit(-1);
        } // else if


        //
        // Build api.jar path first.
        //

        File apiJar =
                new File(System.getProperty("obnefen.install.dir") + File.separator +
                "lib" + File.separator + "api.jar");
        // The path is fixed here and returned unchanged by getAPIClasspath().
        apiClasspath = apiJar.getPath();

        //
        // We want a table to access all methods as soon as possible.
        //

        fileMap = new HashMap<String, File>();

        //
        // Add that the location of the installation directory.
        //

        fileMap.put(FILE_OBNEFEN_EAS_INSTALL_DIR, new File(System.getProperty(FILE_OBNEFEN_EAS_INSTALL_DIR)));

        //
        // Add that the location of the "client-directory" - where keys and 
        // certificates are stored.
        //

        if (System.getProperty(FILE_OBNEFEN_EAS_CLIENT_DIR) == null) {
            File client_dir = new File(System.getProperty("user.home"), ".obnefen");
            fileMap.put(FILE_OBNEFEN_EAS_CLIENT_DIR, client_dir);
            // The default, ~/.obnefen, is written back to the property so later readers of it
            // agree with fileMap.
            System.setProperty(FILE_OBNEFEN_EAS_CLIENT_DIR, client_dir.getPath());
        } else {

            File client_dir = new File(System.getProperty(FILE_OBNEFEN_EAS_CLIENT_DIR));
            fileMap.put(FILE_OBNEFEN_EAS_CLIENT_DIR, client_dir);
        }

        //
        // Add this server's directories.
        //

        //
        // Add the obnefen.domain.dir
        //

        if (System.getProperty(FILE_OBNEFEN_EAS_DOMAIN_DIR) != null) {
            fileMap.put(DOMAIN_DIR, new File(System.getProperty(FILE_OBNEFEN_EAS_DOMAIN_DIR)));
            // With domain dir "/eas/d1" and server "s1", this gives "/eas/d1/servers/s1". The other
            // per-server paths below use the same base.
            fileMap.put(SERVER_DIR, new File(System.getProperty(FILE_OBNEFEN_EAS_DOMAIN_DIR) + File.separator + "servers" + File.separator + getServerName()));
            // Registered under the property name itself, which getFile calls below rely on, so
            // this put must come before them.
            fileMap.put(FILE_OBNEFEN_EAS_DOMAIN_DIR, new File(System.getProperty(FILE_OBNEFEN_EAS_DOMAIN_DIR)));
            // This resolves to <domain dir>/servers/<server>/config/keystore.jks.
            fileMap.put(FILE_OBNEFEN_EAS_KEY_FILE, new File(
                    System.getProperty(FILE_OBNEFEN_EAS_DOMAIN_DIR) +
                    File.separator + "servers" + File.separator +
                    getServerName() + File.separator + "config", "keystore.jks"));
        }

        //
        // Add the standards that come from the obnefen.install.dir.
        //

        fileMap.put(FILE_APPLICATION_1_2_DTD, new File(
                getFile(Util.FILE_OBNEFEN_EAS_INSTALL_DIR),
                "lib" + File.separator + "dtd" + File.separator + "application_1_2.dtd"));

        // The DTD entries resolve through getFile, so the install dir entry must already be in the
        // map when these lines run.
        fileMap.put(FILE_EJB_JAR_2_0_DTD, new File(
                getFile(Util.FILE_OBNEFEN_EAS_INSTALL_DIR),
                "lib" + File.separator + "dtd" + File.separator + "ejb-jar_2_0.dtd"));

        fileMap.put(FILE_EJB_JAR_1_1_DTD, new File(
                getFile(Util.FILE_OBNEFEN_EAS_INSTALL_DIR),
                "lib" + File.separator + "dtd" + File.separator + "ejb-jar_1_1.dtd"));

        fileMap.put(FILE_WEB_APP_2_2_DTD, new File(
                getFile(Util.FILE_OBNEFEN_EAS_INSTALL_DIR),
                "lib" + File.separator + "dtd" + File.separator + "web-app_2_2.dtd"));

        fileMap.put(FILE_WEB_APP_2_3_DTD, new File(
                getFile(Util.FILE_OBNEFEN_EAS_INSTALL_DIR),
                "lib" + File.separator + "dtd" + File.separator + "web-app_2_3.dtd"));

        fileMap.put(FILE_OBNEFEN_EJB_JAR_1_0_DTD, new File(
                getFile(Util.FILE_OBNEFEN_EAS_INSTALL_DIR),
                "lib" + File.separator + "dtd" + File.separator + "obnefen-ejb-jar_1_0.dtd"));

        fileMap.put(FILE_OBNEFEN_JDBCPOOL_1_0_DTD, new File(
                getFile(Util.FILE_OBNEFEN_EAS_INSTALL_DIR),
                "lib" + File.separator + "dtd" + File.separator + "jdbc-pool.dtd"));

        fileMap.put(FILE_OBNEFEN_JMSCONFIG_1_0_DTD, new File(
                getFile(FILE_OBNEFEN_EAS_INSTALL_DIR),
                "lib" + File.separator + "dtd" + File.separator + "jms-config.dtd"));

        fileMap.put(FILE_OBNEFEN_KERNEL_1_0_DTD, new File(
                getFile(Util.FILE_OBNEFEN_EAS_INSTALL_DIR),
                "lib" + File.separator + "dtd" + File.separator + "kernel-modules.dtd"));

        // The domain-based keys below are registered only when this property is set.
        if (System.getProperty(FILE_OBNEFEN_EAS_DOMAIN_DIR) != null) {
            //
            // Add the logging file.
            //

            fileMap.put(FILE_LOG, new File(
                    System.getProperty("obnefen.domain.dir") +
                    File.separator + "logs" + File.separator +
                    getServerName() + File.separator + "log.xml"));

            //
            // Add the repository directory
            //

            fileMap.put(REPOSITORYCACHE_DIR, new File(
                    System.getProperty("obnefen.domain.dir") +
                    File.separator + "servers" + File.separator +
                    getServerName() + File.separator + "repo"));

            //
            // Add the application repository directory
            //

            fileMap.put(APPREPOSITORY_DIR, new File(
                    getFile(Util.FILE_OBNEFEN_EAS_DOMAIN_DIR),
                    "applicationrepository"));

            //
            // Add that the location of the preferences directory.
            //

            fileMap.put(PREFERENCES_DIR, new File(
                    getFile(Util.FILE_OBNEFEN_EAS_DOMAIN_DIR),
                    "preferences"));

            //
            // Add the database directory
            //

            fileMap.put(DATABASE_DIR, new File(
                    System.getProperty(FILE_OBNEFEN_EAS_DOMAIN_DIR) +
                    File.separator + "servers" +
                    File.separator + getServerName() +
                    File.separator + "db"));

            //
            // Add this server's configuration directory.
            //

            fileMap.put(CONFIG_DIR, new File(
                    System.getProperty(FILE_OBNEFEN_EAS_DOMAIN_DIR) +
                    File.separator + "servers" +
                    File.separator + getServerName() +
                    File.separator + "config"));

            //
            // Add this server's public directory.
            //

            fileMap.put(PUBLIC_DIR, new File(
                    System.getProperty(FILE_OBNEFEN_EAS_DOMAIN_DIR) +
                    File.separator + "servers" +
                    File.separator + getServerName() +
                    File.separator + "public"));

            //
            // Add the demo database directory
            //

            fileMap.put(DEMO_DATABASE, new File(
                    System.getProperty(FILE_OBNEFEN_EAS_DOMAIN_DIR) +
                    File.separator + "servers" +
                    File.separator + getServerName() +
                    File.separator + "db" +
                    File.separator + "servers" +
                    File.separator + "CloudscapeDB"));
        } // if
    } // static

}
