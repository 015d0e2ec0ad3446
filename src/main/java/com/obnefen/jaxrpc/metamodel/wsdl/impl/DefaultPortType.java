/*
 * Models a WSDL port type: its QName, an ordered list of operations, the mapped Java interface and
 * a stub class. addOperation stores each non-null operation both in the local list and as a child
 * model element. getOperations copies that list into a new array, and findOperation scans it from
 * the front.
 */
package com.obnefen.jaxrpc.metamodel.wsdl.impl;

import com.obnefen.jaxrpc.metamodel.AbstractNamespace;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLOperation;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLPortType;
import com.obnefen.jaxrpc.wsdl.javatypes.Interface;
import com.obnefen.jaxrpc.wsdl.javatypes.JavaClass;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * Port type with its operations in the order they were added, and the Java interface mapped to
 * it.
 */
public class DefaultPortType extends AbstractNamespace implements WSDLPortType {

    protected QName qname;
    /**
     * Raw list of WSDLOperation in insertion order; several operations with the same name are all
     * kept.
     */
    protected List operations = new ArrayList();
    protected Interface javaInterface;
    protected JavaClass stub;

    public void setQName(QName qname) {
        this.qname = qname;
    }

    public QName getQName() {
        return qname;
    }

    public void addOperation(WSDLOperation operation) {
        // A null operation is ignored, so it reaches neither the list nor the children.
        if (null != operation) {
            operations.add(operation);
            addModelElement(operation);
        }
    }

    public WSDLOperation[] getOperations() {
        WSDLOperation[] result = new WSDLOperation[operations.size()];
        // A new array sized to the list is filled in place, so callers get a fresh array on each
        // call and changing it does not touch the list.
        operations.toArray(result);
        return result;
    }

    /**
     * Returns the first operation with this name, or null.
     */
    public WSDLOperation findOperation(String name) {
        Iterator iter = operations.iterator();
        while (iter.hasNext()) {
            WSDLOperation operation = (WSDLOperation) iter.next();
            // Calls equals on the stored name, so an operation whose name is null throws
            // NullPointerException; a null argument simply matches nothing.
            if (operation.getName().equals(name))
                return operation;
        }
        return null;
    }

    public void setJavaInterface(Interface javaInterface) {
        this.javaInterface = javaInterface;
    }

    public Interface getJavaInterface() {
        return javaInterface;
    }

    public String getJavaInterfaceName() {
        // Null while no interface is mapped, instead of failing on the call below.
        if (javaInterface == null)
            return null;
        return javaInterface.asFullyQualifiedName();
    }

    public void setStub(JavaClass stub) {
        this.stub = stub;
    }
}
