package com.obnefen.eas.api.container;

import org.omg.CORBA.ORB;
import org.omg.PortableServer.POA;

/**
 * The server's ORB and its active root POA, as the ORB kernlet provides them in the bean
 * context.
 */
public interface OrbService {

    ORB getOrb();

    POA getRootPoa();
}
