/*
 * Models an inbound resource adapter whose message listeners live as children in the inherited
 * namespace. getMessageListeners filters those children with a TypePredicate on the
 * MessageListener interface, which is looked up by name once and cached in a static field. accept
 * visits the adapter and then its children.
 */
package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.InboundResourceAdapter;
import com.obnefen.eas.api.metamodel.MessageListener;
import com.obnefen.eas.api.metamodel.MetaModelVisitor;
import com.obnefen.eas.api.metamodel.TypePredicate;

public class DefaultInboundResourceAdapter extends AbstractNamespace implements InboundResourceAdapter {

    public void accept(MetaModelVisitor visitor) {

        visitor.visit(this);
        this.visitChildren(visitor);
    }
    static Class messageListenerClass;

    public MessageListener[] getMessageListeners() {

        try {
            if (DefaultInboundResourceAdapter.messageListenerClass == null) {
                DefaultInboundResourceAdapter.messageListenerClass = Class.forName("com.obnefen.eas.api.metamodel.MessageListener");
            }

            return (MessageListener[]) this.selectModelElements(new TypePredicate(DefaultInboundResourceAdapter.messageListenerClass), new MessageListener[0]);
        } catch (ClassNotFoundException e) {
            // The checked lookup failure is rethrown as an unchecked NoClassDefFoundError.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
