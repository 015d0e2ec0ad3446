/*
 * Models a message-driven EJB inside the metamodel tree. Most JMS settings (selector, acknowledge
 * mode, destination type, durability, connection factory JNDI name, subscription name) are not
 * kept in fields. They are looked up by name on each call from child ActivationConfigProperty
 * elements, so they follow those children as they are added or removed. The resource adapter
 * principal and password are fields that, when unset, are filled lazily from child resource
 * references of a JMS connection factory type and then kept. The message destination is likewise
 * resolved lazily from the destination link and cached.
 */
package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.ActivationConfigProperty;
import com.obnefen.eas.api.metamodel.EjbMessageDrivenComponent;
import com.obnefen.eas.api.metamodel.MessageDestination;
import com.obnefen.eas.api.metamodel.MessageDestinationReference;
import com.obnefen.eas.api.metamodel.MetaModelVisitor;
import com.obnefen.eas.api.metamodel.ModelElement;
import com.obnefen.eas.api.metamodel.NameTypePredicate;
import com.obnefen.eas.api.metamodel.ResourceReference;
import com.obnefen.eas.api.metamodel.TypePredicate;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class DefaultEjbMessageDrivenComponent extends AbstractEjbComponent implements EjbMessageDrivenComponent {
    private static final Logger log = LogManager.getLogger(DefaultEjbMessageDrivenComponent.class);

    // ---------------------

    protected String transactionType;
    protected String connectionFactoryPrincipal;
    protected String connectionFactoryPassword;
    protected String resourceAdapterName;
    /**
     * Defaults to 1 when the setter is never called; the setter stores any value, including zero
     * or negatives, without checks.
     */
    protected int    maxConcurrentInstances = 1;
    private   Class  messagingType;
    private   String messageDestinationLink;
    /**
     * Cache for getMessageDestination; once it is non-null the link is no longer consulted, so
     * changing the link afterwards does not change the result.
     */
    private MessageDestination messageDestination;

    // -------------------------------------------------------------------------
    // props from EjbMessageDrivenComponent
    // -------------------------------------------------------------------------

    public void setTransactionType(String transactionType) {
        // Stores the interface constant itself rather than the argument, so only the two known
        // values can ever be held. Null or any other string throws and leaves the previous value
        // in place. The field stays null until this is called.
        if (TX_TYPE_BEAN.equals(transactionType)) {
            this.transactionType = TX_TYPE_BEAN;
        } else if (TX_TYPE_CONTAINER.equals(transactionType)) {
            this.transactionType = TX_TYPE_CONTAINER;
        } else {
            throw new IllegalArgumentException("transactionType must be one of {" + TX_TYPE_BEAN + ", " + TX_TYPE_CONTAINER + "); was " + transactionType);
        }
    }

    public String getTransactionType() {
        return transactionType;
    }

    public boolean isMessageDrivenComponent() {
        return true;
    }
    
    public String getMessageSelector() {
        return getActivationConfigPropertyValue("messageSelector");
    }
    
    public String getAcknowledgeMode() {
        String s = getActivationConfigPropertyValue("acknowledgeMode");
        // With no acknowledgeMode property, "Auto-acknowledge" is returned. A property that exists
        // with a null value also yields this default, because only the looked-up string is
        // checked.
        if (s == null) {
            s = "Auto-acknowledge";
        }
        return s;
    }
    
    public String getDestinationType() {
        return getActivationConfigPropertyValue("destinationType");
    }
    
    public String getSubscriptionDurability() {
        return getActivationConfigPropertyValue("subscriptionDurability");
    }

    // -------------------------------------------------------------------------
    // props from ModelElement
    // -------------------------------------------------------------------------

    public void accept(MetaModelVisitor v) {
        // Visits this component first and its children after, so a visitor sees the bean before
        // its activation config properties and references.
        v.visit(this);
        visitChildren(v);
    }

    // -------------------------------------------------------------------------

    public String getConnectionFactoryJndiName() {
        return getActivationConfigPropertyValue("connectionFactoryJndiName");
    }

    public void setResourceAdapterPrincipal(String principal) {
        connectionFactoryPrincipal = principal;
    }

    /**
     * Returns the explicitly set principal if there is one. Otherwise it scans the child
     * ResourceReference elements for one typed javax.jms.QueueConnectionFactory or
     * javax.jms.TopicConnectionFactory and takes its user name.
     */
    public String getResourceAdapterPrincipal() {
        // Any exception during the scan is logged and swallowed, and the method returns whatever
        // the field holds at that point, possibly null.
        try {
            if (connectionFactoryPrincipal == null) {
                TypePredicate p = new TypePredicate(ResourceReference.class);
                ModelElement[] elements = selectModelElements(p);
                // The loop does not stop at a match, so when several connection factory references
                // exist the last one in child order wins. The value found is stored in the field,
                // so later calls skip the scan. If nothing matches, or the match has no user name,
                // the field stays null and the scan repeats on every call.
                for (int j = 0; j < elements.length; j++) {
                    ResourceReference ref = (ResourceReference)elements[j];
                    if ("javax.jms.QueueConnectionFactory".equals(ref.getType()) || "javax.jms.TopicConnectionFactory".equals(ref.getType())) {
                        connectionFactoryPrincipal = ref.getUsername();
                    }
                }
            }
        } catch (Exception t){ log.error("Failed to get factory principal: ",t);}

        return this.connectionFactoryPrincipal;
    }

    public void setResourceAdapterPassword(String password) {
        connectionFactoryPassword = password;
    }

    /**
     * Same lookup as getResourceAdapterPrincipal, but it takes the password from the last matching
     * connection factory reference and caches it in the field.
     */
    public String getResourceAdapterPassword() {
        try {
            if (connectionFactoryPassword == null) {
                TypePredicate p = new TypePredicate(ResourceReference.class);
                ModelElement[] elements = selectModelElements(p);
                for (int j = 0; j < elements.length; j++) {
                    ResourceReference ref = (ResourceReference)elements[j];
                    if ("javax.jms.QueueConnectionFactory".equals(ref.getType()) || "javax.jms.TopicConnectionFactory".equals(ref.getType())) {
                        connectionFactoryPassword = ref.getPassword();
                    }
                }
            }
        } catch (Exception t){ log.error("Failed to get factory principal: ",t);}

        return this.connectionFactoryPassword;
    }

    public String getDurableSubscriptionName() {
        return getActivationConfigPropertyValue("subscriptionName");
    }
    
    public ActivationConfigProperty[] getActivationConfigProperties() {
        // The cast relies on selectModelElements returning an array of the type passed in, here
        // ActivationConfigProperty[].
        return (ActivationConfigProperty[])selectModelElements(new TypePredicate(ActivationConfigProperty.class), new ActivationConfigProperty[0]);
    }

    public ActivationConfigProperty getActivationConfigProperty(String name) {
        return(ActivationConfigProperty)selectModelElement(new NameTypePredicate(name, ActivationConfigProperty.class));
    }

    /**
     * Returns null both when no property of that name exists and when the property's value is
     * null, so callers cannot tell the two apart.
     */
    public String getActivationConfigPropertyValue(String name) {
        ActivationConfigProperty prop = getActivationConfigProperty(name);
        if (prop == null) {
            return null;
        } else {
            return prop.getValue();
        }
    }

    public void setResourceAdapterName(String adapterName) {
        resourceAdapterName = adapterName;
    }

    // -------------------------------------------------------------------------
    
    public String getResourceAdapterName() {
        return resourceAdapterName;
    }
    
    // -------------------------------------------------------------------------
    
    public void setMessagingType(Class messagingType) {
        this.messagingType = messagingType;
    }
    
    // -------------------------------------------------------------------------
    
    public Class getMessagingType() {
        return messagingType;
    }

    // -------------------------------------------------------------------------

    public void setMessageDestinationLink(String link) {
        messageDestinationLink = link;
    }
    
    // -------------------------------------------------------------------------
    
    public String getMessageDestinationLink() {
        return messageDestinationLink;
    }
    
    // -------------------------------------------------------------------------
    
    public MessageDestination getMessageDestination() {
        // Resolution order: a cached destination wins, then a missing link gives null, and only
        // after that is the link resolved.
        if (messageDestination != null) return messageDestination;
        if (messageDestinationLink == null) return null;
        
        // Resolve the link through a temporary reference attached to this component
        MessageDestinationReference ref = new DefaultMessageDestinationReference();
        ref.setDestinationLink(messageDestinationLink);
        this.addModelElement(ref);
        this.messageDestination = ref.getDestinationLinkValue();
        removeModelElement(ref);
        
        return messageDestination;
    }
    
    // -------------------------------------------------------------------------
    
    public void setMessageDestination(MessageDestination destination) {
        // The destination is both cached and added as a child. Passing null only clears the cache,
        // so the next get falls back to resolving the link, and a destination child added earlier
        // stays attached.
        messageDestination = destination;
        if (destination != null) addModelElement(destination);
    }
    
    // -------------------------------------------------------------------------

    public Map getActivationConfig() {
        // Builds a snapshot map from name to value; if two properties share a name, the later one
        // in the array overwrites the earlier. The returned map cannot be modified and does not
        // follow later changes to the children.
        Map map = new HashMap();
        ActivationConfigProperty[] props = getActivationConfigProperties();
        for (int i=0; i<props.length; i++) { 
            map.put(props[i].getName(), props[i].getValue());
        }
        return Collections.unmodifiableMap(map);
    }

    public void setMaxConcurrentInstances(int maxInstances) {
        maxConcurrentInstances = maxInstances;
    }

    public int getMaxConcurrentInstances() {
        return maxConcurrentInstances;
    }
}
