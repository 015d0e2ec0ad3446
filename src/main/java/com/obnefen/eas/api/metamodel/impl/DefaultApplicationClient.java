/*
 * Models an application client module. checkElement admits only the five reference kinds and
 * throws IllegalArgumentException for null or for any other element type. Each reference getter
 * filters the children with a TypePredicate built on an interface resolved by name once and cached
 * in a static field. accept passes this module to the visitor before its children.
 */
package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.ApplicationClient;
import com.obnefen.eas.api.metamodel.EjbReference;
import com.obnefen.eas.api.metamodel.EnvironmentEntry;
import com.obnefen.eas.api.metamodel.MessageDestinationReference;
import com.obnefen.eas.api.metamodel.MetaModelVisitor;
import com.obnefen.eas.api.metamodel.ModelElement;
import com.obnefen.eas.api.metamodel.ResourceReference;
import com.obnefen.eas.api.metamodel.TypePredicate;
import com.obnefen.eas.api.metamodel.WebServiceReference;

/**
 * Application client module, packaged as a jar. Its children are EJB, resource, environment entry,
 * web service and message destination references, each read back by type.
 */
public class DefaultApplicationClient
  extends AbstractJ2EEModule
  implements ApplicationClient {
    /**
     * Held as loaded Class objects supplied by the caller; nothing here checks them.
     */
    protected Class mainClass;
    protected Class loginCallbackHandlerClass;

    /**
     * For example, a SecurityRole child is rejected with a message naming both this class and the
     * SecurityRole's class.
     */
    protected void checkElement(ModelElement me) {

        if (me == null) {
            throw new IllegalArgumentException(getClass().getName() + " null element inserted");
        }

        if ( me instanceof EjbReference




             || me instanceof ResourceReference




             || me instanceof EnvironmentEntry




             || me instanceof WebServiceReference
             || me instanceof MessageDestinationReference) {
            return;
        }
        throw new IllegalArgumentException(getClass().getName() + " can't contain model elements of type: " + me.getClass().getName());
    }


    public void setMainClass(Class clazz) {
        this.mainClass = clazz;
    }

    public Class getMainClass() {
        return this.mainClass;
    }

    public void setLoginCallbackHandlerClass(Class clazz) {
        this.loginCallbackHandlerClass = clazz;
    }

    public Class getLoginCallbackHandlerClass() {
        return this.loginCallbackHandlerClass;
    }

    public void accept(MetaModelVisitor visitor) {
        // Visits this module first, then its children.
        visitor.visit(this);
        visitChildren(visitor);
    }


    public EjbReference[] getEjbReferences() {

        Class cls = getEJBReferenceClass();

        // The empty array gives selectModelElements the element type for the result array.
        return (EjbReference[])selectModelElements(new TypePredicate(cls), new EjbReference[0]);
    }


    public ResourceReference[] getResourceReferences() {

        Class cls = getResourceReferenceClass();

        return (ResourceReference[])selectModelElements(new TypePredicate(cls), new ResourceReference[0]);
    }


    public EnvironmentEntry[] getEnvironmentEntries() {

        Class cls = getEnvironmentEntryClass();

        return (EnvironmentEntry[])selectModelElements(new TypePredicate(cls), new EnvironmentEntry[0]);
    }

    public String getArchivePostfix() {
        return ".jar";
    }

    /**
     * A null reference is silently ignored here instead of reaching addModelElement.
     */
    public void addWebServiceReference(WebServiceReference webServiceRef) {
        if (webServiceRef != null) {
            this.addModelElement(webServiceRef);
        }
    }

    public WebServiceReference[] getWebServiceReferences() {

        Class refClass = getWebServiceReferenceClass();
        WebServiceReference[] result = (WebServiceReference[])this.selectModelElements(new TypePredicate(refClass),
            new WebServiceReference[0]);

        return result;
    }
    
    public MessageDestinationReference[] getMessageDestinationReferences() {

        Class refClass = getMessageDestinationReferenceClass();
        MessageDestinationReference[] result = (MessageDestinationReference[])this.selectModelElements(new TypePredicate(refClass),
            new MessageDestinationReference[0]);

        return result;
    }


    // Cached class lookups
    static Class ejbReferenceClass;
    static Class resourceReferenceClass;
    static Class environmentEntryClass;
    static Class webServiceReferenceClass;
    static Class messageDestinationReferenceClass;

    /**
     * Loaded on first use and cached; a missing class becomes NoClassDefFoundError. The four
     * lookups below work the same way, and racing first calls just repeat the lookup.
     */
    private static Class getEJBReferenceClass() {
        if (ejbReferenceClass == null) {
            Class class1;
			try {
				class1 = Class.forName("com.obnefen.eas.api.metamodel.EjbReference");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
            ejbReferenceClass = class1;
        }
        return ejbReferenceClass;
    }

    private static Class getResourceReferenceClass() {
        if (resourceReferenceClass == null) {
            Class class1;
			try {
				class1 = Class.forName("com.obnefen.eas.api.metamodel.ResourceReference");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
            resourceReferenceClass = class1;
        }
        return resourceReferenceClass;
    }

    private static Class getEnvironmentEntryClass() {
        if (environmentEntryClass == null) {
            Class class1;
			try {
				class1 = Class.forName("com.obnefen.eas.api.metamodel.EnvironmentEntry");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
            environmentEntryClass = class1;
        }
        return environmentEntryClass;
    }

    private static Class getWebServiceReferenceClass() {
        if (webServiceReferenceClass == null) {
            Class class1;
			try {
				class1 = Class.forName(
					"com.obnefen.eas.api.metamodel.WebServiceReference");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
            webServiceReferenceClass = class1;
        }
        return webServiceReferenceClass;
    }
    
    private static Class getMessageDestinationReferenceClass() {
        if (messageDestinationReferenceClass == null) {
            Class class1;
			try {
				class1 = Class.forName(
					"com.obnefen.eas.api.metamodel.MessageDestinationReference");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
            messageDestinationReferenceClass = class1;
        }
        return messageDestinationReferenceClass;
    }
    

}
