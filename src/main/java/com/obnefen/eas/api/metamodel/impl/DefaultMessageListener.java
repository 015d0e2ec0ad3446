/*
 * Models a message listener as a namespace that carries its activation spec type and its message
 * listener type as plain Class properties, stored and returned without checks. Visiting reaches
 * this listener first and then its children.
 */
package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.MessageListener;
import com.obnefen.eas.api.metamodel.MetaModelVisitor;

public class DefaultMessageListener
    extends AbstractNamespace
    implements MessageListener
{
    public void accept(MetaModelVisitor visitor){
	visitor.visit(this);
	visitChildren(visitor);
    }

    protected Class activationSpecType;
    
    public void setActivationSpecType(Class activationSpecType){
	this.activationSpecType = activationSpecType;
    }
    public Class getActivationSpecType(){
	return this.activationSpecType;
    }

    protected Class messageListenerType;
    
    public void setMessageListenerType(Class messageListenerType){
	this.messageListenerType = messageListenerType;
    }
    public Class getMessageListenerType(){
	return this.messageListenerType;
    }    

}
