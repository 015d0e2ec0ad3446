/*
 * Models a WSDL binding: a port type reference, a SOAP binding, a qualified name and binding
 * operations keyed by name. Each setter or adder that takes a model element also passes it to
 * addModelElement. getPortType resolves the reference through the owner, so the binding must be
 * owned by a WSDLDefinition before that call.
 */
package com.obnefen.jaxrpc.metamodel.wsdl.impl;

import com.obnefen.jaxrpc.metamodel.AbstractNamespace;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLBinding;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLBindingOperation;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLDefinition;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLPortType;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLReference;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLSOAPBinding;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

public class DefaultBinding extends AbstractNamespace implements WSDLBinding {

    /**
     * Keyed by operation name at the time of adding, so a second operation with the same name
     * replaces the first; HashMap iteration means getBindingOperations returns operations in no
     * fixed order.
     */
    protected Map bindingOperations = new HashMap();
    protected WSDLReference portTypeReference;
    protected WSDLSOAPBinding soapBinding;
    protected QName qname;

    public WSDLReference getPortTypeReference() {
        return portTypeReference;
    }

    public void setPortTypeReference(WSDLReference portTypeReference) {
        this.portTypeReference = portTypeReference;
        addModelElement(portTypeReference);
    }


    public void setSOAPBinding(WSDLSOAPBinding soapBinding) {
        this.soapBinding = soapBinding;
        addModelElement(soapBinding);
    }

    public WSDLSOAPBinding getSOAPBinding() {
        return soapBinding;
    }


    public void setQName(QName qname) {
        this.qname = qname;
    }

    public QName getQName() {
        return qname;
    }

    public void addBindingOperation(WSDLBindingOperation operation) {
        if (null != operation) {
            bindingOperations.put(operation.getName(), operation);
            addModelElement(operation);
        }
    }

    public WSDLBindingOperation[] getBindingOperations() {
        if (null != bindingOperations) {
            Collection bindingOperationsValues = bindingOperations.values();
            WSDLBindingOperation[] result = new WSDLBindingOperation[bindingOperationsValues.size()];
            bindingOperationsValues.toArray(result);
            return result;
        }

        return new WSDLBindingOperation[0];
    }

    /**
     * Returns null for an unknown name, including when no operation has been added.
     */
    public WSDLBindingOperation findBindingOperation(String name) {
        if (bindingOperations.containsKey(name))
            return (WSDLBindingOperation) bindingOperations.get(name);
        return null;
    }

    public WSDLPortType getPortType() {
        // Throws NullPointerException if no port type reference was set. The lookup goes through
        // the owner's findPortType, which also consults child definitions registered there; a null
        // result means the QName was found in neither place.
        QName portTypeQName = getPortTypeReference().getQName();
        WSDLDefinition definition = (WSDLDefinition) getOwner();
        return definition.findPortType(portTypeQName);
    }

}
