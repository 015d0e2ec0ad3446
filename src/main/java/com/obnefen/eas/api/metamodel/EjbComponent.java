/*
 * The common model of an enterprise bean: its classes and interfaces, JNDI names of its homes and
 * destination, its operations, references, environment entries and message destinations, security
 * settings, pool sizing and clustering. The three is...Component queries let callers tell entity,
 * session and message-driven beans apart through this type alone.
 */
package com.obnefen.eas.api.metamodel;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * Model interface of AbstractEjbComponent.
 */
public interface EjbComponent extends J2EEComponent, JavaCompEntriesHolder {
	/**
	 * Named values for setTransactionScope, which itself takes any String.
	 */
	String TX_SCOPE_LOCAL = "Local";
	String TX_SCOPE_DISTRIBUTED = "Distributed";

	boolean isEntityComponent();
	boolean isSessionComponent();
	boolean isMessageDrivenComponent();
	void setDisplayName(String displayName);
	String getDisplayName();
	void setSmallIcon(String smallIcon);
	String getSmallIcon();
	void setLargeIcon(String largeIcon);
	String getLargeIcon();
	void setImplementationClass(Class clazz);
	Class getImplementationClass();
	void setRemoteInterfaceClass(Class clazz);
	Class getRemoteInterfaceClass();
	void setHomeInterfaceClass(Class clazz);
	Class getHomeInterfaceClass();
	void setLocalInterfaceClass(Class clazz);
	Class getLocalInterfaceClass();
	void setLocalHomeInterfaceClass(Class clazz);
	Class getLocalHomeInterfaceClass();
	void setHomeJndiName(String jndiname);
	String getHomeJndiName();
	void setLocalHomeJndiName(String jndiname);
	String getLocalHomeJndiName();
	void setDestinationJndiName(String jndiname);
	String getDestinationJndiName();
	/**
	 * Operations can be listed all at once or filtered by a Predicate, and a single one looked up
	 * by Predicate, by reflective Method or by selector string.
	 */
	EjbOperation[] getOperations();
	EjbOperation[] getOperations(Predicate predicate);
	EjbOperation getOperation(Predicate predicate);
	EjbOperation getOperation(Method method);
	EjbOperation getOperation(String selector);
	void setTransactionScope(String scope);
	String getTransactionScope();
	/**
	 * Each reference list has set (whole array), unset, add and remove forms; the same pattern
	 * repeats for resource references, environment entries and message destinations.
	 */
	void setEjbReferences(EjbReference[] refs);
	void unsetEjbReferences();
	void addEjbReference(EjbReference ref);
	void removeEjbReference(EjbReference oldref);
	void setResourceReferences(ResourceReference[] refs);
	void unsetResourceReferences();
	void addResourceReference(ResourceReference ref);
	void removeResourceReference(ResourceReference oldref);
	void setEnvironmentEntries(EnvironmentEntry[] entries);
	void unsetEnvironmentEntries();
	void addEnvironmentEntry(EnvironmentEntry entry);
	void removeEnvironmentEntry(EnvironmentEntry entry);
	void setMessageDestinations(MessageDestination[] entries);
	MessageDestination[] getMessageDestinations();
	void unsetMessageDestinations();
	void addMessageDestination(MessageDestination entry);
	void removeMessageDestination(MessageDestination entry);
	/**
	 * The run-as identity is a SecurityRole, with a separate run-as principal name string.
	 */
	void setRunAsIdentity(SecurityRole roleName);
	SecurityRole getRunAsIdentity();
	void setRunAsPrincipalName(String runAsPrincipalName);
	String getRunAsPrincipalName();
	/**
	 * Role mappings are keyed by role name string and yield SecurityRole objects; the whole map
	 * can also be replaced through setSecurityRoleMap.
	 */
	void addSecurityRoleMapping(String roleName, SecurityRole role);
	SecurityRole getSecurityRoleMapping(String roleName);
	void setSecurityRoleMap(Map securityRoleMap);
	Map getSecurityRoleMap();
	void setIORSecurityConfig(IORSecurityConfig config);
	IORSecurityConfig getIORSecurityConfig();
	/**
	 * Pool sizes and the idle timeout are plain ints; setIdleTimeout names its parameter secs.
	 */
	void setMaxPoolSize(int size);
	int getMaxPoolSize();
	void setDefaultPoolSize(int size);
	int getDefaultPoolSize();
	void setIdleTimeout(int secs);
	int getIdleTimeout();
	void setClustered(boolean clustered);
	boolean isClustered();
	void setCallRouterClassName(String callRouterClassName);
	String getCallRouterClassName();
	void setWebserviceEndpoint(WebserviceEndpoint webserviceEndpoint);
	WebserviceEndpoint getWebserviceEndpoint();
	void addWebServiceReference(WebServiceReference webServiceRef);
	MessageDestinationReference[] getMessageDestinationReferences();
}
