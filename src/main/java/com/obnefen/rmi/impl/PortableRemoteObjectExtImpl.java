package com.obnefen.rmi.impl;

import com.obnefen.eas.api.comm.InvocationBlockFactory;
import com.obnefen.eas.api.rmi.PortableRemoteObjectExtDelegate;
import com.obnefen.eas.api.rmi.PortableRemoteObjectState;

import java.util.HashMap;
import java.util.Map;

import org.omg.CORBA.ORB;

/**
 * The delegate PortableRemoteObjectExt loads by default: every state is an RMIState. The default
 * state is one per ORB (null standing for the default ORB, looked up when first needed).
 */
public class PortableRemoteObjectExtImpl implements PortableRemoteObjectExtDelegate {

	private final Map defaultStates = new HashMap();

	public PortableRemoteObjectState createState(ORB orb, String name, String realm, InvocationBlockFactory handler) {
		return new RMIState(orb, name, realm, handler, null);
	}

	public synchronized PortableRemoteObjectState getDefaultState(ORB orb) {
		RMIState state = (RMIState) defaultStates.get(orb);
		if (state == null) {
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			if (loader == null) {
				loader = RMIState.class.getClassLoader();
			}
			state = new RMIState(orb, null, null, null, loader);
			defaultStates.put(orb, state);
		}
		return state;
	}
}
