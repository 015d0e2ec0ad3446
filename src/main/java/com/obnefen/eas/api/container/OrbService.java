package com.obnefen.eas.api.container;

import org.omg.CORBA.ORB;
import org.omg.PortableServer.POA;

/**
 * Interface for accessing the ORB of the server and its root POA.
 */
public interface OrbService {

    ORB getOrb();

    POA getRootPoa();
}
