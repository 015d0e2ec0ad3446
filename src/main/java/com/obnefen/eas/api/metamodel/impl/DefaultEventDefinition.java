/*
 * Records an event definition as one Class value that callers set and read; accept passes only
 * this element to the visitor, with no child traversal.
 */
package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.EventDefinition;
import com.obnefen.eas.api.metamodel.MetaModelVisitor;

public class DefaultEventDefinition extends AbstractModelElement implements EventDefinition {

    public void accept(MetaModelVisitor visitor) {

        visitor.visit(this);
    }
    /*
     * api simple-property eventClass.
     */
    protected Class eventClass;

    public void setEventClass(Class eventClass) {

        this.eventClass = eventClass;
    }

    public Class getEventClass() {

        return this.eventClass;
    }
}
