/*
 * Holds the six values given to the constructor and returns each one unchanged from its
 * EJBMetaData getter. Nothing is derived or checked, so the caller must pass a consistent set. For
 * example, statelessSession should be true only together with session, and session beans get a
 * null primary key class.
 */
package com.obnefen.eas.util.ejb;

import java.io.Serializable;

import javax.ejb.EJBHome;
import javax.ejb.EJBMetaData;

/**
 * Metadata of an enterprise bean, as returned by EJBHome.getEJBMetaData(). Session beans have no
 * primary key class.
 */
public class DefaultEjbMetaData implements EJBMetaData, Serializable
{
	private EJBHome home;
	private Class homeInterfaceClass;
	private Class remoteInterfaceClass;
	private Class primaryKeyClass;
	private boolean session;
	/**
	 * Meaningful only when session is true; the constructor does not enforce this.
	 */
	private boolean statelessSession;

	public DefaultEjbMetaData(EJBHome home, Class homeInterfaceClass, Class remoteInterfaceClass,
			Class primaryKeyClass, boolean session, boolean statelessSession)
	{
		this.home = home;
		this.homeInterfaceClass = homeInterfaceClass;
		this.remoteInterfaceClass = remoteInterfaceClass;
		this.primaryKeyClass = primaryKeyClass;
		this.session = session;
		this.statelessSession = statelessSession;
	}

	public EJBHome getEJBHome()
	{
		return home;
	}

	public Class getHomeInterfaceClass()
	{
		return homeInterfaceClass;
	}

	public Class getRemoteInterfaceClass()
	{
		return remoteInterfaceClass;
	}

	public Class getPrimaryKeyClass()
	{
		return primaryKeyClass;
	}

	public boolean isSession()
	{
		return session;
	}

	public boolean isStatelessSession()
	{
		return statelessSession;
	}
}
