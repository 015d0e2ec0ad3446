/*
 * Holds the deployment description of one EJB as a mutable bean: display name and icons, the
 * implementation and interface classes, JNDI names, transaction scope, run-as and role mappings,
 * pooling, clustering and web service settings. Operations, web service references, message
 * destination references and the other reference kinds are read back by passing a predicate to the
 * inherited selectModelElements or selectModelElement. setIORSecurityConfig, setWebserviceEndpoint
 * and addWebServiceReference add to those inherited elements. EJB references, resource references,
 * environment entries and message destinations are also kept in lazily created lists that each set
 * method clears and then refills through its add method.
 */
package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.EjbComponent;
import com.obnefen.eas.api.metamodel.EjbOperation;
import com.obnefen.eas.api.metamodel.EjbReference;
import com.obnefen.eas.api.metamodel.EnvironmentEntry;
import com.obnefen.eas.api.metamodel.IORSecurityConfig;
import com.obnefen.eas.api.metamodel.MessageDestination;
import com.obnefen.eas.api.metamodel.MessageDestinationReference;
import com.obnefen.eas.api.metamodel.ModelElement;
import com.obnefen.eas.api.metamodel.Predicate;
import com.obnefen.eas.api.metamodel.ResourceReference;
import com.obnefen.eas.api.metamodel.SecurityRole;
import com.obnefen.eas.api.metamodel.TypePredicate;
import com.obnefen.eas.api.metamodel.WebServiceReference;
import com.obnefen.eas.api.metamodel.WebserviceEndpoint;
import com.obnefen.util.MethodUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Category;

public abstract class AbstractEjbComponent extends AbstractJ2EEComponent implements EjbComponent
{
    /*
     *  static
     */
    private static final Category log
        = Category.getInstance(AbstractEjbComponent.class.getName());

    /**
     * Matches EjbOperations by their selector.
     */
    public class SelectorPredicate implements Predicate
    {
        /**
         * Compared with equals rather than by reference, so a selector built separately by
         * MethodUtil can match. A null selector throws NullPointerException as soon as an
         * EjbOperation is evaluated.
         */
        String selector;
        SelectorPredicate(String selector)
        {
            this.selector = selector;
        }

        /**
         * True only for an EjbOperation whose getSelector() equals this selector. Any other
         * object, including null, yields false without the selector being touched.
         */
        public boolean eval(Object arg)
        {
            if ((arg instanceof EjbOperation)
                && selector.equals(((EjbOperation) arg).getSelector()))
            {
                return true;
            }
            return false;
        }

        /**
         * Names EjbOperation as the type eval accepts, matching its instanceof test.
         */
        public Class baseType()
        {
            return EjbOperation.class;
        }
    }

    /*
     *  Member variables
     */

    // Misc
    protected String displayName;
    protected String smallIcon;
    protected String largeIcon;

    // Classname(s)
    protected Class implementationClass;
    protected Class remoteInterfaceClass;
    protected Class homeInterfaceClass;
    protected Class localInterfaceClass;
    protected Class localHomeInterfaceClass;

    // JNDI name references
    protected String homeJndiName;
    protected String localHomeJndiName;
    protected String destinationJndiName;

    // Transaction and security
    protected String transactionScope;
    protected SecurityRole runAsIdentity;
    protected String runAsPrincipalName;
    /**
     * Keyed by role name and starts as an empty HashMap, so addSecurityRoleMapping works without
     * setup. setSecurityRoleMap replaces this instance, and a null replacement makes both mapping
     * methods throw NullPointerException.
     */
    protected Map securityRoleMap = new HashMap();
    protected IORSecurityConfig iorsecurityconfig;

    // Pooling
    protected int maxPoolSize = 20;
    /**
     * These pool values apply until their setters run: a maximum of 20, a default of 1 and an idle
     * timeout of 0. The setters store any int, including negatives, without checks.
     */
    protected int defaultPoolSize = 1;
    protected int idleTimeOut = 0;

    // Anything web service related
    protected WebserviceEndpoint webserviceEndpoint;

    // Stuff related to clustering
    protected boolean clustered = false;
    /**
     * Only stored and returned here; nothing in this class loads the named class.
     */
    protected String callRouterClassName;

    // Reference holders
    protected List ejbRefs;
    /**
     * ejbRefs and these three lists stay null until the first add creates them through the
     * matching ensure method, and each unset method sets them back to null. Subclass code reading
     * the fields directly must therefore handle null.
     */
    protected List resourceRefs;
    protected List environmentEntries;
    protected List messageDestinations;

    /*
     *  Constructors
     */
    public AbstractEjbComponent()
    {
    }

    /*
     *  Implementation
     */
    public boolean isEntityComponent()
    {
        // Defaults for the three kind tests. AbstractEjbEntityComponent and
        // AbstractEjbSessionComponent override the entity and session tests to return true.
        return false;
    }

    public boolean isSessionComponent()
    {
        return false;
    }

    public boolean isMessageDrivenComponent()
    {
        return false;
    }

    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public void setSmallIcon(String smallIcon)
    {
        this.smallIcon = smallIcon;
    }

    public String getSmallIcon()
    {
        return smallIcon;
    }

    public void setLargeIcon(String largeIcon)
    {
        this.largeIcon = largeIcon;
    }

    public String getLargeIcon()
    {
        return largeIcon;
    }

    public void setImplementationClass(Class clazz)
    {
        this.implementationClass = clazz;
    }

    public Class getImplementationClass()
    {
        return implementationClass;
    }

    public void setRemoteInterfaceClass(Class clazz)
    {
        this.remoteInterfaceClass = clazz;
    }

    public Class getRemoteInterfaceClass()
    {
        return remoteInterfaceClass;
    }

    public void setHomeInterfaceClass(Class clazz)
    {
        this.homeInterfaceClass = clazz;
    }

    public Class getHomeInterfaceClass()
    {
        return homeInterfaceClass;
    }

    public void setLocalInterfaceClass(Class clazz)
    {
        this.localInterfaceClass = clazz;
    }

    public Class getLocalInterfaceClass()
    {
        return localInterfaceClass;
    }

    public void setLocalHomeInterfaceClass(Class clazz)
    {
        this.localHomeInterfaceClass = clazz;
    }

    public Class getLocalHomeInterfaceClass()
    {
        return localHomeInterfaceClass;
    }

    public void setHomeJndiName(String jndiname)
    {
        this.homeJndiName = jndiname;
    }

    public String getHomeJndiName()
    {
        return homeJndiName;
    }

    public void setLocalHomeJndiName(String jndiname)
    {
        this.localHomeJndiName = jndiname;
    }

    public String getLocalHomeJndiName()
    {
        return localHomeJndiName;
    }

    public void setDestinationJndiName(String jndiname)
    {
        this.destinationJndiName = jndiname;
    }

    public String getDestinationJndiName()
    {
        return destinationJndiName;
    }

    public EjbOperation[] getOperations()
    {
        Class c = EjbOperation.class;

        // Selects the model elements accepted by a TypePredicate for EjbOperation.
        ModelElement[] m = selectModelElements(new TypePredicate(c));

        // With no match, a fresh zero-length EjbOperation array is returned.
        if (m.length == 0)
        {
            return new EjbOperation[0];
        }
        else
        {
            return (EjbOperation[]) m; 
        }
    }

    public EjbOperation[] getOperations(Predicate predicate)
    {
        // The predicate alone decides which elements come back; the typed empty array is passed as
        // the array form for the result.
        return (EjbOperation[]) selectModelElements(predicate, new EjbOperation[0]);
    }

    public EjbOperation getOperation(Predicate predicate)
    {
        // The result is cast to EjbOperation, so the predicate must only accept operations.
        return (EjbOperation) selectModelElement(predicate);
    }

    public EjbOperation getOperation(Method method)
    {
        // Builds a selector string from the reflected method with MethodUtil and delegates to the
        // string lookup. A match needs an operation whose selector equals that generated string
        // exactly.
        String selector = MethodUtil.createMethodSelector(method);
        return getOperation(selector);
    }

    public EjbOperation getOperation(String selector)
    {
        return (EjbOperation) selectModelElement(new SelectorPredicate(selector));
    }

    public void setTransactionScope(String scope)
    {
        // scope must be non-null, because equals is called on it. An equal string is replaced by
        // the constant itself; for example, a new String equal to TX_SCOPE_LOCAL is stored as the
        // TX_SCOPE_LOCAL instance, so the field only ever holds one of the two constants or its
        // initial null.
        if (scope.equals(TX_SCOPE_DISTRIBUTED))
        {
            this.transactionScope = TX_SCOPE_DISTRIBUTED;
        }
        else if (scope.equals(TX_SCOPE_LOCAL))
        {
            this.transactionScope = TX_SCOPE_LOCAL;
        }
        else
        {
            // Any other value throws, and the previous scope is left unchanged.
            throw new IllegalArgumentException(
                 "transactionScope must be one of { "
                + TX_SCOPE_DISTRIBUTED + ", " + TX_SCOPE_LOCAL + "}");
        }
    }

    public String getTransactionScope()
    {
        return transactionScope;
    }

    /**
     * Called by addEjbReference before every insert, so the list exists only once something has
     * been added.
     */
    protected void ensureEjbReferencesContainer()
    {
        if (ejbRefs == null)
        {
            ejbRefs = new ArrayList();
        }
    }
    
    public void setEjbReferences(EjbReference[] refs)
    {
        // Clearing first makes this a replace, not a merge: old references are dropped, then each
        // array element is appended in order, including null or repeated ones. A null array throws
        // NullPointerException after the old list is already gone.
        unsetEjbReferences();
        for (int n = 0; n < refs.length; n++)
        {
            addEjbReference(refs[n]);
        }
    }

    public EjbReference[] getEjbReferences()
    {
        Class c = EjbReference.class;

        // Reads through the inherited selection with a TypePredicate for EjbReference and a typed
        // empty array.
        return (EjbReference[]) selectModelElements(new TypePredicate(c), new EjbReference[0]);
    }

    public void unsetEjbReferences()
    {
        // Drops the whole list rather than emptying it; the next add creates a new one.
        this.ejbRefs = null;
    }
    
    public void addEjbReference(EjbReference ref)
    {
        ensureEjbReferencesContainer();
        // ArrayList keeps insertion order and accepts duplicates and null.
        ejbRefs.add(ref);
    }

    public void removeEjbReference(EjbReference oldref)
    {
        // Removing before any add, or after unset, does nothing. Otherwise only the first entry
        // equal to oldref is removed.
        if (ejbRefs != null)
        {
            ejbRefs.remove(oldref);
        }
    }

    protected void ensureResourceReferencesContainer()
    {
        if (resourceRefs == null)
        {
            resourceRefs = new ArrayList();
        }
    }
    
    public void setResourceReferences(ResourceReference[] refs)
    {
        // Uses the same replace steps as setEjbReferences; a null array throws only after the old
        // list has been discarded.
        unsetResourceReferences();
        for (int n = 0; n < refs.length; n++)
        {
            addResourceReference(refs[n]);
        }
    }

    public ResourceReference[] getResourceReferences()
    {
        Class c = ResourceReference.class;

        return (ResourceReference[]) selectModelElements(new TypePredicate(c), new ResourceReference[0]);
    }

    public void unsetResourceReferences()
    {
        this.resourceRefs = null;
    }

    public void addResourceReference(ResourceReference ref)
    {
        ensureResourceReferencesContainer();
        resourceRefs.add(ref);
    }

    public void removeResourceReference(ResourceReference oldref)
    {
        if (resourceRefs != null)
        {
            resourceRefs.remove(oldref);
        }
    }

    protected void ensureEnvironmentEntriesContainer()
    {
        if (environmentEntries == null)
        {
            environmentEntries = new ArrayList();
        }
    }
    
    public void setEnvironmentEntries(EnvironmentEntry[] entries)
    {
        // Replaces rather than merges, as setEjbReferences does.
        unsetEnvironmentEntries();
        for (int n = 0; n < entries.length; n++)
        {
            addEnvironmentEntry(entries[n]);
        }
    }

    public EnvironmentEntry[] getEnvironmentEntries()
    {
        Class c = EnvironmentEntry.class;
       
        return (EnvironmentEntry[]) selectModelElements(new TypePredicate(c), new EnvironmentEntry[0]);
    }
    
    public void unsetEnvironmentEntries()
    {
        this.environmentEntries = null;
    }

    public void addEnvironmentEntry(EnvironmentEntry entry)
    {
        ensureEnvironmentEntriesContainer();
        environmentEntries.add(entry);
    }

    public void removeEnvironmentEntry(EnvironmentEntry entry)
    {
        if (environmentEntries != null)
        {
            environmentEntries.remove(entry);
        }
    }    

    protected void ensureMessageDestinationsContainer()
    {
        if (messageDestinations == null)
        {
            messageDestinations = new ArrayList();
        }
    }
    
    public void setMessageDestinations(MessageDestination[] entries)
    {
        // Replaces rather than merges, as setEjbReferences does.
        unsetMessageDestinations();
        for (int n = 0; n < entries.length; n++)
        {
            addMessageDestination(entries[n]);
        }
    }

    public MessageDestination[] getMessageDestinations()
    {
        Class c = MessageDestination.class;
       
        return (MessageDestination[]) selectModelElements(new TypePredicate(c), new MessageDestination[0]);
    }
    
    public void unsetMessageDestinations()
    {
        this.messageDestinations = null;
    }

    public void addMessageDestination(MessageDestination entry)
    {
        ensureMessageDestinationsContainer();
        messageDestinations.add(entry);
    }

    public void removeMessageDestination(MessageDestination entry)
    {
        if (messageDestinations != null)
        {
            messageDestinations.remove(entry);
        }
    }    

    public void setRunAsIdentity(SecurityRole roleName)
    {
        this.runAsIdentity = roleName;
    }

    public SecurityRole getRunAsIdentity()
    {
        return runAsIdentity;
    }

    public void setRunAsPrincipalName(String runAsPrincipalName)
    {
        this.runAsPrincipalName = runAsPrincipalName;
    }

    public String getRunAsPrincipalName()
    {
        return runAsPrincipalName;
    }
    
    public void addSecurityRoleMapping(String roleName, SecurityRole role)
    {
        // Follows HashMap rules: a second mapping for the same name overwrites the first, and a
        // null name is accepted as a key.
        securityRoleMap.put(roleName, role);
    }

    public SecurityRole getSecurityRoleMapping(String roleName)
    {
        // Returns null for a name that was never mapped.
        return (SecurityRole) securityRoleMap.get(roleName);
    }
    
    public void setSecurityRoleMap(Map securityRoleMap)
    {
        // Stores the caller's map itself, so later mappings go into that map.
        this.securityRoleMap = securityRoleMap;
    }
    
    public Map getSecurityRoleMap()
    {
        // Returns the internal map, so changes made through it affect later lookups.
        return securityRoleMap;
    }

    public void setIORSecurityConfig(IORSecurityConfig config)
    {
        // The old config is removed from the model elements before the new one is added, so the
        // elements hold at most one config set through this method. Passing null removes the
        // current one and clears the field.
        if (this.iorsecurityconfig != null)
        {
            removeModelElement(this.iorsecurityconfig);
        }
        if (config != null)
        {
            addModelElement(config);
        }
        this.iorsecurityconfig = config;
    }

    public IORSecurityConfig getIORSecurityConfig()
    {
        return iorsecurityconfig;
    }
    
    public void setMaxPoolSize(int size)
    {
        this.maxPoolSize = size;
    }
    
    public int getMaxPoolSize()
    {
        return this.maxPoolSize;
    }

    public void setDefaultPoolSize(int size)
    {
        this.defaultPoolSize = size;
    }

    public int getDefaultPoolSize()
    {
        return this.defaultPoolSize;
    }

    public void setIdleTimeout(int secs)
    {
        this.idleTimeOut = secs;
    }
    
    public int getIdleTimeout()
    {
        return this.idleTimeOut;
    }
    
    public void setClustered(boolean clustered)
    {
        this.clustered = clustered;
    }
    
    public boolean isClustered()
    {
        return this.clustered;
    }
    
    public void setCallRouterClassName(String callRouterClassName)
    {
        this.callRouterClassName = callRouterClassName;
    }
    
    public String getCallRouterClassName()
    {
        return this.callRouterClassName;
    }
    
    // ws stuff
    public void setWebserviceEndpoint(WebserviceEndpoint webserviceEndpoint)
    {
        // A null endpoint is ignored, leaving any current endpoint in place. A non-null one is
        // stored and also added as a model element.
        if (webserviceEndpoint != null)
        {
            this.webserviceEndpoint = webserviceEndpoint;
            addModelElement(webserviceEndpoint);
        }
    }
    
    public WebserviceEndpoint getWebserviceEndpoint()
    {
        return webserviceEndpoint;
    }
    
    // ws-client references, shared by all sub classes
    public void addWebServiceReference(WebServiceReference webServiceRef)
    {
        // Null is ignored. Each non-null reference becomes a model element, which
        // getWebServiceReferences then selects by type.
        if (webServiceRef != null)
        {
            addModelElement(webServiceRef);
        }
    }

    public WebServiceReference[] getWebServiceReferences()
    {
        Class c = WebServiceReference.class;
       
        return (WebServiceReference[]) selectModelElements(new TypePredicate(c), new WebServiceReference[0]);
    }

    public MessageDestinationReference[] getMessageDestinationReferences()
    {
        Class c = MessageDestinationReference.class;

        return (MessageDestinationReference[]) selectModelElements(new TypePredicate(c), new MessageDestinationReference[0]);
    }
}
