/*
 * Session bean model: the transaction type, Bean or Container, is settable, while the session
 * type, Stateful or Stateless, has only a getter.
 */
package com.obnefen.eas.api.metamodel;

/**
 * Model interface of AbstractEjbSessionComponent.
 */
public interface EjbSessionComponent extends EjbComponent {
	String SESSION_TYPE_STATEFUL = "Stateful";
	String SESSION_TYPE_STATELESS = "Stateless";
	String TX_TYPE_BEAN = "Bean";
	String TX_TYPE_CONTAINER = "Container";

	void setTransactionType(String type);
	String getTransactionType();
	String getSessionType();
}
