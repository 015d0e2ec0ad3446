package com.obnefen.eas.csi;

import org.apache.log4j.Category;
import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.ORB;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName;
import org.omg.PortableInterceptor.ORBInitializer;

/**
 * ORB initializer of CSIv2, named in the ORB kernlet's orbInitializerClasses. It installs one
 * CSIRequestInterceptor as client, server and IOR interceptor: outgoing calls carry the caller's
 * identity (GSSUP user/password or identity assertion) from SecurityContext, incoming ones log in
 * with it.
 */
public class CSILoader extends LocalObject implements ORBInitializer {

    private static final Category log = Category.getInstance(CSILoader.class);

    public void pre_init(ORBInitInfo info) {
    }

    public void post_init(ORBInitInfo info) {
        CSIRequestInterceptor interceptor = new CSIRequestInterceptor(getORB(info));
        try {
            info.add_client_request_interceptor(interceptor);
            info.add_server_request_interceptor(interceptor);
            info.add_ior_interceptor(interceptor);
        } catch (DuplicateName ex) {
            throw new INITIALIZE("CSI interceptor installed twice: " + ex.name);
        }
        if (log.isDebugEnabled())
            log.debug("CSIv2 installed in ORB " + info.orb_id());
    }

    /**
     * The interceptor needs the ORB being initialized to read and write encapsulations. The
     * portable ORBInitInfo does not hand it out; the ORBs' own ORBInitInfo classes do, through a
     * public getORB().
     */
    protected ORB getORB(ORBInitInfo info) {
        try {
            java.lang.reflect.Method m = info.getClass().getMethod("getORB", new Class[0]);
            m.setAccessible(true);
            return (ORB) m.invoke(info, new Object[0]);
        } catch (Exception ex) {
            INITIALIZE e = new INITIALIZE("cannot get the ORB from " + info.getClass().getName());
            e.initCause(ex);
            throw e;
        }
    }
}
