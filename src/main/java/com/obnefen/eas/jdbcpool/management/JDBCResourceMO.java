/*
 * Builds and lists the JMX managed objects that sit under one JDBC resource: CMP type mappings,
 * data sources, pooled data sources and JDBC drivers. configure() reads the "cmpTypeMappings",
 * "dataSources" and "poolEntries" child nodes of the given preferences and creates one managed
 * object per child, logging and skipping entries that fail. The query getters build object-name
 * patterns from this object's J2EEServer and name keys and hand them to the inherited collect
 * helpers. The create methods and scanForJdbcDrivers add new objects at run time; the create
 * methods read the preferences field, so configure() must run before them.
 */
package com.obnefen.eas.jdbcpool.management;

import com.obnefen.eas.api.management.servermodel.J2EEResourceImpl;
import com.obnefen.eas.api.management.servermodel.Util;
import com.obnefen.eas.jdbcpool.JdbcPoolKernlet;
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
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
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

public class JDBCResourceMO extends J2EEResourceImpl implements
		JDBCResourceMOMBean {

	private static final Category log = Category
			.getInstance(JDBCResourceMO.class);

	/** Holds the preferences node for this container */
	protected ObnefenPreferences preferences;

	/**
	 * Passed unchanged to every data source and pool managed object built here; transient keeps it
	 * out of Java serialization.
	 */
	protected transient JdbcPoolKernlet jdbcPoolKernlet;

	/**
	 * Only stores the kernlet; preferences stays null until configure() is called.
	 */
	public JDBCResourceMO(MBeanServer mbeanServer, ObjectName objectName,
			JdbcPoolKernlet jpk) throws NotCompliantMBeanException,
			InstanceAlreadyExistsException, MBeanRegistrationException,
			RemoteException {
		super(mbeanServer, objectName);
		jdbcPoolKernlet = jpk;
	}

	public void configure(ObnefenPreferences p) throws JMException,
			RemoteException, BackendStoreException {
		// Kept for the create methods, which add child nodes under this same preferences tree.
		preferences = p;

		if (log.isDebugEnabled()) {
			log.debug("configure, preferences=" + p.name());
		}

		// Load the CMPTypeMappings
		//
		ObnefenPreferences cmpTypeMappingsPrefs = p.node("cmpTypeMappings");
		String[] cmpTypeMappingNames = cmpTypeMappingsPrefs.childrenNames();
		CMPTypeMappingMO cmpTypeMapping = null;

		for (int n = 0; n < cmpTypeMappingNames.length; ++n) {
			if (log.isDebugEnabled()) {
				log.debug("Trying to load type mapping: "
						+ cmpTypeMappingNames[n]);
			}

			try {
				// The type mapping name combines the child node name, "JDBC" and this object's
				// J2EEServer key, so mappings are scoped to the same server as this resource.
				String typeMappingName = Util.createCMPTypeMappingName(
						cmpTypeMappingNames[n], "JDBC", objectName
								.getKeyProperty("J2EEServer"), null);
				// Built with a null server and empty attributes; the values come from the child
				// preference node in configure, and registration is a separate step below.
				cmpTypeMapping = new CMPTypeMappingMO(null, new ObjectName(
						typeMappingName), null, null, null);
				cmpTypeMapping
						.configure(cmpTypeMappingsPrefs
								.node(cmpTypeMappingNames[n]));
			} catch (Exception ex) {
				// Log, but keep on processing
				//
				log.error("Failed to load type mapping, name="
						+ cmpTypeMappingNames[n], ex);
				// The variable outlives one iteration, so after a failed build it may still hold
				// the previous mapping; continuing here keeps that earlier object from being
				// registered a second time.
				continue;
			}

			// register
			try {
				// A registration failure is only logged, so the loop goes on to the remaining
				// mappings.
				cmpTypeMapping.registerWithMBeanServer(getMBeanServer());
			} catch (Exception ex) {
				log
						.error(
								"Failed to register ManagedObject representing the datasource: "
										+ cmpTypeMappingNames[n], ex);
			}
		}

		// Load the datasources
		//
		ObnefenPreferences jdbcDataSourcePrefs = p.node("dataSources");
		String[] dataSourceNames = jdbcDataSourcePrefs.childrenNames();
		JDBCDataSourceMO dataSource = null;

		for (int n = 0; n < dataSourceNames.length; ++n) {
			if (log.isDebugEnabled()) {
				log
						.debug("Trying to load DataSource: "
								+ dataSourceNames[n]);
			}

			// Separates failures before configuration, where the entry is skipped, from failures
			// in loadAndRegister or driver creation, where the configured object is still
			// registered. Example: if loadAndRegister throws after configure succeeded, configured
			// is true, the catch falls through, and the MO stays visible to management.
			boolean configured = false;
			try {
				String dataSourceName = Util.createJDBCDataSourceName(
						dataSourceNames[n], "JDBC", objectName
								.getKeyProperty("J2EEServer"), null);

				dataSource = new JDBCDataSourceMO(null, new ObjectName(
						dataSourceName), null, null, null, null, null, null,
						jdbcPoolKernlet);

				dataSource.configure(jdbcDataSourcePrefs
						.node(dataSourceNames[n]));
				configured = true;

				dataSource.loadAndRegister(getMBeanServer());

				// Make sure the driver is registered as well
				//
				String className = dataSource.getDataSourceLoaderProperties()
						.getProperty("class");
				// The loader's "class" property serves as both driver name and class name;
				// createJdbcDriver adds a JDBCDriver object only if none with that name exists
				// yet.
				createJdbcDriver(className, "", className);
			} catch (Exception ex) {
				// Log, but keep on processing
				//
				log
						.error("Failed to load DataSource, name="
								+ dataSourceNames[n], ex);
				// An entry that could not be built or configured is skipped
				if (!configured) {
					continue;
				}
			}

			// Register this MO
			//
			try {
				// Reached both after a full load and after a load failure that followed a
				// successful configure.
				dataSource.registerWithMBeanServer(getMBeanServer());
			} catch (Exception ex) {
				log
						.error(
								"Failed to register ManagedObject representing the datasource: "
										+ dataSourceNames[n], ex);
			}
		}

		// Load the Pooled datasources
		//
		ObnefenPreferences jdbcPooledDataSourcePrefs = p.node("poolEntries");
		String[] poolEntryNames = jdbcPooledDataSourcePrefs.childrenNames();
		JDBCPooledDataSourceMO poolEntry = null;

		for (int n = 0; n < poolEntryNames.length; ++n) {
			if (log.isDebugEnabled()) {
				log.debug("Trying to load PooledDataSource: "
						+ poolEntryNames[n]);
			}

			boolean configured = false;
			try {
				String poolEntryName = Util.createJDBCPooledDataSourceName(
						poolEntryNames[n], "JDBC", objectName
								.getKeyProperty("J2EEServer"), null);

				// The 0 and 1000 fill the positions that createPooledDataSource fills with
				// maxConnections and connectionTestInterval; the remaining attributes come from
				// the child node in configure.
				poolEntry = new JDBCPooledDataSourceMO(null, new ObjectName(
						poolEntryName), null, null, null, 0, 1000, null, null,
						jdbcPoolKernlet);

				poolEntry.configure(jdbcPooledDataSourcePrefs
						.node(poolEntryNames[n]));
				configured = true;

				poolEntry.loadAndRegister(getMBeanServer());
			} catch (Exception ex) {
				// Log, but keep on processing
				//
				log.error("Failed to load Pool DataSource, name="
						+ poolEntryNames[n], ex);
				// An entry that could not be built or configured is skipped
				if (!configured) {
					// Same skip rule as for data sources: only an entry that was configured goes
					// on to registration.
					continue;
				}
			}

			try {
				poolEntry.registerWithMBeanServer(getMBeanServer());
			} catch (Exception ex) {
				log
						.error(
								"Failed to register ManagedObject representing the pool datasource: "
										+ poolEntryNames[n], ex);
			}
		}
	}

	/**
	 * Example: J2EEServer "srv1" and name "jdbc" give
	 * "j2eeType=JDBCDataSource,J2EEServer=srv1,JDBCResource=jdbc,*"; the trailing ",*" lets names
	 * that carry further keys match too.
	 */
	public String[] getJdbcDataSources() throws JMException {
		String queryString = "j2eeType=JDBCDataSource,J2EEServer="
				+ objectName.getKeyProperty("J2EEServer") + ",JDBCResource="
				+ objectName.getKeyProperty("name") + ",*";
		return collectObjectNames(queryString);
	}

	public String[] getJdbcDataSourceNames() throws JMException {
		String queryString = "j2eeType=JDBCDataSource,J2EEServer="
				+ objectName.getKeyProperty("J2EEServer") + ",JDBCResource="
				+ objectName.getKeyProperty("name") + ",*";
		return collectNames(queryString);
	}

	/**
	 * Same result under a lowercase-initial name.
	 */
	public String[] getjdbcDataSources() throws JMException {
		return getJdbcDataSources();
	}

	public String[] getJdbcPooledDataSources() throws JMException {
		String queryString = "j2eeType=JDBCPooledDataSource,J2EEServer="
				+ objectName.getKeyProperty("J2EEServer") + ",JDBCResource="
				+ objectName.getKeyProperty("name") + ",*";
		return collectObjectNames(queryString);
	}

	public String[] getJdbcPooledDataSourceNames() throws JMException {
		String queryString = "j2eeType=JDBCPooledDataSource,J2EEServer="
				+ objectName.getKeyProperty("J2EEServer") + ",JDBCResource="
				+ objectName.getKeyProperty("name") + ",*";
		return collectNames(queryString);
	}

	public String[] getCMPTypeMappings() throws JMException, RemoteException {
		String queryString = "j2eeType=CMPTypeMapping,J2EEServer="
				+ objectName.getKeyProperty("J2EEServer") + ",JDBCResource="
				+ objectName.getKeyProperty("name") + ",*";
		return collectObjectNames(queryString);

	}

	public String[] getCMPTypeMappingNames() throws JMException,
			RemoteException {
		String queryString = "j2eeType=CMPTypeMapping,J2EEServer="
				+ objectName.getKeyProperty("J2EEServer") + ",JDBCResource="
				+ objectName.getKeyProperty("name") + ",*";
		return collectNames(queryString);
	}

	public String[] getJdbcDrivers() throws JMException, RemoteException {
		String queryString = "j2eeType=JDBCDriver,J2EEServer="
				+ objectName.getKeyProperty("J2EEServer") + ",JDBCResource="
				+ objectName.getKeyProperty("name") + ",*";
		return collectObjectNames(queryString);
	}

	public String[] getJdbcDriverNames() throws JMException, RemoteException {

		// Standard drivers are added before listing, and any failure there is swallowed so the
		// listing is still returned; because createJdbcDriver skips existing names, repeated calls
		// add nothing new.
		try {
			addStdDataSources();
		} catch (Exception ex) {
		}

		String queryString = "j2eeType=JDBCDriver,J2EEServer="
				+ objectName.getKeyProperty("J2EEServer") + ",JDBCResource="
				+ objectName.getKeyProperty("name") + ",*";
		return collectNames(queryString);
	}

	/** Add common drivers */
	protected void addStdDataSources() throws Exception {
		// *******************************************************
		// Add the well known Driver and DataSource classes,
		// all registered as JDBCDrivers
		//
		// Common java drivers
		//
		createJdbcDriver("org.hsqldb.jdbcDriver", "",
				"org.hsqldb.jdbcDriver");
		//
		// Common Postgres drivers
		//
		createJdbcDriver("org.postgresql.Driver", "",
				"org.postgresql.Driver");
		createJdbcDriver("org.postgresql.jdbc3.Jdbc3SimpleDataSource", "",
				"org.postgresql.jdbc3.Jdbc3SimpleDataSource");
	}

	/**
	 * Same result as getJdbcDrivers under a lowercase-initial name.
	 */
	public String[] getjdbcDrivers() throws JMException, RemoteException {
		return getJdbcDrivers();
	}

	/**
	 * Creates and loads a new data source, persisting under preferences/dataSources/name, and
	 * registers a JDBCDriver for its "class" loader property. Throws
	 * InstanceAlreadyExistsException when a registered data source already has the object name
	 * this call would produce. Needs configure() first, since preferences is read here.
	 */
	public String createJdbcDataSource(String name, String description,
			String jndiName, Properties dataSourceLoaderProperties,
			Properties dataSourceProperties, String cmpTypeMapping)
			throws MBeanRegistrationException, RemoteException,
			InstanceAlreadyExistsException, NotCompliantMBeanException,
			MalformedObjectNameException, BackendStoreException, Exception {
		// Check if a JDBCDataSource with the same name already exists
		//
		ObnefenPreferences dsPrefs = preferences.node("dataSources").node(name);
		{
			String[] existingDataSources = getJdbcDataSources();
			String newDataSourceName = Util.createJDBCDataSourceName(name,
					"JDBC", objectName.getKeyProperty("J2EEServer"), null);

			// Compares against the exact object-name string this call is about to use, so a
			// different name under the same resource does not clash.
			for (int i = 0; i < existingDataSources.length; ++i) {
				if (existingDataSources[i].equals(newDataSourceName)) {
					throw new InstanceAlreadyExistsException(
							"A JDBCDataSource with name " + name
									+ " already exists");
				}
			}
		}

		// Unlike configure, the server and the preference node go straight to the constructor.
		JDBCDataSourceMO jdbcDataSource = new JDBCDataSourceMO(
				getMBeanServer(), new ObjectName(Util.createJDBCDataSourceName(
						name, "JDBC", objectName.getKeyProperty("J2EEServer"),
						null)), description, jndiName,
				dataSourceLoaderProperties, dataSourceProperties,
				cmpTypeMapping, dsPrefs, jdbcPoolKernlet);
		jdbcDataSource.loadAndRegister(getMBeanServer());

		// Make sure the driver is registered as well
		//
		String className = jdbcDataSource.getDataSourceLoaderProperties()
				.getProperty("class");
		createJdbcDriver(className, "", className);

		return jdbcDataSource.getObjectName();
	}

	/**
	 * Same pattern as createJdbcDataSource for pools: duplicate check on the generated name,
	 * construction with the server and a node under "poolEntries", then loadAndRegister. No driver
	 * is registered for a pool.
	 */
	public String createPooledDataSource(String name, String description,
			String poolJndiName, String jndiName, int maxConnections,
			int connectionTestInterval, String connectionTestStatement)
			throws MBeanRegistrationException, RemoteException,
			InstanceAlreadyExistsException, NotCompliantMBeanException,
			MalformedObjectNameException, BackendStoreException, Exception {

		// Check if a JDBC pool with the same name already exists
		//
		ObnefenPreferences pooledPrefs = preferences.node("poolEntries").node(
				name);
		{
			String[] existingPools = getJdbcPooledDataSources();
			String newPoolName = Util.createJDBCPooledDataSourceName(name,
					"JDBC", objectName.getKeyProperty("J2EEServer"), null);

			for (int i = 0; i < existingPools.length; ++i) {
				if (existingPools[i].equals(newPoolName)) {
					throw new InstanceAlreadyExistsException(
							"A JDBC pool with name " + name
									+ " already exists");
				}
			}
		}

		JDBCPooledDataSourceMO pooledDataSource = new JDBCPooledDataSourceMO(
				getMBeanServer(), new ObjectName(Util
						.createJDBCPooledDataSourceName(name, "JDBC",
								objectName.getKeyProperty("J2EEServer"), null)),
				description, poolJndiName, jndiName, maxConnections,
				connectionTestInterval, connectionTestStatement, pooledPrefs,
				jdbcPoolKernlet);
		pooledDataSource.loadAndRegister(getMBeanServer());

		return pooledDataSource.getObjectName();
	}

	/**
	 * Duplicate-checks the generated mapping name, then hands the server, description, types map
	 * and a node under "cmpTypeMappings" to the constructor. Unlike configure, which passes a null
	 * server and registers afterwards, no further call is made here. Returns the new object name.
	 */
	public String createCMPTypeMapping(String name, String description,
			Properties typesMap) throws BackendStoreException,
			MalformedObjectNameException, NotCompliantMBeanException,
			InstanceAlreadyExistsException, MBeanRegistrationException,
			Exception {
		// Check if a CMPTypeMapping with this name already exists
		//
		ObnefenPreferences mapPrefs = preferences.node("cmpTypeMappings").node(
				name);
		{
			String[] existingMappings = getCMPTypeMappings();
			String newMappingName = Util.createCMPTypeMappingName(name, "JDBC",
					objectName.getKeyProperty("J2EEServer"), null);
			for (int i = 0; i < existingMappings.length; ++i) {
				if (existingMappings[i].equals(newMappingName)) {
					throw new InstanceAlreadyExistsException(
							"A type mapping with name " + name
									+ " already exists");
				}
			}
		}

		CMPTypeMappingMO cmpTypeMapping = new CMPTypeMappingMO(getMBeanServer(),
				new ObjectName(Util.createCMPTypeMappingName(name, "JDBC",
						objectName.getKeyProperty("J2EEServer"), null)),
				description, typesMap, mapPrefs);

		return cmpTypeMapping.getObjectName();
	}

	// ---------------------------------------------------------------------

	private void createJdbcDriver(String name, String description,
			String driverClassName) throws Exception {
		// *******************************************************
		// Check to see that we don't already have
		// one with this name
		//
		{
			// No ",*" here: the pattern fixes the name key, so only a driver with exactly this
			// name matches.
			String queryString = "j2eeType=JDBCDriver,J2EEServer="
					+ objectName.getKeyProperty("J2EEServer") + ",JDBCResource="
					+ objectName.getKeyProperty("name") + ",name=" + name;
			String[] jdbcDrivers = collectObjectNames(queryString);

			// Creating only on zero matches makes the call idempotent per name; calling
			// addStdDataSources twice yields each standard driver once.
			if (jdbcDrivers.length == 0) {
				// No JDBCDriver MO with this name is registered yet
				//
				String moName = Util.createJDBCDriverName(name, "JDBC",
						objectName.getKeyProperty("J2EEServer"), null);

				JDBCDriverMO jdbcDriver = new JDBCDriverMO(getMBeanServer(),
						new ObjectName(moName), description, driverClassName);
			}
		}
	}

	/**
	 * Two phases. First the driver class of every registered JDBCDriver object is read through the
	 * MBean server into a set; any failure there aborts the whole scan. Then the thread context
	 * class loader and each parent are scanned, and found classes whose names are not in the set
	 * become new JDBCDriver objects.
	 */
	public void scanForJdbcDrivers() {
		// Get the MO names for the registered JdbcDrivers
		// and transform them into a HashSet of known
		// JdbcDriver classes
		//
		HashSet registeredClasses = new HashSet();
		try {
			String queryString = "j2eeType=JDBCDriver,J2EEServer="
					+ objectName.getKeyProperty("J2EEServer") + ",JDBCResource="
					+ objectName.getKeyProperty("name") + ",*";
			String[] jdbcDriverMONames = collectObjectNames(queryString);

			for (int i = 0; i < jdbcDriverMONames.length; ++i) {
				ObjectName name = new ObjectName(jdbcDriverMONames[i]);
				String driverClass = (String) getMBeanServer().invoke(name,
						"getDriverClassname", new Object[0], new String[0]);
				registeredClasses.add(driverClass);
			}
		} catch (Exception ex) {
			log.error("Error locating registered JDBC drivers", ex);
			return;
		}

		// Get the current thread context classloader and try to
		// scan it and all its parents
		//
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		// Only URLClassLoader instances are scanned for jars; a DirHandleClassLoader is just
		// logged and contributes nothing, and other loader types are passed over.
		while (cl != null) {
			// Scan the given classloader
			//
			ArrayList foundDrivers = new ArrayList();
			try {
				if (cl instanceof URLClassLoader) {
					scanURLClassLoader((URLClassLoader) cl, foundDrivers);
				} else if (cl instanceof DirHandleClassLoader) {
					if (log.isDebugEnabled()) {
						log
								.debug("Scanning classpath of com.obnefen.util.dir.DirHandleClassLoader "
										+ cl);
					}
				}
			} catch (IOException ex) {
				log.warn("Exception scanning for JDBC drivers", ex);
			} finally {
				// Moving to the parent in finally guarantees progress even when a scan throws
				// IOException; without it the loop would retry the same loader forever.
				cl = cl.getParent();
			}

			// Install (register) the found JDBC drivers
			//
			Iterator cli = foundDrivers.iterator();
			while (cli.hasNext()) {
				Class cls = (Class) cli.next();
				String className = cls.getName();

				try {
					// The set is not updated after an install, so a class seen in two loaders is
					// offered twice; createJdbcDriver's name check then prevents a second object.
					if (!registeredClasses.contains(cls.getName())) {
						// Install the driver
						//
						createJdbcDriver(className, "", cls.getName());
					}
				} catch (Exception ex) {
					log.error("Failed to register JDBC driver" + className, ex);
				}
			}
		}
	}

	/**
	 * Adds to driverClasses every concrete class found in the loader's jar files that implements
	 * java.sql.Driver, javax.sql.DataSource or javax.sql.XADataSource, minus the listed internal
	 * wrappers. Only IO errors on a jar propagate; problems loading one class are ignored.
	 */
	protected void scanURLClassLoader(URLClassLoader cl, ArrayList driverClasses)
			throws IOException, FileNotFoundException {
		if (log.isDebugEnabled()) {
			log.debug("Scanning URLs of java.net.URLClassLoader " + cl);
		}

		URL[] urls = cl.getURLs();
		for (int i = 0; i < urls.length; ++i) {
			if (log.isDebugEnabled()) {
				log.debug("Scanning URL : " + urls[i]);
			}

			ArrayList classes = new ArrayList();
			// A non-file protocol is only warned about; its path is still tried as a local file
			// below.
			if ("file".equals(urls[i].getProtocol())== false) {
				log
						.warn("Unexpected URL protocol while scanning for JDBC drivers: "
								+ urls[i].getProtocol());
			}
			File classPathElement = new File(urls[i].getFile());
			// Only jar files are scanned, directories are skipped
			if (classPathElement.isFile()) {
				JarInputStream jmIn = new JarInputStream(
						new BufferedInputStream(new FileInputStream(classPathElement)));
				try {
					ZipEntry ze;
					while ((ze = jmIn.getNextEntry()) != null) {
						String className = ze.getName();
						if (className.endsWith(".class")) {
							// Removing the six characters of ".class" and swapping slashes for
							// dots turns "org/hsqldb/jdbcDriver.class" into
							// "org.hsqldb.jdbcDriver".
							className = className.substring(0,
									className.length() - 6).replace('/', '.');
							classes.add(className);
						}
					}
				} finally {
					// Closing in finally releases the jar's file handle even when reading an entry
					// fails.
					jmIn.close();
				}
			}

			// Load each class and check that it implements
			// java.sql.Driver, javax.sql.DataSource or javax.sql.XADataSource
			//
			ClassLoader ourCl = getClass().getClassLoader();
			Iterator iter = classes.iterator();
			while (iter.hasNext()) {
				String className = (String) iter.next();
				try {
					// initialize=false keeps static initializers from running while probing, and
					// lookup goes through the context class loader rather than the loader whose
					// URLs are being read.
					Class cls = Class.forName(className, false, Thread
							.currentThread().getContextClassLoader());

					// Interfaces also carry the ABSTRACT modifier, so this skips both abstract
					// classes and interfaces.
					if ((cls.getModifiers() & Modifier.ABSTRACT) != 0) {
						continue;
					}

					// java.sql.Driver
					//
					Class driverInterface = java.sql.Driver.class;
					// The checks run Driver, then DataSource, then XADataSource, and each match
					// ends with continue, so a class implementing several of them is added only
					// once.
					if (driverInterface.isAssignableFrom(cls)) {
						if (log.isDebugEnabled()) {
							log.debug(className + " implements "
									+ driverInterface.getName());
						}

						driverClasses.add(cls);
						continue;
					}

					// javax.sql.Datasource
					//
					driverInterface = javax.sql.DataSource.class;
					if (driverInterface.isAssignableFrom(cls)) {
						/*
						 * Ignore the following emulation classes
						 *
						 */
						if (className
								.equals("com.obnefen.eas.dbconn.DBDataSource")
								|| className
										.equals("com.obnefen.eas.api.container.impl.DataSourceBinding")
								|| className
										.equals("com.obnefen.eas.jdbcpool.EASDataSource")) {
							continue;
						}

						if (log.isDebugEnabled()) {
							log.debug(className + " implements "
									+ driverInterface.getName());
						}

						driverClasses.add(cls);
						continue;
					}

					// javax.sql.XADatasource
					//
					driverInterface = javax.sql.XADataSource.class;
					if (driverInterface.isAssignableFrom(cls)) {
						// Ignore the internal XA wrapper classes
						//
						if (className
								.equals("com.obnefen.eas.jdbcpool.EASXADataSource")
								|| className
										.equals("com.obnefen.eas.xawrap.DataSourceXAWrapper")
								|| className
										.equals("com.obnefen.eas.xawrap.DriverXAWrapper")) {
							continue;
						}

						if (log.isDebugEnabled()) {
							log.debug(className + " implements "
									+ driverInterface.getName());
						}

						driverClasses.add(cls);
						continue;
					}
				} catch (Throwable th) {
				}
			}
		}
	}

	/**
	 * A new Properties on every call, so callers may edit the result without affecting later
	 * calls. Keys are Java class names and values are SQL column types, e.g. java.lang.Long maps
	 * to BIGINT and java.lang.String to VARCHAR(4000).
	 */
	public Properties getDefaultCMPTypeMappingDataTypes()
			throws RemoteException {

		Properties defaultTypeMap = new Properties();

		defaultTypeMap.setProperty("java.lang.Boolean", "INTEGER");
		defaultTypeMap.setProperty("java.lang.Integer", "INTEGER");
		defaultTypeMap.setProperty("java.lang.Float", "FLOAT");
		defaultTypeMap.setProperty("java.lang.Double", "FLOAT");
		defaultTypeMap.setProperty("java.lang.Long", "BIGINT");
		defaultTypeMap.setProperty("java.lang.Short", "INTEGER");
		defaultTypeMap.setProperty("java.lang.Byte", "INTEGER");
		defaultTypeMap.setProperty("java.lang.Character", "CHAR");
		defaultTypeMap.setProperty("java.lang.String", "VARCHAR(4000)");
		defaultTypeMap.setProperty("java.util.Date", "DATE");
		defaultTypeMap.setProperty("java.sql.Date", "DATE");
		defaultTypeMap.setProperty("java.sql.Timestamp", "TIMESTAMP");
		defaultTypeMap.setProperty("java.io.Serializable", "IMAGE");

		return defaultTypeMap;
	}

	/**
	 * Keys have the form function(argumentCount) and values are SQL templates where ?n stands for
	 * the n-th argument. Example: locate(2) with arguments a and b yields "CHARINDEX (a, b)",
	 * while locate(3) is a separate entry for the three-argument form.
	 */
	public Properties getDefaultCMPTypeMappingFunctions()
			throws RemoteException {

		Properties defaultFuncMap = new Properties();

		defaultFuncMap.setProperty("abs(1)", "ABS (?1)");
		defaultFuncMap.setProperty("concat(2)", "(?1 + ?2)");
		defaultFuncMap.setProperty("length(1)", "LEN (?1)");
		defaultFuncMap.setProperty("locate(2)", "CHARINDEX (?1, ?2)");
		defaultFuncMap.setProperty("locate(3)", "CHARINDEX (?1, ?2, ?3)");
		defaultFuncMap.setProperty("mod(2)", "(?1 % ?2)");
		defaultFuncMap.setProperty("sqrt(1)", "SQRT (?1)");
		defaultFuncMap.setProperty("substring(3)", "SUBSTRING (?1, ?2, ?3)");

		return defaultFuncMap;
	}
}
