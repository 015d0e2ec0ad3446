package dk.allavan.corba;

import com.obnefen.eas.api.comm.InvocationBlockFactory;
import com.obnefen.eas.api.rmi.PortableRemoteObjectExtDelegate;
import com.obnefen.eas.api.rmi.PortableRemoteObjectState;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.omg.CORBA.ORB;

/**
 * Stand-in for the RMI state the ORB's client invocations record (the RMI-IIOP engine is not
 * part of these tests): a state that only knows its ORB and the context class loader.
 */
public class TestRmiDelegate implements PortableRemoteObjectExtDelegate
{
    public PortableRemoteObjectState createState(ORB orb, String name, String realm, InvocationBlockFactory handler)
    {
        return getDefaultState(orb);
    }

    public PortableRemoteObjectState getDefaultState(final ORB orb)
    {
        final ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return (PortableRemoteObjectState) Proxy.newProxyInstance(TestRmiDelegate.class.getClassLoader(),
                new Class[] { PortableRemoteObjectState.class }, new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) {
                        if (m.getName().equals("getClassLoader"))
                            return loader;
                        if (m.getName().equals("getORB"))
                            return orb;
                        return null;
                    }
                });
    }
}
