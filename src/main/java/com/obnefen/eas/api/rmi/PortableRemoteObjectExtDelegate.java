/*
 * Factory that PortableRemoteObjectExt loads by class name; supplies new states and the default
 * state used when a thread has pushed none.
 */
package com.obnefen.eas.api.rmi;

import com.obnefen.eas.api.comm.InvocationBlockFactory;

import org.omg.CORBA.ORB;

public interface PortableRemoteObjectExtDelegate {
	
	public PortableRemoteObjectState createState(ORB orb, String name, String realm, InvocationBlockFactory handler);
	public PortableRemoteObjectState getDefaultState(ORB orb);
}
