package com.obnefen.jaxrpc.client;

import com.obnefen.eas.api.metamodel.WebServiceReference;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLDefinition;

import javax.xml.rpc.Service;

/**
 * A JAX-RPC Service built on a WSDL model and, for a service-ref, its reference.
 */
public interface ObnefenWSService extends Service {

    public void setMetaModel(WSDLDefinition metaModel);

    public WSDLDefinition getMetaModel();

    public void setWebServiceRef(WebServiceReference webServiceRef);

    public WebServiceReference getWebServiceRef();
}
