/*
 * An EJB reference: Session or Entity type, local or remote, the home and component interface
 * names for each view, an ejb-link name with getEjbLinkValue returning an EjbComponent, and a JNDI
 * name.
 */
package com.obnefen.eas.api.metamodel;

/**
 * Model interface of DefaultEjbReference.
 */
public interface EjbReference extends J2EEComponentReference {
	String EJB_REF_TYPE_SESSION = "Session";
	String EJB_REF_TYPE_ENTITY = "Entity";

	void setType(String type);
	String getType();
	void setLocal(boolean isLocal);
	boolean isLocal();
	void setHomeName(String homeName);
	String getHomeName();
	void setRemoteName(String remoteName);
	String getRemoteName();
	void setLocalHomeName(String localHomeName);
	String getLocalHomeName();
	void setLocalName(String localName);
	String getLocalName();
	void setEjbLinkName(String linkName);
	String getEjbLinkName();
	EjbComponent getEjbLinkValue();
	void setJndiName(String jndiName);
	String getJndiName();
}
