/*
 * Reports facts about the running JVM as a managed object: Java vendor and version from system
 * properties, the local host name, statistics, a thread dump and a listing of system properties.
 * Each lowercase-named getter delegates to its capitalised twin, so both spellings return the same
 * value. getStats refreshes one shared JVMStatsImpl before returning it. getSystemProperties
 * builds display entries in which long keys and values are shortened and the full text is kept as
 * a tooltip.
 */
package com.obnefen.eas.management.kernlet;

import com.obnefen.eas.api.management.servermodel.AbstractJ2EEManagedObject;
import com.obnefen.eas.api.management.servermodel.JVMStatsImpl;
import com.obnefen.eas.api.management.servermodel.SystemPropEntryImpl;
import com.obnefen.eas.util.Util;

import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.management.j2ee.statistics.Stats;

/**
 * DefaultJVMMO implementation.
 */

public class DefaultJVMMO extends AbstractJ2EEManagedObject implements DefaultJVMMOMBean {
	/**
	 * A single instance for the life of this object; each getStats call updates it in place and
	 * returns that same object.
	 */
	protected JVMStatsImpl jvmStats = new JVMStatsImpl();

	public DefaultJVMMO(MBeanServer mbeanServer, ObjectName objectName) throws RemoteException, MBeanRegistrationException, InstanceAlreadyExistsException, NotCompliantMBeanException {
		super(mbeanServer, objectName);
	}

	public String getJavaVendor() throws RemoteException {
		return System.getProperty("java.vendor");
	}

	/**
	 * @see #getJavaVendor
	 */
	public String getjavaVendor() throws RemoteException {
		return getJavaVendor();
	}

	public String getJavaVersion() throws RemoteException {
		return System.getProperty("java.version");
	}

	/**
	 * @see #getJavaVersion
	 */
	public String getjavaVersion() throws RemoteException {
		return getJavaVersion();
	}

	public String getNode() throws RemoteException {
		return Util.getLocalHost();
	}

	/**
	 * @see #getNode
	 */
	public String getnode() throws RemoteException {
		return getNode();
	}

	public Stats getStats() throws RemoteException {
		jvmStats.update();
		return jvmStats;
	}

	/**
	 * @see #getStats
	 */
	public Stats getstats() throws RemoteException {
		return getStats();
	}

	public boolean isStatisticsProvider() throws RemoteException {
		return true;
	}
	
	/**
	 * Returns a thread dump of the VM, obtained reflectively if the dump utility is available.
	 */
	public List getVMThreadDump() throws RemoteException {
		List lines = new ArrayList();
		try {
			// The dump class is loaded by name at call time, and any Throwable, including a
			// missing class or method, yields a one-line list instead.
			Class threaddumper = Class.forName("com.obnefen.util.ThreadDump");
			Method m = threaddumper.getMethod("dumpThreads");
			// dumpThreads is invoked as a static method with no arguments, and its result must be
			// a List.
			lines = (List) m.invoke(null);
		}catch(Throwable e){
			lines.add("Unable to retrieve threaddump.");
		}
		return lines;
	}
		
	
	/**
	 * Returns the system properties
	 */
	public List getSystemProperties() throws RemoteException {
		Properties props = System.getProperties();
		
		List returnList = new ArrayList();		
	
		for(Iterator iter = props.keySet().iterator();iter.hasNext();)
		{
			String key = (String)iter.next();
			SystemPropEntryImpl spe = new SystemPropEntryImpl();
			// Keys over 40 characters keep their first and last 17 characters joined by " ... ",
			// so a 50-character key becomes 17 + 5 + 17 = 39 characters, with the full key set as
			// the tooltip.
			if (key.length() > 40){
				spe.setKey(key.substring(0,17)+" ... "+key.substring(key.length()-17));
				spe.setKeyToolTip(key);
			}
			else
				spe.setKey(key);
			
			// get is used rather than getProperty so that non-String values stored in the
			// properties are still seen and labelled below.
			Object obj = props.get(key);
			
			String value; 
				
			if( obj == null ){
				value = "(null)";
			}
			else if( !(obj instanceof String) ){
				value = "(Object) " + obj.toString();
			}
			else
				value = (String)obj;
			if(value != null){
				// Values over 80 characters are cut the same way, to 37 + 5 + 37 = 79 characters;
				// the tooltip gets the full value, escaped.
				if (value.length() > 80){
					spe.setValue(value.substring(0,37)+" ... "+value.substring(value.length()-37));
				}
				else
					spe.setValue(value);
				spe.setValueToolTip(escape(value));
			}
			else
				spe.setValue("");
			
			returnList.add(spe);
		}
		
		return returnList;
		
	}
	
	/**
	 * Replaces each backslash with the literal text "&amp;#92;"; the pattern is the regex for a
	 * single backslash, and the replacement holds no $ or backslash, so it is inserted literally.
	 */
	private String escape(String value){
		return value.replaceAll("\\\\","&amp;#92;");
	}
}
