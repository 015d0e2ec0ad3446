package com.obnefen.jaxrpc.client;

import java.util.Iterator;

import javax.xml.rpc.Service;
import javax.xml.rpc.Stub;

/**
 * This interface defines the contract that should be supported by a stub for a
 * proxy used to call a remote server. This interface currently does not expose
 * the methods that may be used to manipulate soap headers.
 */
public interface WSStub extends Stub {

    void setService(Service service);

    Service getService();

    /**
     * These three redeclare the underscore-prefixed property accessors already declared by
     * javax.xml.rpc.Stub.
     */
    void _setProperty(String name, Object value);

    Object _getProperty(String name);

    Iterator _getPropertyNames();

}
