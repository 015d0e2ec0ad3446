package com.obnefen.rmi.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obnefen.eas.api.cluster.ClusteredServerInfoHelper;
import com.obnefen.eas.api.cluster.EJB_REMOTE;
import com.obnefen.eas.api.cluster.EJB_STATELESS_SESSION;
import com.obnefen.eas.api.cluster.EjbMetaDataHelper;
import com.obnefen.eas.api.cluster.TAG_CLUSTERED_SERVER;
import com.obnefen.eas.api.cluster.TAG_EJB_METADATA;
import com.obnefen.eas.api.metamodel.impl.DefaultEjbStatelessSessionComponent;
import com.obnefen.eas.api.metamodel.impl.DefaultIORSecurityConfig;

import dk.allavan.corba.core.InputStream;
import dk.allavan.corba.core.ObjectDelegate;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CSIIOP.CompoundSecMechList;
import org.omg.CSIIOP.CompoundSecMechListHelper;
import org.omg.IIOP.ProfileBody_1_1;
import org.omg.IIOP.ProfileBody_1_1Helper;
import org.omg.IOP.TAG_CSI_SEC_MECH_LIST;

/**
 * The references a named state makes for an EJB component, on an ORB with the initializers the
 * ORB kernlet names: they carry the component's GSSUP requirement (CSI mechanism list), its EJB
 * metadata and the server's cluster information.
 */
class RMIInterceptorTest
{
    static ORB orb;

    @AfterAll
    static void stop()
    {
        if (orb != null)
            orb.shutdown(false);
    }

    @Test
    void ejbReferenceCarriesGSSUPEjbMetaDataAndTheServer() throws Exception
    {
        Properties p = new Properties();
        p.setProperty("org.omg.CORBA.ORBClass", "dk.allavan.corba.core.ORB");
        p.setProperty("org.omg.CORBA.ORBSingletonClass", "dk.allavan.corba.core.SingletonORB");
        p.setProperty("obnefen.corba.portingClass", PortingImpl.class.getName());
        p.setProperty("javax.rmi.CORBA.UtilClass", UtilImpl.class.getName());
        p.setProperty("javax.rmi.CORBA.StubClass", StubImpl.class.getName());
        p.setProperty("javax.rmi.CORBA.PortableRemoteObjectClass", PortableRemoteObjectImpl.class.getName());
        p.setProperty("obnefen.local.host", "127.0.0.1");
        p.setProperty("obnefen.install.dir", System.getProperty("java.io.tmpdir"));
        p.setProperty("obnefen.server.name", "s1");
        p.setProperty("obnefen.domain.name", "d1");
        ServerSocket s = new ServerSocket(0);
        p.setProperty("obnefen.server.port", "" + s.getLocalPort());
        s.close();
        System.getProperties().putAll(p);
        String[] initializers = { "com.obnefen.eas.csi.CSILoader", RMIInterceptor.class.getName(),
            RMIClusteringInterceptor.class.getName() };
        for (int i = 0; i < initializers.length; i++)
            p.setProperty("org.omg.PortableInterceptor.ORBInitializerClass." + initializers[i], "1");
        orb = ORB.init(new String[0], p);

        DefaultIORSecurityConfig config = new DefaultIORSecurityConfig();
        config.setASRequired(true);
        DefaultEjbStatelessSessionComponent ejb = new DefaultEjbStatelessSessionComponent();
        ejb.setIORSecurityConfig(config);
        RMIState state = new RMIState(orb, "ejbs", "default", null, null);
        ObjectImpl stub = (ObjectImpl) state.toStub(new GreeterProcess.Id(), Greeter.class, ejb);

        ObjectDelegate d = (ObjectDelegate) stub._get_delegate();
        ProfileBody_1_1 body = ProfileBody_1_1Helper.read(new InputStream(d.__ior().profiles[0], (dk.allavan.corba.core.ORB) orb));
        Map components = new HashMap();
        for (int i = 0; i < body.components.length; i++)
            components.put(new Integer(body.components[i].tag), body.components[i]);
        CompoundSecMechList mechs = CompoundSecMechListHelper.read(
            new InputStream((org.omg.IOP.TaggedComponent) components.get(new Integer(TAG_CSI_SEC_MECH_LIST.value)), (dk.allavan.corba.core.ORB) orb));
        assertEquals(0x40, mechs.mechanism_list[0].as_context_mech.target_requires);
        assertEquals(EJB_REMOTE.value | EJB_STATELESS_SESSION.value, EjbMetaDataHelper.read(
            new InputStream((org.omg.IOP.TaggedComponent) components.get(new Integer(TAG_EJB_METADATA.value)), (dk.allavan.corba.core.ORB) orb)));
        assertEquals("s1", ClusteredServerInfoHelper.read(
            new InputStream((org.omg.IOP.TaggedComponent) components.get(new Integer(TAG_CLUSTERED_SERVER.value)), (dk.allavan.corba.core.ORB) orb)).server);
    }
}
