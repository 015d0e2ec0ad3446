package com.obnefen.jaxrpc.client;

import java.lang.reflect.InvocationHandler;

/**
 * Does the work of a StubInvocationHandler (implemented by DefaultStubInvocationHandlerDelegate).
 */
public interface StubInvocationHandlerDelegate extends InvocationHandler {

    public void setService(WSService service);

    public WSService getService();

    /**
     * The service endpoint interface the stub is made for.
     */
    public void setSEIClassName(String className);
}
