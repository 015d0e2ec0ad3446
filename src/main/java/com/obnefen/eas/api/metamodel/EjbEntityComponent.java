/*
 * Adds the entity traits to every bean: a primary key class, a persistence type with a getter
 * only, and a reentrant flag.
 */
package com.obnefen.eas.api.metamodel;

/**
 * Model interface of AbstractEjbEntityComponent.
 */
public interface EjbEntityComponent extends EjbComponent {
	String PERSISTENCE_TYPE_BEAN = "Bean";
	String PERSISTENCE_TYPE_CONTAINER = "Container";

	void setPrimarykeyClass(Class clazz);
	Class getPrimarykeyClass();
	String getPersistenceType();
	void setReentrant(boolean b);
	boolean isReentrant();
}
