package com.obnefen.jaxrpc.client;

import com.obnefen.eas.launcher.Launcher;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

import javax.xml.rpc.JAXRPCException;

/**
 * The handler behind a port stub (a proxy implementing the SEI and javax.xml.rpc.Stub). Calls are
 * passed to a DefaultStubInvocationHandlerDelegate made through the server's class loader.
 */
public class StubInvocationHandler implements InvocationHandler {

    protected static final String DELEGATE_CLASS = "com.obnefen.jaxrpc.client.DefaultStubInvocationHandlerDelegate";

    protected StubInvocationHandlerDelegate delegate;

    public StubInvocationHandler(WSService service, String seiClassName) {
        try {
            delegate = (StubInvocationHandlerDelegate) Launcher.newEASClass(DELEGATE_CLASS);
        } catch (Exception e) {
            throw new JAXRPCException("Could not create " + DELEGATE_CLASS, e);
        }
        delegate.setService(service);
        delegate.setSEIClassName(seiClassName);
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        return delegate.invoke(proxy, method, args);
    }
}
