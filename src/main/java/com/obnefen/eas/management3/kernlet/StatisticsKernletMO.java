package com.obnefen.eas.management3.kernlet;

import com.obnefen.eas.api.management.servermodel.J2EEResourceImpl;
import com.obnefen.eas.util.prefs.BackendStoreException;
import com.obnefen.eas.util.prefs.ObnefenPreferences;
import com.obnefen.kernlet.KernletConfigurationException;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.management.InstanceAlreadyExistsException;
import javax.management.JMException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import org.apache.log4j.Category;

/** 
 * Manages a StatisticsKernlet.
 */
public class StatisticsKernletMO extends J2EEResourceImpl implements	StatisticsKernletMOMBean 
{
  private static final Category log = Category.getInstance(StatisticsKernletMO.class);
  protected transient StatisticsKernlet statisticsKernlet;
  protected ObnefenPreferences preferences;


  /**
   * Returns the samples for the named thread pool, or null when no ring buffer is registered under
   * that name.
   */
  public List getThreadpoolStatistics(String tpName) {
      RingBuffer tpBuffer;
      synchronized (statisticsKernlet.threadpools) {
        tpBuffer = (RingBuffer)statisticsKernlet.threadpools.get(tpName);
      }
      if (tpBuffer != null) {
          return tpBuffer.getData();
      }
      return null;
  }

  public List getJVMStatistics() {
      RingBuffer jvmBuffer = statisticsKernlet.jvmStatsRing;
      if (jvmBuffer != null) {
          return jvmBuffer.getData();
      }
      return null;
  }

  /**
   * An unknown JDBC pool name yields an empty list here, whereas the thread pool and JVM lookups
   * return null.
   */
  public List getJDBCPoolStatistics(String jdbcPoolName) {
      RingBuffer tpBuffer;
      synchronized (statisticsKernlet.jdbcpools) {
        tpBuffer = (RingBuffer)statisticsKernlet.jdbcpools.get(jdbcPoolName);
      }
      if (tpBuffer != null) {
          return tpBuffer.getData();
      }
      return new ArrayList();
  }

  /**
   * Constructor.
   * @param mbeanServer
   * @param objectName
   * @param statisticsKernlet
   * @throws javax.management.NotCompliantMBeanException
   * @throws java.rmi.RemoteException
   */
  public StatisticsKernletMO(MBeanServer mbeanServer,
  							 ObjectName objectName,
  							 StatisticsKernlet statisticsKernlet)
      throws NotCompliantMBeanException, InstanceAlreadyExistsException,
             MBeanRegistrationException, java.rmi.RemoteException {
    super(mbeanServer, objectName);
    this.statisticsKernlet = statisticsKernlet;
  }

  /**
   *
   * @param preferences ObnefenPreferences
   * @throws JMException
   * @throws RemoteException
   * @throws BackendStoreException
   */

  public void configure(ObnefenPreferences preferences)
      throws JMException, RemoteException, BackendStoreException {
    this.preferences = preferences;
    if (log.isDebugEnabled()) {
      log.debug("configure, preferences="+preferences.name());
    }
  }

  /**
   * Removes every key except "kernlet.classname", so the kernlet class setting survives while the
   * enable calls start from an empty configuration. If the keys cannot be read, nothing is
   * removed.
   */
  protected void clearPrefs(){
    try {
      String[] keys = preferences.keys();
      for (int i=0; i<keys.length;i++){
        if (!"kernlet.classname".equals(keys[i])){
            preferences.remove(keys[i]);
        }
      }
    } catch (BackendStoreException e){
    }
  }

  /**
   * The order is clear, write, flush, then reconfigure, so the kernlet picks up the values just
   * stored. A failing flush or reconfigure is logged and thrown as a RuntimeException.
   */
  public void enableAll(int interval, int history){
    clearPrefs();

    preferences.put("enable.all","true");
    preferences.put("interval.all",""+interval);
    preferences.put("history.all",""+history);

    flushAndReconfigure("enableAll");
  }
  

  public void enable(String[] category, int[] interval, int[] history){ 
    clearPrefs();

    // The three arrays are read by the same index, so interval and history must be at least as
    // long as category.
    for (int i=0;i<category.length; i++){
      preferences.put("enable."+category[i],"true");
      preferences.put("interval."+category[i],""+interval[i]);
      preferences.put("history."+category[i],""+history[i]);
    }
    
    flushAndReconfigure("enable");
  }

  /**
   * Flushes the preferences, then reconfigures the kernlet. A failure of either is logged as
   * "<operation>, flush failed" or "<operation>, reconfigure failed" and thrown as a
   * RuntimeException.
   */
  private void flushAndReconfigure(String operation){
    try{
      preferences.flush();
    } catch (BackendStoreException e){
      log.error(operation + ", flush failed", e);
      throw new RuntimeException(e);
    }
    
    try{
      statisticsKernlet.doReConfigure();
    } catch (KernletConfigurationException e){
      log.error(operation + ", reconfigure failed", e);
      throw new RuntimeException(e);
    } 
  }

  /**
   * Builds one description for each "enable.<name>" key whose value is true. The name is the text
   * after the first dot, so "enable.all" gives "all". A missing interval or history defaults to 10.
   * If the store fails, the list built so far is returned.
   */
  public List getConfigurations(){
  	List configs = new ArrayList();
  	try{
  		List enableList = new ArrayList();
  		String[] keys = preferences.keys();
  		for (int i=0; i<keys.length;i++){
  			if (keys[i].startsWith("enable.")){
  				enableList.add(keys[i]);
  			}	
  		}
  		Iterator iter = enableList.iterator();
  		while (iter.hasNext()){
  			String key = (String)iter.next();
  			boolean enable = preferences.getBoolean(key, false);
  			if (enable){
	  			int dotIdx = key.indexOf(".");
  				String name = key.substring(dotIdx + 1);
	  			int interval = preferences.getInt("interval."+name, 10); 
  				int history = 	preferences.getInt("history."+name, 10); 
  				StatsConfigDescription cd = new StatsConfigDescription();
  				cd.setName(name);
  				cd.setEnabled(true);
  				cd.setInterval(interval);
  				cd.setHistory(history);
  				configs.add(cd);
  			}
  		}
  		return configs;
  	} catch (BackendStoreException e){
  		e.printStackTrace();
  	}
  	return configs;
  }
}
