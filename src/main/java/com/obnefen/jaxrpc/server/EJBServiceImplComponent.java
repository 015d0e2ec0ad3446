/*
 * Runs web service operations on a stateless session bean through the container's invocation
 * factory. The constructor captures the application's factory and message context, then init
 * resolves the bean from the port component's EJB link. Each request finds the matching method on
 * the bean's service endpoint class and preinvokes the bean's singleton object ID. It then calls
 * an invocation block that carries the message context and packs the outcome into a response info.
 */
package com.obnefen.jaxrpc.server;

import com.obnefen.eas.api.comm.InvocationBlockFactory;
import com.obnefen.eas.api.comm.ObjectID;
import com.obnefen.eas.api.comm.RedirectException;
import com.obnefen.eas.api.comm.WebServiceInvocationBlock;
import com.obnefen.eas.api.metamodel.EjbMOPStatelessSessionComponent;
import com.obnefen.eas.api.metamodel.EjbWebserviceWebApplication;
import com.obnefen.eas.api.metamodel.PortComponent;
import com.obnefen.eas.api.metamodel.WebServiceEjbReference;
import com.obnefen.jaxrpc.encoding.ServerRequestOperationInfo;
import com.obnefen.jaxrpc.encoding.ServerResponseOperationInfo;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLDefinition;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLPart;

import java.lang.reflect.Method;
import java.rmi.RemoteException;

import javax.xml.namespace.QName;
import javax.xml.rpc.handler.MessageContext;

public class EJBServiceImplComponent implements ServiceImplComponent {
    protected PortComponent portComponent;
    protected WSDLDefinition wsdlMetaModel;
    protected EjbWebserviceWebApplication ejbWebserviceWebApplication;
    protected EjbMOPStatelessSessionComponent statelessSessionEJB;
    protected InvocationBlockFactory invocationFactory;
    protected MessageContext messageContext;

    /**
     * Creates a new EJBServiceImplComponent object.
     */
    public EJBServiceImplComponent(PortComponent portComponent, WSDLDefinition wsdlMetaModel,
            EjbWebserviceWebApplication ejbWebserviceWebApplication, MessageContext messageContext) {
        this.portComponent = portComponent;
        this.wsdlMetaModel = wsdlMetaModel;
        this.ejbWebserviceWebApplication = ejbWebserviceWebApplication;
        this.invocationFactory = ejbWebserviceWebApplication.getInvocationFactory();
        this.messageContext = messageContext;

        // Must run after the fields above are set, because it reads portComponent and
        // ejbWebserviceWebApplication.
        init();
    }

    /**
     * Looks up the stateless session bean linked from the port component.
     */
    protected void init() {
        // The cast assumes an EJB-linked port, which is the case when DefaultServiceImplComponent
        // builds this class.
        WebServiceEjbReference ejbRef = (WebServiceEjbReference) portComponent.getServiceImplBeanRef();
        String ejbLink = ejbRef.getEjbLinkName();

        statelessSessionEJB = ejbWebserviceWebApplication.findEJB(ejbLink);
    }

    public Object invoke(QName method, Object[] arguments, WSDLPart[] wsdlParts) {
        return null;
    }

    /**
     * Returns null when the endpoint method is not found or preinvoke redirects. Otherwise it
     * returns a response holding either the return value or the exception.
     */
    public ServerResponseOperationInfo invoke(ServerRequestOperationInfo requestOperationInfo) {
        Class[] parameterTypes = requestOperationInfo.getOperationSignature();
        Object[] arguments = requestOperationInfo.getParameters();
        String operationName = requestOperationInfo.getOperationQName().getLocalPart();
        Class invokeClass = statelessSessionEJB.getServiceEndpointClass();
        Method invokeMethod;

        try {
            // The match uses the operation's local name and the request's parameter classes;
            // operation {ns}add with signature (int, int) looks up add(int, int).
            invokeMethod = invokeClass.getMethod(operationName, parameterTypes);
        } catch (Exception e) {
            e.printStackTrace();

            return null;
        }

        Object selector = invocationFactory.getSelector(invokeClass, invokeMethod);
        ObjectID beanID = statelessSessionEJB.getSingletonObjectID();
        try {
            // preinvoke may return a different ID from the singleton one, and the invocation block
            // is built on the returned ID.
            beanID = invocationFactory.preinvoke(beanID);
        } catch (RedirectException e) {
            e.printStackTrace();

            return null;
        }

        ServerResponseOperationInfo responseOperationInfo = new ServerResponseOperationInfo(requestOperationInfo);
        // The request arguments are set as the response's parameter values before the call, so
        // they are present even when the call throws.
        responseOperationInfo.setParameterValues(arguments);

        WebServiceInvocationBlock block = (WebServiceInvocationBlock) invocationFactory.createInvocationBlock(beanID,
                selector);
        block.setMessageContext(messageContext);

        try {
            Object result = block.invoke(arguments);
            responseOperationInfo.setReturnValue(result);
        } catch (ThreadDeath ex) {
            throw ex;
        } catch (Exception ex) {
            responseOperationInfo.setOperationException(ex);
        } catch (Throwable ex) {
            responseOperationInfo.setOperationException(new RemoteException(operationName, ex));
        } finally {
            // Runs after success, failure or rethrow, so the block always gets its completion
            // signal.
            block.finishedMarshallingReturnValue();
        }

        return responseOperationInfo;
    }
}
