/*
 * Subclasses name a protocol and profile tag, and build E arrays from IORs.
 */
package dk.allavan.corba.core;

import org.omg.IOP.IOR;

abstract public class EFactory
{  
  public abstract String protocol();
  public abstract int profileTag();
  public abstract E[] create_connectors(IOR ior, i user_parms);

} //end EFactory
