/*
 * Authentication mechanism model element that records a type name and a credential interface
 * class. Visiting reaches only this element.
 */
package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.AuthenticationMechanism;
import com.obnefen.eas.api.metamodel.MetaModelVisitor;

public class DefaultAuthenticationMechanism extends AbstractModelElement
                                        implements AuthenticationMechanism {
    protected Class credentialInterface;

    //the type is stored as the element name
    public void setType(String type) {
        // Because the type is the element name, calling setName on this element also changes
        // getType.
        this.setName(type);
    }

    public String getType() {
        return this.getName();
    }

    public void setCredentialInterface(Class clazz) {
        this.credentialInterface = clazz;
    }

    public Class getCredentialInterface() {
        return this.credentialInterface;
    }


    public void accept(MetaModelVisitor v) {
        v.visit(this);
    }

}
