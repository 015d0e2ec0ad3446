package com.obnefen.rmi.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnefen.eas.api.comm.InvocationBlock;
import com.obnefen.eas.api.comm.InvocationBlockFactory;
import com.obnefen.eas.api.comm.ObjectID;
import com.obnefen.eas.api.rmi.PortableRemoteObjectExt;
import com.obnefen.eas.api.rmi.PortableRemoteObjectState;

import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;
import org.omg.PortableServer.Servant;

/**
 * The RMI states of the default delegate: the ORB records one on every outgoing call, and a
 * named state owns its POA and its factory's class loader.
 */
class RMIStateTest
{
    static ORB server;
    static ORB client;

    static Properties orbProperties()
    {
        Properties p = new Properties();
        p.setProperty("org.omg.CORBA.ORBClass", "dk.allavan.corba.core.ORB");
        p.setProperty("org.omg.CORBA.ORBSingletonClass", "dk.allavan.corba.core.SingletonORB");
        p.setProperty("obnefen.local.host", "127.0.0.1");
        p.setProperty("obnefen.install.dir", System.getProperty("java.io.tmpdir"));
        return p;
    }

    @BeforeAll
    static void start() throws Exception
    {
        System.getProperties().putAll(orbProperties());
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        Properties p = orbProperties();
        p.setProperty("obnefen.server.port", "" + port);
        server = ORB.init(new String[0], p);
        client = ORB.init(new String[0], orbProperties());
    }

    @AfterAll
    static void stop()
    {
        server.shutdown(false);
        client.shutdown(false);
    }

    static class Upper extends Servant implements InvokeHandler
    {
        public String[] _all_interfaces(POA poa, byte[] oid)
        {
            return new String[] { "IDL:test/Upper:1.0" };
        }

        public OutputStream _invoke(String op, InputStream in, ResponseHandler rh)
        {
            String s = in.read_string();
            OutputStream out = rh.createReply();
            out.write_string(s.toUpperCase());
            return out;
        }
    }

    @Test
    void outgoingCallRecordsDefaultState() throws Exception
    {
        POA root = POAHelper.narrow(server.resolve_initial_references("RootPOA"));
        root.the_POAManager().activate();
        String ior = server.object_to_string(root.id_to_reference(root.activate_object(new Upper())));

        ObjectImpl ref = (ObjectImpl) client.string_to_object(ior);
        OutputStream out = ref._request("upper", true);
        out.write_string("rmi");
        InputStream in = ref._invoke(out);
        assertEquals("RMI", in.read_string());
        assertTrue(PortableRemoteObjectExt.getState() instanceof RMIState);
    }

    @Test
    void namedStateOwnsPoaAndFactoryLoader() throws Exception
    {
        final ClassLoader loader = new URLClassLoader(new URL[0]);
        InvocationBlockFactory factory = new InvocationBlockFactory() {
            public Object getSelector(Class type, Method method) { return null; }
            public InvocationBlock createInvocationBlock(ObjectID id, Object method) { return null; }
            public ClassLoader getClassLoader() { return loader; }
            public ObjectID preinvoke(ObjectID id) { return id; }
            public boolean requiresTransaction(ObjectID id, Object spec) { return false; }
        };
        PortableRemoteObjectState state = PortableRemoteObjectExt.createState(server, "beans", "realm", factory);
        POA poa = state.getPOA();
        assertEquals("beans", poa.the_name());
        assertSame(POAHelper.narrow(server.resolve_initial_references("RootPOA")), poa.the_parent());
        assertSame(poa, state.getPOA());

        PortableRemoteObjectExt.pushState(state);
        try {
            assertSame(loader, Thread.currentThread().getContextClassLoader());
        } finally {
            PortableRemoteObjectExt.popState();
        }

        state.shutdown();
        assertTrue(state.getPOA() != poa);
    }
}
