package com.obnefen.eas.naming.corba;

import org.apache.log4j.Category;
import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.LocalObject;
import org.omg.CosNaming.NamingContext;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitializer;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;

/**
 * ORB initializer of the name service, named in the ORB kernlet's orbInitializerClasses. It gives
 * the ORB a transient CosNaming root context as its "NameService" initial reference, and a
 * "RootLocator" through which the object keys "NameService" (corbaloc:/corbaname: URLs) and "INIT"
 * (the initial-references bootstrap) reach what is bound there as "obnefen": the server's JNDI
 * tree, which the naming kernlet binds.
 */
public class Loader extends LocalObject implements ORBInitializer
{
  private static final Category log = Category.getInstance(Loader.class);

  public void pre_init(ORBInitInfo info)
    {
    }

  public void post_init(ORBInitInfo info)
    {
      try
        {
          POA poa = POAHelper.narrow(info.resolve_initial_references("RootPOA"));
          NamingContext root = new NamingContextServant(poa).getObject();
          info.register_initial_reference("NameService", root);
          org.omg.CORBA.Object init = poa.servant_to_reference(new InitialNameService(root));
          info.register_initial_reference("RootLocator", new NameServiceLocator(init, root));
        }
      catch (org.omg.CORBA.UserException ex)
        {
          INITIALIZE e = new INITIALIZE("cannot install the name service: " + ex);
          e.initCause(ex);
          throw e;
        }
      if (log.isDebugEnabled())
        log.debug("name service installed in ORB " + info.orb_id());
    }
}
