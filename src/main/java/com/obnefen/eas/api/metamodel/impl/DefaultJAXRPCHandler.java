/*
 * Models a JAX-RPC handler with display name, handler class and port name as plain fields. SOAP
 * headers, SOAP roles and init parameters are all stored together as children in the inherited
 * element list. Each add method skips null and appends to that shared list. Each getter filters
 * the list with a TypePredicate for its interface, whose Class is looked up by name on first use
 * and cached in a static field. Because all three kinds are children, the visitChildren call in
 * accept reaches every one of them.
 */
package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.JAXRPCHandler;
import com.obnefen.eas.api.metamodel.JAXRPCHandlerInitParam;
import com.obnefen.eas.api.metamodel.MetaModelVisitor;
import com.obnefen.eas.api.metamodel.QNameWrapper;
import com.obnefen.eas.api.metamodel.SOAPRole;
import com.obnefen.eas.api.metamodel.TypePredicate;

public class DefaultJAXRPCHandler extends AbstractXMLNamespaceAwareNamespace implements JAXRPCHandler {

    public void accept(MetaModelVisitor visitor) {

        visitor.visit(this);
        this.visitChildren(visitor);
    }
    /*
     * Misc single-valued simple properties setters.
     */
    protected String displayName;

    public void setDisplayName(String displayName) {

        this.displayName = displayName;
    }

    public String getDisplayName() {

        return this.displayName;
    }
    protected Class handlerClass;

    public void setHandlerClass(Class clazz) {

        this.handlerClass = clazz;
    }

    public Class getHandlerClass() {

        return this.handlerClass;
    }

    public void addSOAPHeader(QNameWrapper soapHeaderWrapper) {

        // Skipping null keeps null entries out of the shared child list.
        if (soapHeaderWrapper != null) {
            this.addModelElement(soapHeaderWrapper);
        }
    }

    static Class qNameWrapperClass;

    public QNameWrapper[] getSOAPHeaders() {

        try {
            if (DefaultJAXRPCHandler.qNameWrapperClass == null) {
                DefaultJAXRPCHandler.qNameWrapperClass = Class.forName("com.obnefen.eas.api.metamodel.QNameWrapper");
            }

            // Only QNameWrapper children pass the predicate, so after adding two headers and one
            // role this returns the two headers.
            return (QNameWrapper[]) this.selectModelElements(new TypePredicate(DefaultJAXRPCHandler.qNameWrapperClass), new QNameWrapper[0]);
        } catch (ClassNotFoundException e) {
            // The checked lookup failure is rethrown as an unchecked NoClassDefFoundError, keeping
            // the getter free of a throws clause.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    public void addSOAPRole(SOAPRole soapRole) {

        if (soapRole != null) {
            this.addModelElement(soapRole);
        }
    }

    static Class soapRoleClass;

    public SOAPRole[] getSOAPRoles() {

        try {
            if (DefaultJAXRPCHandler.soapRoleClass == null) {
                DefaultJAXRPCHandler.soapRoleClass = Class.forName("com.obnefen.eas.api.metamodel.SOAPRole");
            }

            // The filter keeps only SOAPRole children out of the list shared with headers and init
            // params.
            return (SOAPRole[]) this.selectModelElements(new TypePredicate(DefaultJAXRPCHandler.soapRoleClass), new SOAPRole[0]);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    public void addJAXRPCHandlerInitParam(JAXRPCHandlerInitParam jaxrpcHandlerInitParam) {

        if (jaxrpcHandlerInitParam != null) {
            this.addModelElement(jaxrpcHandlerInitParam);
        }
    }

    static Class jaxrpcHandlerInitParamClass;

    public JAXRPCHandlerInitParam[] getJAXRPCHandlerInitParams() {

        try {
            if (DefaultJAXRPCHandler.jaxrpcHandlerInitParamClass == null) {
                DefaultJAXRPCHandler.jaxrpcHandlerInitParamClass = Class.forName("com.obnefen.eas.api.metamodel.JAXRPCHandlerInitParam");
            }

            // Returns only the init parameter children, leaving out headers and roles.
            return (JAXRPCHandlerInitParam[]) this.selectModelElements(new TypePredicate(DefaultJAXRPCHandler.jaxrpcHandlerInitParamClass), new JAXRPCHandlerInitParam[0]);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    /**
     * Plain field, separate from the child list; visitors do not reach it through visitChildren.
     */
    protected String portName;

    public String getPortName() {

        return this.portName;
    }

    public void setPortName(String portName) {

        this.portName = portName;
    }
}
