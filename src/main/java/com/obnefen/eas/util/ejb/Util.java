package com.obnefen.eas.util.ejb;

import org.omg.CORBA.ORB;

/**
 * The ORB that a client JVM's naming context factory (client.cooljoe.CoolJoeContextFactory) set
 * up for the EJB references it reads.
 */
public class Util
{
	protected static ORB staticInstance;

	public static void setStaticInstance(ORB orb)
	{
		staticInstance = orb;
	}
}
