/*
 * Creates the Connectors for one protocol from an IOR and policies.
 */
package dk.allavan.corba.core;

import org.omg.IOP.IOR;

public abstract class ConnectorFactory {
	public abstract String protocol();
	public abstract int    profileTag();
	
	////// CONNECTOR FACTORY ////// 
	public abstract Connector[] create_connectors(IOR ior, Policies policies);
}
