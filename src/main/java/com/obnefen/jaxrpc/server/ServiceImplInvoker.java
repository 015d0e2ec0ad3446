/*
 * Runs the service implementation as a step in the message pipeline. It reads the web application,
 * port component, WSDL model, endpoint context and request info from the message, builds a new
 * DefaultServiceImplComponent for each call and invokes it. The request info is then replaced with
 * the response info. The same message object is returned so that later steps can read it.
 */
package com.obnefen.jaxrpc.server;

import com.obnefen.eas.api.metamodel.PortComponent;
import com.obnefen.eas.api.metamodel.WebApplication;
import com.obnefen.jaxrpc.encoding.ServerRequestOperationInfo;
import com.obnefen.jaxrpc.encoding.ServerResponseOperationInfo;
import com.obnefen.jaxrpc.engine.Message;
import com.obnefen.jaxrpc.engine.Sink;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLDefinition;

import javax.xml.rpc.server.ServletEndpointContext;

/**
 * ServiceImplInvoker anvendes som Container til at invoke web service'ns method.
 */
public class ServiceImplInvoker implements Sink {
    
    public Message handleMessage(Message message) {
        try {
            /* Create ServiceImplComponent */
            WebApplication webAppMetaModel             = (WebApplication) message.get("webAppMetaModel");
            PortComponent  portComponent               = (PortComponent) message.get("portComponent");
            WSDLDefinition wsdlMetaModel               = (WSDLDefinition) message.get("wsdlMetaModel");
            ServletEndpointContext servletEndpointContext = (ServletEndpointContext) message.get("servletEndpointContext");
            // A new component is built for every message, so no implementation state is shared
            // between calls through this invoker.
            com.obnefen.jaxrpc.server.ServiceImplComponent serviceImplComponent = new com.obnefen.jaxrpc.server.DefaultServiceImplComponent(portComponent,webAppMetaModel,wsdlMetaModel,servletEndpointContext);
            
            /* Invoke method */
            ServerResponseOperationInfo responseOperationInfo = serviceImplComponent.invoke((ServerRequestOperationInfo)message.get("messageInfo"));
            // The request info is overwritten under the same key, so later steps see only the
            // response.
            message.put("messageInfo", responseOperationInfo);
            
            // The exception is also copied into a separate entry, so later steps can detect a
            // fault without looking inside the response info.
            if (responseOperationInfo.getOperationException() != null) {
                message.put("operationException", responseOperationInfo.getOperationException());
            }
        } catch (Exception e) {
            // Exceptions are printed and set as the operationException, so the response formatter
            // answers with a fault instead of a result made from the request info.
            e.printStackTrace();
            message.put("operationException", e);
        }
        
        return message;
    }
}
