/*
 * Creates a JNDI context backed by CORBA naming. System properties first name the RMI-IIOP stub,
 * util and remote-object classes and a localhost name service. Then one ORB, shared by all
 * instances, is set up on the first call and placed in the environment before the superclass
 * builds the context. A provider URL, if present, becomes the ORB's name service property and is
 * removed from the caller's table, which is changed in place.
 */
package com.obnefen.eas.client.cooljoe;

import com.sun.jndi.cosnaming.CNCtxFactory;
import com.obnefen.eas.api.rmi.PortableRemoteObjectExt;
import com.obnefen.eas.util.ejb.Util;

import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingException;

import org.omg.CORBA.ORB;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;

public class CoolJoeContextFactory extends CNCtxFactory
{
	/**
	 * Static, so the ORB made on the first successful call, with the name service settings of that
	 * call, serves every later instance and call.
	 */
	protected static ORB orb;
	/**
	 * Set only on the instance whose call created the ORB; on every other instance it stays null.
	 */
	protected POA        rootPOA;
	
	
	public Context getInitialContext(Hashtable ht)
	           throws NamingException
	{
		System.setProperty("javax.rmi.CORBA.StubClass",
				"com.obnefen.rmi.impl.StubImpl");
		System.setProperty("javax.rmi.CORBA.UtilClass",
				"com.obnefen.rmi.impl.UtilImpl");
        System.setProperty("javax.rmi.CORBA.PortableRemoteObjectClass",
        		"com.obnefen.rmi.impl.PortableRemoteObjectImpl");
        System.setProperty("ooc.orb.service.NameService", "corbaloc::localhost:10000/NameService");

        try
        {
            Properties props = new Properties();
            // When given, the provider URL with "/NameService" appended becomes the ORB's name
            // service reference; the URL is then dropped from ht.
            if(ht.get("java.naming.provider.url") != null)
                props.setProperty("ooc.orb.service.NameService", ht.get("java.naming.provider.url")+"/NameService");
            ht.remove("java.naming.provider.url");

            // Later calls skip this block, so a provider URL they pass only ends up removed from
            // ht and does not reach the existing ORB.
            if(orb == null)
            {
                orb = ORB.init(new String[]{}, props);
                rootPOA = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
                // Activating the POA manager lets the root POA start processing incoming requests
                // for objects it serves.
                rootPOA.the_POAManager().activate();

                PortableRemoteObjectExt.setDefaultOrb(orb);
                PortableRemoteObjectExt.getState();

                Util.setStaticInstance(orb);
            }

            ht.put("java.naming.corba.orb", orb);
        }
        catch (Exception ex)
        {
            // Failures are printed and reported to the caller as a NamingException.
            ex.printStackTrace();
            NamingException ne = new NamingException("ORB initialisation failed");
            ne.setRootCause(ex);
            throw ne;
        }

        return super.getInitialContext(ht);
	}
}
