/*
 * Pools XA database connections, keyed by the JNDI name each pooled DataSource is published under,
 * and runs as a kernlet whose doStart loads the configured data sources and whose doStop closes
 * every pool. createDataSource and ensurePool look up an XADataSource, build the EASDataSource
 * callers use, and register a Pool holding the XADataSource, transaction manager and recovery
 * manager in the shared poolMap. A Pool hands out connections through one
 * PerUsernamePoolEntryManager per username; each keeps a free list and a count, and blocks callers
 * when the count reaches maxConnections. Each PoolEntry wraps one XAConnection, enlists it in the
 * caller's current transaction, and listens for close and error events to decide whether it goes
 * back to the free list or is discarded. A per-thread stack of invocation frames, driven by
 * pushInvocation and popInvocation, records connections opened during an invocation.
 */
package com.obnefen.eas.jdbcpool;

import com.obnefen.eas.api.management.servermodel.Util;
import com.obnefen.eas.api.resource.OnePhaseXAResource;
import com.obnefen.eas.api.service.J2EEManagementService;
import com.obnefen.eas.api.service.RecoveryManager;
import com.obnefen.eas.jdbcpool.management.JDBCResourceMO;
import com.obnefen.eas.util.AbstractEASKernlet;
import com.obnefen.eas.util.prefs.ObnefenPreferences;
import com.obnefen.kernlet.KernletStartException;
import com.obnefen.kernlet.KernletStopException;
import com.obnefen.util.ClientUtil;

import java.beans.beancontext.BeanContextServices;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TooManyListenersException;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.DataSource;
import javax.sql.XAConnection;
import javax.sql.XADataSource;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAResource;

import org.apache.log4j.Category;

public class JdbcPoolKernlet extends AbstractEASKernlet
{
  /**
   * Shared by the kernlet, its static helpers and every nested pool class.
   */
  static Category log = Category.getInstance(JdbcPoolKernlet.class.getName());
  
  /**
   * Starts as true, but doConfigure replaces it with the stored preference, which reads as false
   * when the key is missing.
   */
  protected boolean loadDataSourcesOnStartup = true;
  
  /**
   * Maps the published JNDI name to its Pool. Single calls are synchronized by the wrapper;
   * check-then-put sequences and iteration lock the map explicitly, because the wrapper does not
   * cover them.
   */
  static Map poolMap = Collections.synchronizedMap(new HashMap());
  
  protected ManagementHelper managementHelper; 
  protected RecoveryManager recoveryManager;  
        
  /**
   * Set by the constructor, so the most recently constructed kernlet is what getInstance returns.
   */
  static JdbcPoolKernlet instance;
  
  public JdbcPoolKernlet()
  {
    setRunLevel(6);

    this.setName("JDBC Connection Pool");
    
    instance = this;    
  }
  
  /**
   * Maps an XA data source JNDI name to the Properties handed to each EASDataSource built for it;
   * a missing key passes null. getCMPTypeMappings exposes this same mutable map.
   */
  protected Map cmpTypeMappings = new HashMap();
  
  /**
   * Writes through to the preferences when they already exist, so a later doConfigure reads back
   * the same value rather than resetting it.
   */
  public void setLoadDataSourcesOnStartup(boolean f)
  {
    loadDataSourcesOnStartup = f;
    
    // Maybe we already have a preference object?
    
    if (preferences != null)
    {
      preferences.putBoolean("loadDataSourcesOnStartup", loadDataSourcesOnStartup);
    }
  }
  
  protected void doConfigure()
  {
    if (preferences != null)
    {
      // A missing key yields false here, overriding the field's initial true.
      loadDataSourcesOnStartup = preferences.getBoolean("loadDataSourcesOnStartup", false);
    }    
  }

  protected void doStart() throws KernletStartException
  {
    super.doStart();
    
    // The management helper is only built outside a client container; if building it fails, the
    // warning is logged and managementHelper stays null.
    if (!ClientUtil.isRunningAsClientContainer())
    {
      try
      {
        // Create Management Objects
      
        J2EEManagementService mgmtService = getJ2EEManagementService();
        
        managementHelper = new ManagementHelper(
            mgmtService.getMBeanServer(),
            mgmtService.getServerNamePart());
      }
      catch (Exception e)
      {
        log.warn("JDBC module failed to initialize its management aspect", e);
      }
    }
    
    // Reestablish existing JNDI-connections:    
    
    
    if (loadDataSourcesOnStartup)
    {
      try
      {
        // Reads pool definitions from the "poolDef" child node. If managementHelper is null, the
        // resulting exception is caught below and logged as an error, so start still completes.
        managementHelper.loadDataSources(preferences.node("poolDef"));        
      }
      catch(Exception e)
      {
        log.error("Failed to init jdbcpool", e);
      }    
    }    
  }
  
  protected void doStop() throws KernletStopException
  {
    try
    {
      super.doStop();
      
      // Explicit lock, because iterating a synchronized map's views is not covered by the wrapper.
      // Pools are closed but left in the map.
      synchronized (poolMap)
      {
        for (Iterator it = poolMap.values().iterator(); it.hasNext();)
        {
          Pool p = (Pool) it.next();
          
          p.close();
        }
      }
      
      // Releases the service that getRecoveryManager obtained lazily and clears the field, so the
      // next start looks it up again.
      if (recoveryManager != null)
      {
        ((BeanContextServices) getBeanContext()).releaseService(this, this, recoveryManager);
        recoveryManager = null;
      }
    }
    finally
    {
      // Unregister ManagedObjects, not caring
      // about silly exceptions now.
      
      try
      {
        // Runs in finally, so managed objects are unregistered even when super.doStop or a pool
        // close throws; failures here are only logged.
        if (managementHelper != null)
        {
          managementHelper.unregisterManagedObjects();
        }
      }
      catch (Exception e)
      {
        log.warn("JDBC module failed to unregister ManagedObjects", e);
      }
    }
  }

  public static JdbcPoolKernlet getInstance()
  {
    if (instance == null)
      throw new IllegalStateException("No JDBC Pool");
    
    return instance;
  }

  public DataSource createDataSource(
    String jndiName,
    String xaDataSourceJndiName,
    int maxConnections,
    int testInterval,
    String testStatement)
    throws NamingException
  {
    // A bound object that is not an XADataSource fails with ClassCastException before any pool is
    // created.
    XADataSource xaDataSource = (XADataSource)getNamingService().lookup(xaDataSourceJndiName);
    
    DataSource result = createDataSource(
        jndiName,
        xaDataSourceJndiName,
        xaDataSource,
        maxConnections,
        testInterval,
        testStatement);
    
    return result;
  }
  
  /**
   * Creates the pool for an already looked-up XADataSource and
   * binds the resulting DataSource under the given JNDI name.
   */
  private DataSource createDataSource(
    String jndiName,
    String xaDataSourceJndiName,
    XADataSource xaDataSource,
    int maxConnections,
    int testInterval,
    String testStatement)
    throws NamingException
  {
    DataSource result;
    
    // The duplicate check, the bind and the put happen under one lock, so two callers cannot
    // register the same JNDI name concurrently.
    synchronized (poolMap)
    {
      if (poolMap.containsKey(jndiName))
        throw new IllegalArgumentException(
          new StringBuffer("jndiname ")
         .append(jndiName)
         .append(" in datasource ")
         .append(xaDataSourceJndiName)
         .append(" already defined as a pool")
         .toString());
      
      // The returned DataSource carries only names and settings; the physical XADataSource goes
      // into the Pool built below.
      result = new EASDataSource(
          jndiName,
          xaDataSourceJndiName,
          maxConnections,
          testInterval,
          testStatement,
          (Properties) cmpTypeMappings.get(xaDataSourceJndiName));
      
      TransactionManager tm = getTransactionManager();
      Pool pool = new Pool(
          xaDataSourceJndiName,
          xaDataSource,
          tm,
          maxConnections,
          testInterval,
          testStatement,
          getRecoveryManager());
  
      // Bind comes before put: if binding throws NamingException, no pool is registered for the
      // name.
      getNamingService().bind(jndiName, result);
      
      poolMap.put(jndiName, pool);
    }
    
    return result;
  }  
  
  private RecoveryManager getRecoveryManager()
  {
    // Looked up lazily, once per start (doStop releases it). If the lookup fails the field stays
    // null, and recovery is then skipped by PoolEntry.recover.
    if (recoveryManager == null)
    {
      BeanContextServices bcs = (BeanContextServices) getBeanContext();
      
      try
      {
        recoveryManager = (RecoveryManager)
            bcs.getService(this, this, RecoveryManager.class, null, this);
      }
      catch (TooManyListenersException ex)
      {
        log.error("getRecoveryManager", ex);
      }
    }
      
    return recoveryManager;
  }
  
  public void bindDataSource(String jndiName, Object dataSource) throws NamingException
  {
    getNamingService().bind(jndiName, dataSource);
  }
  
  /**
   * If unbind throws, the map entry is left in place.
   */
  public void unbindDataSource(String jndiName) throws NamingException
  {
    getNamingService().unbind(jndiName);
    
    poolMap.remove(jndiName);
  }

  /**
   * Closes the free connections of every user in the pool but keeps the pool registered, so later
   * requests open new physical connections.
   */
  public void flushDataSource(String jndiName) throws NamingException
  {
    if (log.isDebugEnabled())
    {
      log.debug(new StringBuffer()
          .append("flushing pool: ")
          .append(jndiName)
          .toString());
    }
    
    Pool pool = getPool(jndiName);
    
    if (pool == null)
    {
      throw new NamingException(
          new StringBuffer("Unable to flush \"")
          .append(jndiName)
          .append("\": Pool not found")
          .toString());
    }
    
    pool.close();
  }

  public Map getCMPTypeMappings()
  {
    return cmpTypeMappings;
  }
  
  /**
   * Unlike createDataSource, this looks up through a fresh InitialContext and binds nothing. When
   * the name is already pooled, it returns a new EASDataSource without touching the existing Pool,
   * whose original settings stay in effect; otherwise it registers a new Pool.
   */
  public DataSource ensurePool(
    String jndiName,
    String xaDataSourceJndiName,
    int maxConnections,
    int testInterval,
    String connectionTestStatement)
    throws NamingException
  {
    Context ctx = new InitialContext();

    XADataSource xaDataSource = null;

    try
    {
      // A failed lookup is logged and rethrown before poolMap is locked.
      xaDataSource = (XADataSource)ctx.lookup(xaDataSourceJndiName);
    }
    catch (NamingException e)
    {
      log.error(new StringBuffer()
        .append("ensurePool failed to lookup ")
        .append(xaDataSourceJndiName)
        .toString(), e);
      
      throw e;
    }
    
    synchronized(poolMap)
    {
      // is the data-source set up in a pool already?
      
      if (poolMap.containsKey(jndiName))
      {
        if (log.isDebugEnabled())
          log.debug(new StringBuffer()
            .append("ensurePool(): already pooled; ")
            .append(jndiName)
            .toString());
        
        try
        {
          EASDataSource ds = new EASDataSource(
              jndiName,
              xaDataSourceJndiName,
              maxConnections,
              testInterval,
              connectionTestStatement,
              (Properties) cmpTypeMappings.get(xaDataSourceJndiName));

          return ds;
        }
        catch (RuntimeException e)
        {
          log.error("ensurePool failed (already in pool case)", e);
          
          throw e;
        }
      }
      
      if (log.isDebugEnabled())
        log.debug(new StringBuffer()
          .append("ensurePool(): not pooled; ")
          .append(xaDataSourceJndiName)
          .toString());
  
      try
      {
        DataSource result = new EASDataSource(
            jndiName,
            xaDataSourceJndiName,
            maxConnections,
            testInterval,
            connectionTestStatement,
            (Properties) cmpTypeMappings.get(xaDataSourceJndiName));
        
        TransactionManager tm = getTransactionManager();
        Pool pool = new Pool(
            xaDataSourceJndiName,
            xaDataSource,
            tm,
            maxConnections,
            testInterval,
            connectionTestStatement,
            getRecoveryManager());
        
        poolMap.put(jndiName, pool);
        
        return result;
      }
      catch (RuntimeException e)
      {
        log.error("ensurePool() failed (not in pool case)", e);
        
        throw e;
      }
    }
  }
  
  /**
   * One node of a per-thread linked stack; prev is the enclosing invocation, and openConn is
   * created only when the first connection is recorded.
   */
  static class Frame
  {
    Frame prev;
    Collection openConn;
  }
  
  /**
   * Holds the innermost Frame of the current thread, or null outside any invocation.
   */
  static ThreadLocal frameState = new ThreadLocal();
  
  /**
   * Each call must be matched by one popInvocation on the same thread, which restores the
   * enclosing frame.
   */
  public static void pushInvocation()
  {
    Frame f = new Frame();
  
    f.prev = (Frame) frameState.get();
    
    frameState.set(f);
  }
  
  /**
   * Returns the connections recorded in the popped frame and still not removed, or an immutable
   * empty list when none were recorded. A pop without a matching push throws
   * IllegalStateException.
   */
  public static Collection popInvocation()
  {
    Frame f = (Frame) frameState.get();
    
    if (f == null)
      throw new IllegalStateException("mismatched JDBC pool invocations");
    
    frameState.set(f.prev);
    
    if (f.openConn == null)
      return Collections.EMPTY_LIST;
    
    return f.openConn;
  }
  
  /**
   * Outside any pushed invocation, nothing is recorded.
   */
  private static void __openCurrent(Connection conn)
  {
    if (log.isDebugEnabled())
      log.debug(new StringBuffer()
          .append("openCurrent ")
          .append(conn)
          .toString());
    
    Frame f = (Frame) frameState.get();
    
    if (f != null)
    {
      if (f.openConn == null)
      {
        f.openConn = new ArrayList();
      }
      
      f.openConn.add(conn);
      
      if (log.isDebugEnabled())
        log.debug("openCurrent SUCCESS");
    }
  }
  
  /**
   * Removes only from the innermost frame; a connection recorded in an outer frame is left there.
   */
  private static void __closeCurrent(Connection conn)
  {
    if (log.isDebugEnabled())
      log.debug(new StringBuffer()
          .append("closeCurrent ")
          .append(conn)
          .toString());
    
    Frame f = (Frame) frameState.get();
    
    if (f != null)
    {
      if (f.openConn == null)
        return;
      
      boolean removed = f.openConn.remove(conn);
      
      if (log.isDebugEnabled())
        log.debug(new StringBuffer()
          .append("closeCurrent ")
          .append(removed ? "SUCCESS" : "FAILURE")
          .toString());
    }
  }
  
  static Pool getPool(String jndiName)
  {
    return (Pool) poolMap.get(jndiName);
  }
  
  /**
   * Returns 0 for an unknown name, the same value a pool configured with no limit reports.
   */
  public static int getMaxConnections(String jndiName)
  {
    Pool pool = getPool(jndiName);
    
    if (pool != null)
      return pool.getMaxConnections();
    
    return 0;
  }
  
  public static int getUsedPooledConnections(String jndiName)
  {
    Pool pool = getPool(jndiName);
    
    if (pool != null)
      return pool.getUsedPooledConnections();
    
    return 0;
  }
  
  public static int getFreePooledConnections(String jndiName)
  {
    Pool pool = getPool(jndiName);
    
    if (pool != null)
      return pool.getFreePooledConnections();
    
    return 0;
  }
  
  /**
   * One per registered JNDI name. Connections are partitioned by username in peMap, and
   * maxConnections is enforced separately for each username rather than for the pool as a whole.
   */
  static class Pool
  {
    RecoveryManager rm;
    TransactionManager tm;
    
    String xaDataSourceJndiName;
    XADataSource xaDataSource;
    int maxConnections;
    /**
     * Set after the first connection is handed out, so recovery runs once per Pool; the flag is
     * read and written without a lock.
     */
    boolean recoveryRun;
    Map peMap;
    private final String connectionTestStatement;
    private final int testInterval;
    
    /**
     * Static counters shared by every pool, updated without synchronization and only read for the
     * debug log below.
     */
    static int stat_reuse = 0;
    static int stat_create = 0;
    static int stat_wait = 0;
    
    /**
     * The connections field counts every live entry of this user, whether in use, in the free
     * list, or reserved while being created; entryClosed is the only place it drops.
     */
    class PerUsernamePoolEntryManager {
    	String username;
        
        ArrayList freePoolEntries = new ArrayList();

        int connections;
        
        PerUsernamePoolEntryManager(final String username) {
        	this.username = username;
        }
        
        int getUsedPooledConnections() {
        	return connections;
        }
        int getFreePooledConnections() {
        	return freePoolEntries.size();
        }
        
        /**
         * The outer loop repeats only when a reused entry fails. A failure on a freshly created
         * entry is thrown to the caller.
         */
        Connection getConnection(String password)
        	throws SQLException
        {
          while (true)
          {
            PoolEntry pe = null;
            boolean did_reuse_connection = false;

            // Logs the statistics once every 1000 reuses, and only while reuse is nonzero.
            if (log.isDebugEnabled() &&
                stat_reuse != 0 &&
                stat_reuse % 1000 == 0)
              log.debug(new StringBuffer()
                .append("getConnection stats, reuse existing: ")
                .append(stat_reuse)
                .append(", create new: ")
                .append(stat_create)
                .append(", wait: ")
                .append(stat_wait)
                .toString());

            // Bounded mode. With maxConnections 2 and both entries out, a third caller waits until
            // addToFreeList or entryClosed notifies this monitor.
            if (maxConnections > 0)
            {
              synchronized(this)
              {
                while (true)
                {
                  int size = freePoolEntries.size();

                  if (size > 0)
                  {
                    // Takes from the end of the list, so the most recently returned entry is
                    // reused first.
                    pe = (PoolEntry) freePoolEntries.remove(size - 1);
                    did_reuse_connection = true;
                    stat_reuse++;
                    break;
                  }
                  
                  if (connections >= maxConnections)
                  {
                    try
                    {
                      stat_wait++;
                      // wait releases the monitor. An interrupt is swallowed and the loop simply
                      // checks again.
                      wait();
                      continue;
                    }
                    catch (InterruptedException e)
                    {
                      continue;
                    }                  
                  }
                  else
                  {
                    // We have to create a new connection anyway,
                    // so for now we reserve it here and instantiate
                    // it below, outside the lock.
                    
                    connections++;
                    stat_create++;
                    break;
                  }
                }
              }
            }
            else
            {
              // No max count, no waiting.
              
              synchronized(this)
              {
                int size = freePoolEntries.size();
                
                if (size != 0)
                {
                  pe = (PoolEntry) freePoolEntries.remove(size - 1);
                  did_reuse_connection = true;
                }
                else
                {
                  // With no limit, a slot is still counted so that entryClosed can balance it, but
                  // no caller ever waits.
                  connections++;

                  // Notice, 'pe' is null at this stage, so we must
                  // create a new one below.
                }
              }
            }
            
            // OK, we pick up an available connection,
            // but we must make sure that it has a
            // connection. If not, we empty it from
            // the list and retry, otherwise we are off,
            // but we decrease our connection counter.
            
            if (!did_reuse_connection)
            {
              try
              {
                // Runs outside the lock. On failure, entryClosed(null) gives back the reserved
                // slot and wakes one waiter.
                pe = new PoolEntry(this, username, password);
              }
              catch (SQLException ex)
              {
                entryClosed(null);
                throw ex;
              }
            }
            
            // Marks the entry busy; only setInUse(false) puts it back on the free list.
            pe.setInUse(true);
            
            try
            {
              Connection result = pe.getConnection();
              
              if (!recoveryRun)
              {
                // Recovery is tried once per pool, after the first connection succeeds; with no
                // recovery manager it does nothing.
                pe.recover();
                
                recoveryRun = true;
              }
              
              return result;
            }
            catch (SQLException ex)
            {
              // An entry the failed connection test closed through its connection event is
              // already counted off; any other failed entry is closed here.
              if (!pe.closedOnError)
              {
                pe.close();
              }
              
              // A reused entry may have gone stale, so the loop tries another. A new one that
              // fails is reported to the caller.
              if (did_reuse_connection)
              {
                continue;
              }
              
              throw ex;
            }
          }      
        }
        
		/**
		 * notify wakes a single waiter, matching the single entry added.
		 */
		synchronized void addToFreeList(PoolEntry entry) {
			freePoolEntries.add(entry);
			notify();
		}
        
        /**
         * Gives back one counted slot and wakes one waiter; the entry argument is not consulted,
         * so null is accepted.
         */
        synchronized void entryClosed(PoolEntry entry) {
        	connections--;
        	notify();
        }
        
        /**
         * Only free entries are closed here; entries in use stay counted until their own close
         * path runs.
         */
        void closeAllConnections() {
        	if (log.isDebugEnabled()) {
        		log.debug(new StringBuffer()
        			.append("closing connections (")
        			.append(username)
        			.append(") ...")
        			.toString());
        	}
        	
        	synchronized(this) {
        		Iterator i = freePoolEntries.iterator();
        		
        		try {
        			while (i.hasNext()) {
        				PoolEntry pe = (PoolEntry) i.next();
        				
        				pe.close();
        			}
        		}
        		finally {
        			// ensure it is not re-used
        			freePoolEntries.clear();
        		}
        	}
        }
                
    }
    
    Pool(
        String xaDataSourceJndiName,
        XADataSource xaDataSource,
        TransactionManager tm,
        int maxConnections,
        int testInterval,
        String stmt,
        RecoveryManager rm)
    {
      this.xaDataSourceJndiName = xaDataSourceJndiName;
      this.xaDataSource = xaDataSource;
      this.tm = tm;
      this.maxConnections = maxConnections;
      // A test statement of the form "TABLE name" is rewritten; for example, "TABLE users" becomes
      // "SELECT COUNT (*) FROM users". A null or empty statement disables the connection test.
      this.testInterval = testInterval;
      
      // Hack to make usability better

      if (stmt != null &&
          !"".equals(stmt) &&
          stmt.startsWith("TABLE "))
      {
        // We can assume that "*" is in fact a
        // not too harmful statement to use!

        connectionTestStatement = new StringBuffer()
            .append("SELECT COUNT (*) FROM ")
            .append(stmt.substring(6)) // 6 == "TABLE ".length()
            .toString();
      }
      else
      {
        connectionTestStatement = stmt;
      }

      this.rm = rm;
      
      // Maps username to its PerUsernamePoolEntryManager; guarded by locking peMap itself.
      peMap = new HashMap();
    }

    int getMaxConnections() {
      return maxConnections;
    }
    
    void close()
    {
      // Managers are closed but stay in peMap, so later requests reuse them and open fresh
      // entries.
      synchronized(peMap) {
    	  Iterator it = peMap.values().iterator();
    	  while (it.hasNext()) {
    		  PerUsernamePoolEntryManager entryManager = (PerUsernamePoolEntryManager) it.next();
    		  entryManager.closeAllConnections();
    	  }
      }
    }

    Connection getConnection() throws SQLException
    {
    	// Empty credentials make PoolEntry call the no-argument getXAConnection, so the data
    	// source's own defaults apply.
    	return getConnection("", "");
    }
    
    /**
     * Sums each manager's count, which includes free entries as well as those handed out.
     */
    int getUsedPooledConnections()
    {
      synchronized(peMap) {
    	if (peMap.size() == 0) {
            return 0;
    	}
    	
        Iterator iter = peMap.keySet().iterator();
        int usedPooledConnection = 0;
        
        while (iter.hasNext()) {
        	String key = (String) iter.next();
        	
        	PerUsernamePoolEntryManager entryManager = (PerUsernamePoolEntryManager) peMap.get(key);
        	
        	usedPooledConnection += entryManager.getUsedPooledConnections();
        }
        
        return usedPooledConnection;
      }
    }
    
    int getFreePooledConnections()
    {
		if (peMap.size() == 0) {
			return 0;
		}

		int freePooledConnection = 0;
		synchronized(peMap) {
			Iterator iter = peMap.keySet().iterator();
			while (iter.hasNext()) {
				String key = (String) iter.next();
				PerUsernamePoolEntryManager entryManager = (PerUsernamePoolEntryManager) peMap
						.get(key);
				freePooledConnection += entryManager.getFreePooledConnections();
			}
		}
		return freePooledConnection;
	}
    
    Connection getConnection(String username, String password)
    	throws SQLException
    {
    	// A null username or password becomes "", so default-credential callers share the manager
    	// stored under "". The password is not part of the key: the same username with a different
    	// password draws from the same entries.
    	if (username == null) {
    		username = "";
    	}
    	
    	if (password == null) {
    		password = "";
    	}
    	
    	if (log.isDebugEnabled()) {
    		log.debug(new StringBuffer().append("Pool.getConnection: username=").append(username).toString());
    	}
    	
    	PerUsernamePoolEntryManager entryManager = null;
    	
    	// Only the lookup and creation are locked. The possibly blocking getConnection call runs
    	// outside peMap, so one user waiting does not stall the others.
    	synchronized(peMap) {
    		entryManager = (PerUsernamePoolEntryManager) peMap.get(username);
    		
    		if (entryManager == null) {
    			if (log.isDebugEnabled()) {
    				log.debug(new StringBuffer().append("creating new PerUsernamePoolEntryManager: ")
    					.append(username).toString());
    			}
    			
    			entryManager = new PerUsernamePoolEntryManager(username);
    			peMap.put(username, entryManager);
    		}
    	}
    	
    	return entryManager.getConnection(password);
    }

    /**
     * Wraps one physical XAConnection for its whole life. Close events return it to its manager's
     * free list, while error events mark it so that the next close discards it instead.
     */
    class PoolEntry implements ConnectionEventListener
    {
      boolean inUse;
      XAConnection xaConnection;
  	  String username;

      XAResource resource;
      
      /**
       * Set by connectionErrorOccurred and checked in connectionClosed0 to choose between
       * discarding and reusing.
       */
      boolean errorOccurred;
      
      /**
       * Tells the manager's retry path that the error close already released the slot, so it does
       * not close the entry a second time.
       */
      boolean closedOnError;
      
      Connection userConnection;
      
      /**
       * True only after the entry was enlisted in a transaction; it gates every delist.
       */
      boolean delistWhenDone;
      PerUsernamePoolEntryManager manager;
      
      PoolEntry(PerUsernamePoolEntryManager manager, String username, String password)
    	throws SQLException
      {
    	this.manager = manager;
    	  
    	if (log.isDebugEnabled()) {
			log.debug(new StringBuffer()
				.append("PoolEntry: new username=")
				.append(username)
				.toString());
		}
    	
        try {
			// When both credentials are empty, the no-argument variant is used, so the data
			// source's configured defaults apply.
			if ("".equals(username) && "".equals(password)) {
				xaConnection = xaDataSource.getXAConnection();
			} else {
				xaConnection = xaDataSource.getXAConnection(username, password);
			}
	
	        // Registered first, so close and error events from every logical connection reach this
	        // entry.
	        xaConnection.addConnectionEventListener(this);
	        
	        XAResource theXAResource = xaConnection.getXAResource();
	        
	        // Wrapped according to whether the driver's resource supports one-phase commit; the
	        // wrapper is what gets enlisted and delisted.
	        if (theXAResource instanceof OnePhaseXAResource)
	        {
	          this.resource = new OnePhaseXAResourceWrapper(theXAResource, xaDataSource);
	        }
	        else
	        {
	          this.resource = new XAResourceWrapper(theXAResource, xaDataSource);
	        }

        	if (log.isDebugEnabled()) {
        		log.debug(new StringBuffer()
					.append("XAResource is ")
					.append(theXAResource)
					.toString());
        	}
        	
	        this.username = username;
	        this.inUse = true;
	        this.errorOccurred = false;
        }
        catch(SQLException e) {
        	/*
        	 * Thrown when the XAConnection cannot be obtained, e.g.
        	 * when the driver is not present. Log the exception and
        	 * each of its chained exceptions, then rethrow.
        	 */
        	
        	log.error("Failed to initialize driver", e);	
        	
        	// Drivers chain further causes through getNextException; each is logged before the
        	// original is rethrown.
        	SQLException sqlException = e.getNextException();

        	while (sqlException != null) {
        		log.error("", sqlException);
        		sqlException = sqlException.getNextException();
        	}

        	throw e;
        }
      }
      
      public void recover()
      {      
        try
        {
          // Uses the raw driver resource, not the wrapper in the resource field.
          XAResource res = xaConnection.getXAResource();
            
          if (rm != null) {
              rm.recover(res);
          }
        }
        catch(Exception ex)
        {
          log.warn("recovery failed", ex);
        }
      }
      
      /**
       * Setting it false returns the entry to its manager's free list. This locks the entry, then
       * the manager.
       */
      synchronized void setInUse(boolean b)
      {
        inUse = b;
        
        if (!inUse) {
            manager.addToFreeList(this);
        }
      }

      synchronized boolean isInUse()
      {
        return inUse;
      }

      public void connectionClosed(ConnectionEvent event)
      {
        connectionClosed0(event);
      }

      /**
       * Called when the user closes the logical connection. It decides between discarding the
       * physical connection after an error and returning the entry for reuse.
       */
      public void connectionClosed0(ConnectionEvent event)
      {
        // If we found that the connection
        // previously caused an exception, we
        // should not place it in the pool but
        // rather assume that the TM will have
        // messed with the resources and instead
        // just issue a close on the XAConnection.
        
        if (log.isDebugEnabled())
          log.debug(new StringBuffer()
            .append("PoolEntry.connectionClosed ")
            .append(event)
            .append("; errorOccurred=")
            .append(errorOccurred)
            .toString());
        
        if (errorOccurred)
        {
          try
          {
            // The listener is removed first, so closing the physical connection below fires no
            // further event into this entry.
            xaConnection.removeConnectionEventListener(this);

            delistResource(XAResource.TMFAIL);
          }
          catch (Throwable ex)
          {
            log.error("cannot delist XAConnection", ex);
          }

          try
          {
            xaConnection.close();
          }
          catch (SQLException ex)
          {
            log.error("cannot close XAConnection", ex);
          }
          
          closedOnError = true;
          // The entry is not added to the free list; releasing its slot lets a waiter create a
          // replacement.
          manager.entryClosed(this);
        }
        else
        {
          // Only enlisted entries are delisted, with success, before the entry becomes reusable.
          if (delistWhenDone)
          {
            delistResource(XAResource.TMSUCCESS);
          }
          
          setInUse(false);
        }
        
        // Dropped in both branches, so a discarded or freed entry keeps no reference to the user's
        // handle.
        userConnection = null;
      }
      
      /**
       * This method is meant to be called when a pool is
       * being closed, and the objective is to release this
       * entry. If this entry is in-use, then it is caught
       * later when the the cascade : 'in use -> work -> connectionClosed -> not in use' 
       * is activated.
       */
      void close()
      {
        // The physical connection is closed and its slot released whether or not the entry is in
        // use.
        if (xaConnection != null)
        {
          // Ok, so close it hard
          
          try
          {
            xaConnection.close();
          }
          catch (SQLException ex)
          {
            log.warn("closing XAConnection", ex);
          }
        }

        manager.entryClosed(this);
      }
      
      /**
       * Only records the error; discarding happens when the logical connection is closed.
       */
      public void connectionErrorOccurred(ConnectionEvent event)
      {
        if (log.isDebugEnabled())
        {
          log.debug(new StringBuffer()
            .append("PoolEntry.connectionErrorOccurred ")
            .append(event)
            .toString());
          
          log.debug("SQLException", event.getSQLException());
        }

        errorOccurred = true;
      }
      
      private void delistResource(int flag)
      {
        if (log.isDebugEnabled())
          log.debug(new StringBuffer()
            .append("delistResource flag=")
            .append(flag)
            .append("; delistWhenDone=")
            .append(delistWhenDone)
            .toString());
        
        // Entries never enlisted are left alone.
        if (!delistWhenDone)
        {
          return;
        }
        
        Transaction t = null;
        
        try
        {
          t = tm.getTransaction();

          // Without a current transaction there is nothing to delist; a debug trace shows the
          // calling path.
          if (t == null)
          {
            log.debug(new StringBuffer()
              .append("no transaction available in delist context flag=")
              .append(XAResourceWrapper.flags(flag))
              .toString(), new Exception("TRACE"));
            
            return;
          }
        }
        catch (SystemException ex)
        {
          log.error("cannot get transaction", ex);
          
          return;
        }
      
        // Delist failures are logged, not thrown, so the close path carries on.
        try
        {
          t.delistResource(resource, flag);
        }
        catch (IllegalStateException ex)
        {
          log.error("cannot delist resource", ex);
        }
        catch (SystemException ex)
        {
          log.error("cannot delist resource", ex);
        }
      }
      
      /**
       * Order matters: get the logical connection, unlock it, find the current transaction,
       * enlist, set autocommit, register auto-close, then run the test statement.
       */
      Connection getConnection() throws SQLException
      {        
        Connection conn = null;
        
        conn = xaConnection.getConnection();
        
        // unlock the connection if the driver has it locked

        ensureUnlock(conn);
        
        if (log.isDebugEnabled())
          log.debug(new StringBuffer()
        	.append("getConnection --> ")
        	.append(conn)
        	.toString());
        
        Transaction transaction = null;
        
        try
        {
        	// A failure to read the transaction is logged and treated as having no transaction.
        	transaction = tm.getTransaction();
        }
        catch(Exception e) {
        	log.error("PoolEntry.getConnection() failed to get current tx", e);
        }

        // Reset on each use because entries are reused across transactions.
        delistWhenDone = false;
        
        if (transaction != null)
        {
          boolean did_set_autocommit = false;
          
          // If enlistment throws, delistWhenDone stays false, so a later close does not try to
          // delist.
          enlistResource(transaction);

          delistWhenDone = true;
          
          // Inside a transaction, autocommit is turned off so the transaction manager decides the
          // outcome; outside one, it is forced on, because a reused connection may have been left
          // with it off.
          if (!did_set_autocommit && conn.getAutoCommit())
          {
            if (log.isDebugEnabled())
              log.debug("setting autocommit mode = false");

            conn.setAutoCommit(false);
          }
        }
        else
        {
          conn.setAutoCommit(true);
        }
        
        if (log.isDebugEnabled())
          log.debug(new StringBuffer()
              .append("getConnection ")
              .append(xaConnection)
              .append(" => ")
              .append(conn)
              .toString());
        
        userConnection = conn;
        
        // now, if it is the case that there is a transaction running right now,
        // and if it is the case that no-one else are already closing this
        // connection automatically, let us do it...
        
        if (transaction != null)
        {
          // Only done inside a transaction: the user connection is handed to AutoCloseConnection
          // for that transaction.
          AutoCloseConnection.ensureAutoClose(transaction, userConnection);          
        }
        
        if (connectionTestStatement != null &&
            !"".equals(connectionTestStatement))
        {
          Statement st = conn.createStatement();
          
          try
          {
            st.execute(connectionTestStatement);
          }
          catch (SQLException ex)
          {
            // The error is fed to this entry's own handler first. Closing the logical connection
            // then takes the discard path in connectionClosed0 if the driver reports the close,
            // which sets closedOnError.
            ConnectionEvent evt = new ConnectionEvent(xaConnection, ex);
            
            connectionErrorOccurred(evt);
            
            conn.close();
            
            SQLException sex = new SQLException(
                new StringBuffer("test statement failed: ")
                .append(connectionTestStatement)
                .toString());
            
            sex.initCause(ex);
            
            // The driver's exception is attached both as cause and as next exception, so callers
            // that walk either chain find it.
            sex.setNextException(ex);
            
            throw sex;
          }
          finally
          {
            if (st != null)
            {
              try
              {
                st.close();
              }
              catch (Exception ex) {} 
            }
          }
        }
        
        return conn;
      }

      /**
       * A false return from enlistResource and every transaction exception all come back as
       * SQLException.
       */
      private void enlistResource(Transaction t) throws SQLException
      {
        try
        {
          if (!t.enlistResource(resource))
          {
            throw new SQLException("cannot enlist resource");
          }
        }
        catch (RollbackException ex)
        {
          throw new SQLException(new StringBuffer("XAResource says: ").append(ex).toString());
        }
        catch (IllegalStateException ex)
        {
          log.error("cannot enlist resource", ex);
          
          throw new SQLException(new StringBuffer("XAResource says: ").append(ex).toString());
        }
        catch (SystemException ex)
        {
          log.error("cannot enlist resource", ex);
          
          throw new SQLException(new StringBuffer("XAResource says: ").append(ex).toString());
        }
      }
    }
  }
  
  /**
   * Inner class bound to the enclosing kernlet, which it passes to the JDBC resource managed
   * object.
   */
  class ManagementHelper
  {
	  MBeanServer mbeanServer;
	  String serverName;
	  JDBCResourceMO jdbcResourceMo;
	  
	  ManagementHelper(MBeanServer mbeanServer, String serverName)
	  {
		  this.mbeanServer = mbeanServer;
		  this.serverName = serverName;
	  }
	   
	  protected void loadDataSources(ObnefenPreferences poolDefPrefs) throws Exception
	  {
		  // The resource is registered under a name built from "JDBC" and the server name, then
		  // configured from the pool definition preferences.
		  jdbcResourceMo = new JDBCResourceMO(
				  mbeanServer,
				  new ObjectName(Util.createJDBCResourceName("JDBC", serverName, null)), 
				  JdbcPoolKernlet.this);
		  
		  jdbcResourceMo.configure(poolDefPrefs);
	  }
	  
	  /**
	   * If loadDataSources never ran, jdbcResourceMo is null and this throws; doStop catches and
	   * logs that.
	   */
	  protected void unregisterManagedObjects() throws Exception
	  {
		  jdbcResourceMo.unregister();
	  }
	  
  } 
  
  /**
   * Invokes a reflective unlock(String) on connections from a matching driver package. It is best
   * effort and never throws to the caller.
   */
  static void ensureUnlock(Connection conn) {
	  if (log.isDebugEnabled() && conn != null) {
		  log.debug(new StringBuffer()
		  	.append("ensureUnlock, checking connection of type ")
		  	.append(conn.getClass().getName())
		  	.toString());
	  }
	  
	  if (conn == null) {
		  return;
	  }
	  
	  Class cls = conn.getClass();
	  
	  // The class name prefix is checked first, so connections from other drivers return before
	  // any reflection.
	  if (!cls.getName().startsWith("com.obnefen.jdbc")) {
        // We are sure that it has nothing to do with our
        // driver; just return silently
        
        return;
	  }
	  
	  try {
		  // Resolved through the connection's own class loader, so it finds the driver's copy; if
		  // the class is missing, the exception is swallowed below.
		  Class extEmbeddedConnectionClass = Class.forName("com.ddtek.jdbc.extensions.ExtEmbeddedConnection", true, cls.getClassLoader());
		  
		  if (extEmbeddedConnectionClass.isAssignableFrom(cls)) {
			  if (log.isDebugEnabled()) {
				  log.debug(new StringBuffer()
				  	.append("Unlocking connection of type ")
				  	.append(cls.getName())
				  	.toString());
			  }

			  // This is a driver connection we are able to unlock;
			  // the unlock method is looked up once per class and cached.
			  
			  Method unlockMethod = (Method) unlockMethods.get(cls);
			  
			  if (unlockMethod == null) {
				  // Looked up once per concrete connection class and cached in unlockMethods.
				  unlockMethod = cls.getMethod("unlock", new Class[] { String.class });
				  
				  unlockMethods.put(cls, unlockMethod);
			  }
			  
			  unlockMethod.invoke(conn, new Object[]
					{ "<UNLOCK_CODE>" });
		  }
	  }
	  catch (Exception ex) {
		  // Unlocking is best effort; failures are ignored.
	  }
  }
  
  /**
   * Caches the unlock Method per connection class; only ensureUnlock reads and fills it.
   */
  static HashMap unlockMethods = new HashMap();

}
