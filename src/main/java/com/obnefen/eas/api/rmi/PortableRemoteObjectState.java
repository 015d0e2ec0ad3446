/*
 * Per-state view of an ORB and POA that turns object IDs into Remote stubs and exports or
 * unexports remote objects. PortableRemoteObjectExt sets the thread's context class loader to
 * getClassLoader while a state is pushed. The toStub overloads differ by an optional IOR security
 * configuration or EJB component.
 */
package com.obnefen.eas.api.rmi;

import com.obnefen.eas.api.comm.ObjectID;
import com.obnefen.eas.api.metamodel.EjbComponent;
import com.obnefen.eas.api.metamodel.IORSecurityConfig;

import java.rmi.Remote;
import java.rmi.RemoteException;

import org.omg.CORBA.ORB;
import org.omg.PortableServer.POA;

public interface PortableRemoteObjectState {
	
	public ORB getORB();
	
	public POA getPOA();
	
	public Remote toStub(final ObjectID oid, Class stubInterface);
	
	public Remote toStub(final ObjectID oid, Class remoteInterface, IORSecurityConfig securityConfig);
	
	public Remote toStub(final ObjectID oid, Class remoteInterface, EjbComponent ejbComponent);
	
	public void setIORSecurityConfig(IORSecurityConfig config);
	
	public ClassLoader getClassLoader();

	public void shutdown();

	public void exportObject(Remote remote) throws RemoteException;

	public void unexportObject(Remote remote) throws RemoteException;
}
