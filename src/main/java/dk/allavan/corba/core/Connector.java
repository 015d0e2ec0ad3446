/*
 * Protocol-specific abstraction that opens client Transports, optionally with a timeout, and picks
 * the usable profiles from an IOR.
 */
package dk.allavan.corba.core;

import org.omg.IOP.IOR;

public abstract class Connector {
	public abstract String protocol();
	public abstract int    profileTag();
	
	////// LIFECYCLE ////// 
	public abstract void close();
	
	////// CONNECT ////// 
	public abstract Transport connect();
	public abstract Transport connect(long timeout);

	////// CONNECTABILITY ////// 
	public abstract SelectedProfile[] getUsableProfiles(IOR ior, Policies policies);
	
	////// ATTRIBUTES ////// 
	public abstract String getHostName();
	public abstract int getPort();
	public abstract boolean isSSL();
}
