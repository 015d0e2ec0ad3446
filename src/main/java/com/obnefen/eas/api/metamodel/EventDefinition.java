package com.obnefen.eas.api.metamodel;

/**
 * Model interface of DefaultEventDefinition.
 */
public interface EventDefinition extends ModelElement {
	void setEventClass(Class eventClass);
	Class getEventClass();
}
