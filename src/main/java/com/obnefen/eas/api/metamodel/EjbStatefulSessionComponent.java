/*
 * Adds an idle time, held as a long, to stateful session beans.
 */
package com.obnefen.eas.api.metamodel;

/**
 * Model interface of DefaultEjbStatefulSessionComponent.
 */
public interface EjbStatefulSessionComponent extends EjbSessionComponent {
	void setIdleTime(long idleTime);
	long getIdleTime();
}
