/*
 * Gives a port component's service implementation the ServiceImplComponent interface. The
 * constructor picks the concrete implementation once, from the kind of reference the port
 * component holds. Both invoke overloads then pass straight through to it. Servlet-linked ports go
 * to ClassServiceImplComponent and EJB-linked ports go to EJBServiceImplComponent.
 */
package com.obnefen.jaxrpc.server;

import com.obnefen.eas.api.metamodel.EjbWebserviceWebApplication;
import com.obnefen.eas.api.metamodel.J2EEComponentReference;
import com.obnefen.eas.api.metamodel.PortComponent;
import com.obnefen.eas.api.metamodel.ServletReference;
import com.obnefen.eas.api.metamodel.WebApplication;
import com.obnefen.eas.api.metamodel.WebServiceEjbReference;
import com.obnefen.jaxrpc.encoding.ServerRequestOperationInfo;
import com.obnefen.jaxrpc.encoding.ServerResponseOperationInfo;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLDefinition;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLPart;

import javax.xml.namespace.QName;
import javax.xml.rpc.server.ServletEndpointContext;

public class DefaultServiceImplComponent implements ServiceImplComponent {
    protected PortComponent portComponent;
    /**
     * Set only in the constructor and never replaced afterwards; both invoke methods call through
     * it.
     */
    protected ServiceImplComponent delegate;
    protected WSDLDefinition wsdlMetaModel;

    /**
     * Creates a new DefaultServiceImplComponent object.
     */
    public DefaultServiceImplComponent(PortComponent portComponent, WebApplication webApplication,
            WSDLDefinition wsdlMetaModel, ServletEndpointContext servletEndpointContext) {
        this.portComponent = portComponent;
        this.wsdlMetaModel = wsdlMetaModel;

        J2EEComponentReference compRef = portComponent.getServiceImplBeanRef();

        // The EJB branch casts webApplication to EjbWebserviceWebApplication, so an EJB-linked
        // port needs an application of that type. A reference of neither kind leaves delegate
        // unset.
        if (compRef instanceof ServletReference) {
            delegate = new ClassServiceImplComponent(portComponent, webApplication, wsdlMetaModel,
                    servletEndpointContext);
        } else if (compRef instanceof WebServiceEjbReference) {
            delegate = new EJBServiceImplComponent(portComponent, wsdlMetaModel,
                    (EjbWebserviceWebApplication) webApplication,
                    servletEndpointContext.getMessageContext());
        }
    }

    /**
     * Results and exceptions come back from the delegate as they are.
     */
    public Object invoke(QName method, Object[] arguments, WSDLPart[] wsdlParts) {
        return delegate.invoke(method, arguments, wsdlParts);
    }

    public ServerResponseOperationInfo invoke(ServerRequestOperationInfo messageInfo) {
        return delegate.invoke(messageInfo);
    }
}
