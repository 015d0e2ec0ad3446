/*
 * Holds an exception mapping's exception type, WSDL message name and constructor parameter order.
 * The two strings are plain fields. The parameter order object is both kept in a field for its
 * getter and added as a child model element. Because it is a child, the visitChildren call in
 * accept reaches it after the mapping itself.
 */
package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.ConstructorParameterOrder;
import com.obnefen.eas.api.metamodel.ExceptionMapping;
import com.obnefen.eas.api.metamodel.MetaModelVisitor;

public class DefaultExceptionMapping extends AbstractXMLNamespaceAwareNamespace implements ExceptionMapping {

    public DefaultExceptionMapping() {

    }

    @Override
    public void accept(MetaModelVisitor visitor) {

        visitor.visit(this);
        this.visitChildren(visitor);
    }
    // constructor-parameter-order
    private ConstructorParameterOrder constructorParameterOrder;

    @Override
    public ConstructorParameterOrder getConstructorParameterOrder() {

        return constructorParameterOrder;
    }
    // exception-type
    private String exceptionType;

    @Override
    public String getExceptionType() {

        return exceptionType;
    }
    // wsdl-message
    private String wsdlMessage;

    @Override
    public String getWSDLMessage() {

        return wsdlMessage;
    }

    public void setConstructorParameterOrder(ConstructorParameterOrder constructorParameterOrder) {

        // A null argument is ignored and the previous order stays. Each non-null call adds another
        // child, and the field then points to the latest one.
        if (constructorParameterOrder != null) {
            this.addModelElement(constructorParameterOrder);
            this.constructorParameterOrder = constructorParameterOrder;
        }
    }

    public void setExceptionType(String exceptionType) {

        this.exceptionType = exceptionType;
    }

    public void setWSDLMessage(String wsdlMessage) {

        this.wsdlMessage = wsdlMessage;
    }

}
