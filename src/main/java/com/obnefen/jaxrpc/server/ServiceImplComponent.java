package com.obnefen.jaxrpc.server;

import com.obnefen.jaxrpc.encoding.ServerRequestOperationInfo;
import com.obnefen.jaxrpc.encoding.ServerResponseOperationInfo;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLPart;

import javax.xml.namespace.QName;

/**
 * Den class som implementerer service bean'en ved JAXRPC enginen.
 */
public interface ServiceImplComponent {
    
    /**
     * Invoker operationen paa serviceimplementeringen.
     */
    public Object invoke(QName operationQName, Object[] args,WSDLPart[] parts);
    
    /**
     * Invokes the operation described by the request info and returns the response info, including
     * any exception the operation raised.
     */
    public ServerResponseOperationInfo invoke(ServerRequestOperationInfo requestMessageInfo);
}
