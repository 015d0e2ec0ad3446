package com.obnefen.eas.api.mbeans.factory;

import com.obnefen.eas.api.management.servermodel.Util;
import com.obnefen.eas.jdbcpool.management.JDBCPooledDataSourceMOMBean;
import com.obnefen.eas.jdbcpool.management.JDBCResourceMOMBean;
import com.obnefen.eas.management.kernlet.DefaultJVMMOMBean;
import com.obnefen.eas.security.SecurityResourceMOMBean;
import com.obnefen.eas.threadpool.ThreadPoolMOMBean;
import com.obnefen.eas.threadpool.ThreadPoolResourceMOMBean;

import javax.management.MBeanServer;
import javax.management.MBeanServerInvocationHandler;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * Hands out typed proxies of the server's managed objects, looked up by their JSR-77 names in the
 * given domain and server. A call on a proxy goes through the MBean server, so it fails once the
 * managed object is unregistered.
 */
public class MBeanFactory
{
	protected String domainName;
	protected String serverName;
	protected MBeanServer mbeanServer;

	public MBeanFactory(String domainName, String serverName, MBeanServer mbeanServer)
	{
		this.domainName = domainName;
		this.serverName = serverName;
		this.mbeanServer = mbeanServer;
	}

	public JDBCResourceMOMBean getJDBCResourceMOMBean() throws MalformedObjectNameException
	{
		return (JDBCResourceMOMBean) proxy(Util.createJDBCResourceName("JDBC", serverName, null), JDBCResourceMOMBean.class);
	}

	public JDBCPooledDataSourceMOMBean getJDBCPooledDataSourceMOMBean(String name) throws MalformedObjectNameException
	{
		return (JDBCPooledDataSourceMOMBean) proxy(Util.createJDBCPooledDataSourceName(name, "JDBC", serverName, null), JDBCPooledDataSourceMOMBean.class);
	}

	public ThreadPoolResourceMOMBean getThreadPoolResourceMOMBean() throws MalformedObjectNameException
	{
		return (ThreadPoolResourceMOMBean) proxy(Util.createThreadPoolResourceName("ThreadPool", serverName, null), ThreadPoolResourceMOMBean.class);
	}

	public ThreadPoolMOMBean getThreadPoolMOMBean(String name) throws MalformedObjectNameException
	{
		return (ThreadPoolMOMBean) proxy(Util.createThreadPoolName(name, "ThreadPool", serverName, null), ThreadPoolMOMBean.class);
	}

	public DefaultJVMMOMBean getDefaultJVMMOMBean() throws MalformedObjectNameException
	{
		return (DefaultJVMMOMBean) proxy(Util.createJVMName(serverName, null), DefaultJVMMOMBean.class);
	}

	public SecurityResourceMOMBean getSecurityResourceMOMBean() throws MalformedObjectNameException
	{
		return (SecurityResourceMOMBean) proxy(Util.createSecurityResourceName("Security", serverName, null), SecurityResourceMOMBean.class);
	}

	/**
	 * The name is built by Util in its default domain and moved to this factory's domain.
	 */
	protected Object proxy(String name, Class mbeanInterface) throws MalformedObjectNameException
	{
		ObjectName objectName = new ObjectName(domainName, new ObjectName(name).getKeyPropertyList());
		return MBeanServerInvocationHandler.newProxyInstance(mbeanServer, objectName, mbeanInterface, false);
	}
}
