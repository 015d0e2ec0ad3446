package com.obnefen.eas.csi;

import org.omg.CORBA.ORB;
import org.omg.CORBA.SystemException;
import org.omg.PortableInterceptor.ORBInitInfo;

/**
 * CSILoader for a client's other ORB (MEjbWrapper sets it): when that ORB's ORBInitInfo does not
 * hand out its ORB, the singleton ORB serves for the encapsulations.
 */
public class PortableCSILoader extends CSILoader {

    protected ORB getORB(ORBInitInfo info) {
        try {
            return super.getORB(info);
        } catch (SystemException ex) {
            return ORB.init();
        }
    }
}
