package com.obnefen.eas.jta;

import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.LocalObject;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitInfoPackage.InvalidName;
import org.omg.PortableInterceptor.ORBInitializer;

/**
 * ORB initializer, named in the ORB kernlet's orbInitializerClasses, that registers a CurrentImpl
 * as the initial reference "TransactionCurrent". JTAKernlet hands it its transaction manager
 * when it starts; the ORB asks it for the transaction's server when routing a call.
 */
public class CurrentImplRegistrar extends LocalObject implements ORBInitializer {

    public void pre_init(ORBInitInfo info) {
        try {
            info.register_initial_reference("TransactionCurrent", new CurrentImpl());
        } catch (InvalidName ex) {
            throw new INITIALIZE("TransactionCurrent already registered");
        }
    }

    public void post_init(ORBInitInfo info) {
    }
}
