/*
 * Pools physical JDBC connections behind an XADataSource. getXAConnection hands out
 * EASXAConnection objects over a property set, and getPhysicalConnection0 serves physical
 * connections in a fixed order: first the one already bound to the caller's global transaction,
 * then a free one from a list keyed by connection Properties, then a new one from the resolved
 * driver. A count of open connections, guarded by this object's lock, enforces maxConnections by
 * making callers wait on their free list, and connectionClosed lowers the count and wakes those
 * waiters. A static daemon Cleanup thread calls checkConnectionTimeOuts on each registered
 * instance to close free connections past their lifetime or idle limit. Instances are also
 * published as JNDI References carrying every setting, and make either reuses the live instance
 * with that instanceID or rebuilds one from the Reference.
 */
package com.obnefen.eas.jdbcpool;

import com.obnefen.eas.jta.XID;
import com.obnefen.util.DynamicHashMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.naming.BinaryRefAddr;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;
import javax.sql.XAConnection;
import javax.sql.XADataSource;
import javax.transaction.xa.Xid;

import org.apache.log4j.Category;

/** A pooling <code>XADataSource</code> implementation.
 *  <p>
 *  This class implements a pooling <code>XADataSource</code>.
 *  <p>
 *  It is possible to set a maximum on the number of connections and
 *  how long a connection is considered fresh/idle.
 *  <p>
 *  The <code>passwordPropertyName</code> and
 *  <code>userPropertyName</code> control which properties are used as
 *  password and username. These properties can be changed on the fly.
 **/

public class EASXADataSource implements XADataSource, Serializable, Referenceable
{
    static Category log;

    /**
     * Driver used for connecting; when initDriver finds none it stays null and
     * getPhysicalConnection0 falls back to DriverManager.getConnection.
     */
    private Driver                jdbcDriver;
    private String                connectionUrl;
    private Properties            properties = new Properties();
    private String                driverClassName;
    /**
     * Key under which the user name is kept in properties; setUserPropertyName moves the stored
     * value when this changes.
     */
    private String                userPropertyName      = "user";
    private String                passwordPropertyName  = "password";
    /**
     * Raised by each getXAConnection call and lowered once per physical connection that
     * releaseConnection closes.
     */
    private int                   xaConnectionCount;
    /**
     * Open physical connections counted against maxConnections; read and written under this
     * object's lock.
     */
    private int                   connections;
    /**
     * Zero or less means no limit, which selects the unbounded branch of getPhysicalConnection0.
     */
    private int                   maxConnections;
    /**
     * Seconds since creation after which a free connection is closed; 0 turns the check off.
     */
    private int                   timeToLive;
    /**
     * Seconds since a connection was last freed after which it is closed; 0 turns the check off.
     */
    private int                   idleTime;
    /**
     * Next instanceID to hand out, advanced under the instanceMap lock.
     */
    private static int            count;
    /*package*/ int instanceID;
    /**
     * instanceID to live instance, so make returns the same object for a Reference instead of
     * building a second pool.
     */
    private static Map            instanceMap;
    /**
     * Driver class to a driver instance that accepted a URL, shared by every instance so each
     * class is instantiated once.
     */
    private static Map            driverMap;

    /**
     * Passed to every PhysicalConnection this pool creates.
     */
    private int psCacheSize;

    public EASXADataSource(String driverClassName, String connectionUrl, Properties props, int maxConn, int timeToLive, int idleTime, int psCacheSize)
    {
	this.driverClassName = driverClassName;
	this.connectionUrl = connectionUrl;

	// Works on a clone, so later edits to the caller's Properties object do not change this pool's
	// settings; a null props throws here.
	this.properties = (Properties) props.clone();

	// count active XAConnections
	xaConnectionCount = 0;

	maxConnections = maxConn;

	// A zero argument falls back to a system property; its default "0" leaves the check off, and a
	// non-numeric value throws NumberFormatException.
	if (timeToLive == 0) {
	    timeToLive = Integer.parseInt(System.getProperty("obnefen.jdbcpool.timeToLive", "0"));
	}

	if(idleTime == 0) {
	    idleTime = Integer.parseInt(System.getProperty("obnefen.jdbcpool.idleTime", "0"));
	}

	if(psCacheSize == 0) {
	    psCacheSize = Integer.parseInt(System.getProperty("obnefen.jdbcpool.preparedStatementCacheSize", "0"));
	}

	this.psCacheSize = psCacheSize;
	this.timeToLive = timeToLive;
	this.idleTime = idleTime;

	// The driver is resolved before registration, so a driver class that cannot be loaded throws
	// without leaving an entry in instanceMap or taking an id.
	initDriver();

	// Taken under the same lock that make uses, so ids are unique and a concurrent make sees
	// either no entry or the finished instance.
	synchronized (instanceMap) {
	    instanceID = count++;
	    instanceMap.put(new Integer(instanceID), this);
	}
		
	if (log.isDebugEnabled())
	    log.debug("created XADataSource");

	// Registers with the shared cleaner so the timeToLive and idleTime checks apply to this pool.
	cleaner.addDataSource(this);
    }

    /**
     * Looks up and, if absent, builds and registers the instance under one lock, so concurrent
     * calls for one id all get a single object.
     */
    static EASXADataSource make(Reference ref) {
	Integer id = new Integer((String)ref.get("instanceID").getContent());
	EASXADataSource result;
	synchronized (instanceMap) {
	    result = (EASXADataSource)instanceMap.get(id);
	    if (result == null) {
		result = new EASXADataSource(ref);
		instanceMap.put(id, result);
	    }
	}
	return result;
    }

    /**
     * Reads back every address that getReference writes; a missing address makes ref.get return
     * null and the call fail with NullPointerException.
     */
    EASXADataSource(Reference ref) {
	connectionUrl = (String)ref.get("connectionUrl").getContent();

	driverClassName = (String)ref.get("driverClassName").getContent();

	userPropertyName = (String)ref.get("userPropertyName").getContent();

	passwordPropertyName = (String)ref.get("passwordPropertyName").getContent();

	instanceID = Integer.parseInt((String)ref.get("instanceID").getContent());

	maxConnections = Integer.parseInt((String)ref.get("maxConnections").getContent());

	idleTime = Integer.parseInt((String)ref.get("idleTime").getContent());

	timeToLive = Integer.parseInt((String)ref.get("timeToLive").getContent());

	psCacheSize = Integer.parseInt((String)ref.get("psCacheSize").getContent());

	InputStream in = new ByteArrayInputStream((byte[])ref.get("properties").getContent());
	try {
	    // The bytes are the Properties.store output written by getReference, so load restores the
	    // same entries into the empty properties field.
	    properties.load(in);
	} catch (IOException e) {
	    // This should never occur
	    throw new RuntimeException("internal error");
	}
	    
	initDriver();

	if (log.isDebugEnabled())
	    log.debug("created XADataSource (from Reference)");

	cleaner.addDataSource(this);
    }
    
    private void initDriver()
    {
	// Tries the thread's context class loader first and only then Class.forName, so drivers
	// visible only to the context loader are still found.
	ClassLoader loader = Thread.currentThread().getContextClassLoader();
	Class driverClass = null;
	try {
	    driverClass = loader.loadClass(driverClassName);
	} catch (ClassNotFoundException ex) {}
	try {
	    if (driverClass == null) {
		driverClass = Class.forName(driverClassName);
	    }
	} catch (ClassNotFoundException ex) {
	    log.error("initDriver", ex);
	    throw new RuntimeException(ex.getMessage());
	}
	if (log.isDebugEnabled()) {
	    log.debug(new StringBuffer("loaded ").append(driverClass).toString());
	}
	try {
	    // A driver already registered with DriverManager for this URL wins over the cache and a
	    // fresh instance.
	    jdbcDriver = DriverManager.getDriver(connectionUrl);
	    if (jdbcDriver != null)
		return;
	} catch (SQLException ex) {
	    log.debug("DriverManager unable to locate driver",ex);
	}
	// Cache hit: another instance already created a driver of this class that accepted its URL.
	jdbcDriver = (Driver) driverMap.get(driverClass);

	if (log.isDebugEnabled()) {
	    log.debug(new StringBuffer("jdbcDriver: ").append(jdbcDriver).toString());
	}

	if (jdbcDriver != null) {
	    return;
	}
	
	try {
	    // Needs a public no-argument constructor; any failure here is logged, leaving jdbcDriver
	    // null and connecting through DriverManager instead.
	    Driver driver = (Driver) driverClass.newInstance();
	    // Only a driver that accepts the URL is cached and used; one that refuses it is logged as
	    // an error and jdbcDriver stays null.
	    if (driver.acceptsURL(connectionUrl)) {
		if (log.isDebugEnabled()) {
		    log.debug(new StringBuffer("driver ").append(driver).append(" does accept ").append(connectionUrl).toString());
		}
		driverMap.put(driverClass,jdbcDriver = driver);
	    } else {
		log.error(new StringBuffer("driver ").append(driverClass.getName()).append(" does not accept the url \"").append(connectionUrl).append("\"").toString());
	    }
	} catch (Exception ex) {
	    log.error("initDriver", ex);
	}
    }

    /**
     * Every setting goes out as a string address and the properties as bytes in Properties.store
     * format; the names must match those the Reference constructor reads, so a new setting needs
     * both changed.
     */
    public Reference getReference() {
	Reference ref = new Reference(getClass().getName(), 
				      getObjectFactoryClassName(),
				      null);
	ref.add(new StringRefAddr("connectionUrl", connectionUrl));
	ref.add(new StringRefAddr("driverClassName", driverClassName));
	ref.add(new StringRefAddr("userPropertyName", userPropertyName));
	ref.add(new StringRefAddr("passwordPropertyName", passwordPropertyName));
	// Carrying the id lets make return the existing instance rather than a copy with its own pool.
	ref.add(new StringRefAddr("instanceID", ""+instanceID));
	ref.add(new StringRefAddr("maxConnections", ""+maxConnections));
	ref.add(new StringRefAddr("timeToLive", ""+timeToLive));
	ref.add(new StringRefAddr("idleTime", ""+idleTime));


	ref.add(new StringRefAddr("psCacheSize", ""+psCacheSize));

	ByteArrayOutputStream barr = new ByteArrayOutputStream();
	try {
	    properties.store(barr,null);
	} catch (IOException e) {
	    // This should never occur
	    log.error("cannot store reference",e);
	}
	ref.add(new BinaryRefAddr("properties",barr.toByteArray()));
	return ref;
    }

    // lazily resolved class objects
    static Class dataSourceClass;
    static Class factoryClass;

    /**
     * Resolves the factory class once and caches it in a static field; if that class cannot be
     * loaded the call fails with NoClassDefFoundError.
     */
    protected String getObjectFactoryClassName() {
	Class c = factoryClass;
	if (c == null) {
	    try {
		factoryClass = c = Class.forName("com.obnefen.eas.jdbcpool.EASXADataSourceFactory");
	    } catch (ClassNotFoundException e) {
		throw new NoClassDefFoundError(e.getMessage());
	    }
	}
	return c.getName();
    }

    public XAConnection getXAConnection() throws SQLException
    {
	if (log.isDebugEnabled())
	    log.debug("getXAConnection()");
	xaConnectionCount++;
	// Passes the data source's own properties object itself, not a copy.
	return new EASXAConnection(this,properties);
    }
    
    // Create an XAConnection for this particular user/password
    public XAConnection getXAConnection(String user,
					String password)
	throws SQLException
    {
	if (log.isDebugEnabled())
	    log.debug(new StringBuffer("getXAConnection(").append(user).append(",").append("****").append(")").toString());

	// Calculate the property set for this particular
	// user/password, with the data source properties as defaults.
	Properties props = new Properties(properties);
	props.setProperty(userPropertyName, user);
	props.setProperty(passwordPropertyName, password);
	
	// count active XAConnections
	xaConnectionCount++;
	
	return new EASXAConnection(this,props);
    }
    
    public PrintWriter getLogWriter() throws SQLException
    {
	//Get the PrintWriter to writer log info
        return DriverManager.getLogWriter();
    }

    public void setLogWriter(PrintWriter out) throws SQLException
    {
        //Set the PrintWriter we would use to write the log information
        DriverManager.setLogWriter(out);
    }
    
    public void setLoginTimeout(int seconds) throws SQLException
    {
        //Sets the maximum time in seconds that a datasource will wait while attempting to connect to a database
        DriverManager.setLoginTimeout(seconds);
    }
    
    public int getLoginTimeout() throws SQLException
    {
        //Get the maximum time in seconds that this data source can wait while attempting 
	//to connect to a database
        return DriverManager.getLoginTimeout();
    }

    /**
     * Moves the stored value to the new key, e.g. renaming "user" to "userName" with user=app
     * leaves userName=app and no user entry; a null val throws NullPointerException.
     */
    public void setUserPropertyName(String val) {
	if (!val.equals(userPropertyName)) {
	    String oldUser = properties.getProperty(userPropertyName);
	    properties.remove(userPropertyName);
	    userPropertyName = val;
	    if (oldUser != null) {
		properties.setProperty(userPropertyName,oldUser);
	    }
	}
    }
    /**
     * Same move as setUserPropertyName, for the password key.
     */
    public void setPasswordPropertyName(String val) {
	if (!val.equals(passwordPropertyName)) {
	    String oldPass = properties.getProperty(passwordPropertyName);
	    properties.remove(passwordPropertyName);
	    passwordPropertyName = val;
	    if (oldPass != null) {
		properties.setProperty(passwordPropertyName,oldPass);
	    }
	}
    }

    /***********************************************************************************
     *
     *                  connection property accessors
     *
     ***********************************************************************************/
    public String getDatabaseName() throws SQLException {
	return properties.getProperty("databaseName");
    }
    
    public void setDatabaseName(String name) throws SQLException {
	properties.setProperty("databaseName",name);
    }

    public String getDescription() throws SQLException {
	return properties.getProperty("description");
    }

    public void setDescription(String description) throws SQLException {
	properties.setProperty("description",description);
    }

    public String getPassword() throws SQLException {
	return properties.getProperty(passwordPropertyName);
    }

    public void setPassword(String password) throws SQLException {
	properties.setProperty(passwordPropertyName,password);
    }
    
    public String getNetworkProtocol() throws SQLException {
	return properties.getProperty("networkProtocol");
    }
    
    public void setNetworkProtocol(String name) throws SQLException {
	properties.setProperty("networkProtocol",name);
    }

    public String getPortNumber() throws SQLException {
	return properties.getProperty("portNumber");
    }
    
    public void setPortNumber(String port) throws SQLException {
	properties.setProperty("portNumber",port);
    }

    public String getRoleName() throws SQLException {
	return properties.getProperty(userPropertyName);
    }

    public void setRoleName(String name) throws SQLException {
	properties.setProperty(userPropertyName,name);
    }

    public String getUser() throws SQLException {
	return properties.getProperty(userPropertyName);
    }

    public void setUser(String name) throws SQLException {
	properties.setProperty(userPropertyName,name);
    }

    public String getServerName() throws SQLException {
	return properties.getProperty("serverName");
    }

    public void setServerName(String name) throws SQLException {
	properties.setProperty("serverName",name);
    }

    public String getDefaultCatalog() throws SQLException {
	return properties.getProperty("defaultCatalog");
    }

    public void setDefaultCatalog(String catalog) throws SQLException {
	properties.setProperty("defaultCatalog",catalog);
    }

    // copy of the given properties with the password hidden, for logging
    private Properties maskedProperties(Properties props) {
	// Replaces only a password held directly in the clone, leaving the original props unchanged
	// for the connect call that follows.
	Properties shown = (Properties) props.clone();
	if (shown.containsKey(passwordPropertyName)) {
	    shown.setProperty(passwordPropertyName, "****");
	}
	return shown;
    }

    // HashMap<Properties,ArrayList<PhysicalConnection> > freeConnMap
    Map freeConnMap = new HashMap();

    /**
     * Takes whichever free list the key iterator yields first, copies and clears it under its
     * lock, and closes the copied connections only after both locks are released.
     */
    synchronized void releaseConnection(EASXAConnection xaConn)
	throws SQLException
    {
	ArrayList al = null;

	// empty one free list of the pool and close its connections
	synchronized (freeConnMap) {
	   // Lock order here, as in the other free-list code, is freeConnMap before a list, which
	   // keeps these methods from deadlocking each other.
	   Iterator it = freeConnMap.keySet().iterator();
	   if (it.hasNext()) {
	      ArrayList list = (ArrayList) freeConnMap.get(it.next());
	      synchronized (list) {
	         al = new ArrayList(list);
	         list.clear();
	      }
	   }
	}

	if (al != null) {
	   for(int i=0, l=al.size(); i<l; i++)  {
	      PhysicalConnection con = (PhysicalConnection)al.get(i);
	      this.xaConnectionCount--;
	      con.close();
	   }
	}
    }
    

    void freePhysicalConnection(PhysicalConnection conn)
	throws IllegalStateException,
	       SQLException
    {
	// Only connections created by this pool may be freed through it.
	if (conn.owner != this) {
	    throw new IllegalStateException("internal problem");
	}
	Xid xid = conn.getXid();
	// Unbinding from the transaction first keeps a later lookup for that global transaction from
	// returning a connection being released.
	if (xid != null) {
	    synchronized (txConnMap) {
		txConnMap.remove(xid);
	    }
	}
	conn.release();
    }

    /**
     * Keyed by global transaction: XidConnectionMap compares keys with sameGXID, so branches of
     * one transaction find the same physical connection.
     */
    DynamicHashMap txConnMap = new XidConnectionMap(this);

    /**
     * Otherwise compares only global transaction bytes, so Xids with gtrid {1,2} but different
     * branch qualifiers or format IDs count as the same.
     */
    final boolean sameGXID(Xid xid1, Xid xid2) {
	if (xid1 == xid2) {
	    return true;
	}
	if ((xid1 instanceof XID) && (xid2 instanceof XID)) {
	    return ((XID)xid1).isSameGlobalTransaction(xid2);
	} else {
	    
	    return Arrays.equals(xid1.getGlobalTransactionId(),
				 xid2.getGlobalTransactionId());
	}
    }

    static int hashGXID(Xid xid) {
	// The hash that XidConnectionMap.keyHash supplies for txConnMap entries.
	return xid.hashCode();
    }

    static Cleanup cleaner;

    static {
	// Runs before any instance exists; the constructors use log, instanceMap and cleaner, so these
	// must be set first.
	Class c = dataSourceClass;
	if (c == null) {
	    try {
		dataSourceClass = c = Class.forName("com.obnefen.eas.jdbcpool.EASXADataSource");
	    } catch (ClassNotFoundException e) {
		throw new NoClassDefFoundError(e.getMessage());
	    }
	}
	log = Category.getInstance(c.getName());
	count = 0;
	instanceMap = new HashMap();
	driverMap = Collections.synchronizedMap(new HashMap());

	// The Cleanup constructor also assigns cleaner and starts the thread.
	cleaner = new Cleanup();
    }

    ArrayList getPhysicalConnectionFreeList(Properties props, boolean create) {
	// Lists are keyed by Properties equality over own entries, so distinct objects with the same
	// entries share one list; a null props gets the list under the null key.
	synchronized (freeConnMap) {
	    ArrayList result = (ArrayList) freeConnMap.get(props);
	    if (result == null && create) {
		freeConnMap.put(props, (result = new ArrayList()));
	    }
	    return result;
	}
    }


    void checkConnectionTimeOuts() {
	long now = System.currentTimeMillis();
	ArrayList closeThem = new ArrayList();
	int live = 0;
	synchronized (freeConnMap) {
	    Iterator it = freeConnMap.keySet().iterator();
	    while (it.hasNext()) {
		Properties key = (Properties) it.next();
		ArrayList connections = (ArrayList) freeConnMap.get(key);
		if (connections == null) {
		    continue;
		}
		synchronized (connections) {
		// The index advances only when a connection stays, because remove shifts the next one into
		// slot i.
		for (int i=0;i<connections.size();) {
		    PhysicalConnection ph = (PhysicalConnection) connections.get(i);
		    long create = ph.getCreateTime();
		    long free = ph.getFreeTime();
		    // With timeToLive 300 a connection created 300001 ms ago exceeds 300000 and is closed;
		    // the lifetime check runs before the idle one.
		    if (this.timeToLive != 0 && now - create > 1000L*this.timeToLive) {
			closeThem.add(ph);
			connections.remove(i);
			continue;
		    }
		    if (this.idleTime != 0 && now - free > 1000L*this.idleTime) {
			closeThem.add(ph);
			connections.remove(i);
			continue;
		    }
		    i++;
		    live++;
		}
		}
	    }
	}
	// Closing happens after all locks are released, so a slow close does not hold up callers of
	// the free lists; a failure is logged and the rest are still closed.
	for (int i=0;i<closeThem.size();i++) {
	    PhysicalConnection ph = (PhysicalConnection) closeThem.get(i);
	    try {
		ph.close();
	    } catch (SQLException ex) {
		log.warn("error closing connection",ex);
	    }
	}
    }
        
	// background thread that periodically closes expired pooled connections
    static class Cleanup extends Thread {

	/**
	 * Data sources to check, guarded by this thread's own lock.
	 */
	ArrayList sources;

	Cleanup() {
	    super("JDBC Pool Cleanup");
	    cleaner = this;
	    sources = new ArrayList();
	    // Daemon, so this thread alone does not keep the JVM running.
	    setDaemon(true);
	    start();
	}

	synchronized void addDataSource(EASXADataSource ds) {
	    sources.add(ds);
	}

	synchronized void removeDataSource(EASXADataSource ds) {
	    sources.remove(ds);
	}

	public void run() {
	    // Interval in seconds, default 60; a non-numeric value makes run throw before the loop
	    // starts.
	    String interval = System.getProperty("obnefen.jdbcpool.cleanupInterval", "60");
	    final int time = Integer.parseInt(interval);
	    // The loop ends once cleaner refers to a different thread.
	    while (cleaner == this) {
		try {
		    synchronized (this) {
			// Timed wait, so each pass runs at least one interval after the previous one.
			wait(time*1000L);
		    }
		    // Holding the lock during the pass makes addDataSource and removeDataSource wait until
		    // every source has been checked.
		    synchronized (this) {
			for (int i=0; i<sources.size(); i++) {
			    EASXADataSource ds = (EASXADataSource) sources.get(i);
			    ds.checkConnectionTimeOuts();
			}
		    }
		} catch (ThreadDeath ex) {
		    // ThreadDeath is passed on so the thread can stop; interrupts are ignored and other
		    // errors are logged without ending the loop.
		    throw ex;
		}  catch (InterruptedException ex) {
		} catch (Throwable ex) {
		    log.error("error in pool cleaner", ex);
		}
	    }
	}
    } 

    PhysicalConnection getPhysicalConnection(Properties props,
					     Xid xid,
					     boolean create)
	throws SQLException
    {
	return getPhysicalConnection0(props, xid, create);
    }


    /**
     * Returns a connection marked in use and tied to its free list, and bound to xid in txConnMap
     * when xid is not null; returns null only when none can be reused and create is false.
     */
    PhysicalConnection getPhysicalConnection0(Properties props,
					      Xid xid,
					      boolean create)
	throws SQLException
    {
	PhysicalConnection result = null;
	int xid_hash = 0;
	boolean reserved = false;
	if (xid != null) {
	    // A connection already bound to this global transaction is reused as is, without touching
	    // the free list or the connection count.
	    xid_hash = hashGXID(xid);
	    synchronized (txConnMap) {
		result = (PhysicalConnection) txConnMap.get(xid_hash, xid);
	    }
	    if (result != null) {
		result.setInUse(true);
		return result;
	    }
	}

	// connection is not in map - take a free one or create it...

	ArrayList freelist = getPhysicalConnectionFreeList(props, true);
	if (maxConnections <= 0) {
	    // no limit on the number of connections
	    synchronized (freelist) {
		int size = freelist.size();
		if (size != 0) {
		    // Takes from the end of the list, so the most recently freed connection is reused
		    // first.
		    result = (PhysicalConnection) freelist.remove(size-1);
		}
	    }
	    if (result != null) {
		result.setXid(xid);
		result.setInUse(true);
		result.setFreeList(freelist);
		if (xid != null) {
		    synchronized (txConnMap) {
			txConnMap.put(xid_hash, xid, result);
		    }
		}
		return result;
	    }
	} else {
	    boolean block = false;
	    synchronized (this) {
		// With maxConnections 2 and connections 2 the caller blocks; with connections 1 and create
		// true it takes the second slot now, before connecting.
		block = connections >= maxConnections;
		if (!block && create) {
		    connections++;
		    reserved = true;
		}
	    }
	    // At the limit this waits on this props' free list with no timeout and ignores interrupts,
	    // even when create is false. A connection freed to another key's list does not wake it; a
	    // closed connection (connectionClosed) wakes every list, and the call then starts over.
	    if (block) {
		// wait until a connection is returned to the free list, or one is closed
		synchronized (freelist) {
		    while (true) {
			int size = freelist.size();
			if (size != 0) {
			    result = (PhysicalConnection) freelist.remove(size-1);
			    break;
			}
			if (connections < maxConnections) {
			    break;
			}
			try {
			    freelist.wait();
			} catch (InterruptedException ex) {
			}
		    }
		}
		if (result != null) {
		    result.setXid(xid);
		    result.setInUse(true);
		    result.setFreeList(freelist);
		    if (xid != null) {
			synchronized (txConnMap) {
			    txConnMap.put(xid_hash, xid, result);
			}
		    }
		    return result;
		}
		// Starting over repeats the transaction lookup and the limit check, since either may have
		// changed while waiting.
		return getPhysicalConnection0(props, xid, create);
	    }
	}
	if (!create) {
	    return null;
	}
	// A null props connects with the data source properties, while the free list stays the one
	// found under the null key.
	if (props == null) {
	    props = this.properties;
	}
	Connection actual;
	try {
	    if (log.isDebugEnabled()) {
		log.debug(new StringBuffer("getting connection,  url=\"").append(connectionUrl).append("\" props=\"")
			  .append(maskedProperties(props)).append("\"").toString());
	    }
	    if (jdbcDriver == null) {
		actual = DriverManager.getConnection(connectionUrl,props);
	    } else {
		actual = jdbcDriver.connect(connectionUrl,props);
	    }

	    JdbcPoolKernlet.ensureUnlock(actual);

	    // With a limit the slot is taken before connecting and given back if the attempt fails;
	    // without one it is counted here. connectionClosed gives the slot back.
	    synchronized (this) {
		if (!reserved) {
		    connections++;
		}
		reserved = false;
	    }
	}
	catch (SQLException ex) {
	    if (log.isDebugEnabled())
		log.debug("failed to get connection from DriverManager",ex);
	    throw ex;
	}
	finally {
	    // Still set only if connecting failed; connectionClosed ignores its argument and just
	    // gives back the slot and wakes waiters.
	    if (reserved) {
		connectionClosed(null);
	    }
	}
	if (log.isDebugEnabled())
	    log.debug(new StringBuffer("createConnection (").append(connectionUrl).append(",").append(maskedProperties(props)).append(")").toString());
	result = new PhysicalConnection(this,actual,props,xid,timeToLive, psCacheSize);
	result.setInUse(true);
	result.setFreeList(freelist);
	// Binds the new connection so later calls for the same global transaction get it from the
	// first step.
	if (xid != null) {
	    synchronized (txConnMap) {
		txConnMap.put(xid, result);
	    }
	}
	return result;
    }

    void connectionClosed(PhysicalConnection physical) {
	synchronized (this) {
	    // Every path that counted a connection, whether by reservation or after connecting, ends
	    // here to give the slot back.
	    connections--;
	}
	// The freed slot may serve a caller waiting on any free list.
	synchronized (freeConnMap) {
	    // Locks freeConnMap before each list, the same order used by releaseConnection and
	    // checkConnectionTimeOuts.
	    Iterator it = freeConnMap.values().iterator();
	    while (it.hasNext()) {
		Object list = it.next();
		synchronized (list) {
		    list.notifyAll();
		}
	    }
	}
    }

    public String toString() {
	// Shows only the id and URL, never the connection properties.
	return new StringBuffer("EASXADataSource, id: ").append(instanceID).append(", url: ").append(connectionUrl).toString();
    }

    // JDBC 4 and later
    public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException
    {
	// Always throws, since this pool logs through log4j.
	throw new java.sql.SQLFeatureNotSupportedException("no java.util.logging logger");
    }
}
