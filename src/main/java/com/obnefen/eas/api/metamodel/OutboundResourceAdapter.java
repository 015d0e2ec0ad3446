/*
 * Holds a transaction support level and a reauthentication flag, and exposes security permissions,
 * authentication mechanisms and connection definitions through getters only.
 */
package com.obnefen.eas.api.metamodel;

/**
 * Model interface of DefaultOutboundResourceAdapter.
 */
public interface OutboundResourceAdapter extends Namespace {
	void setTransactionSupportLevel(String transactionSupportLevel);
	String getTransactionSupportLevel();
	void setReauthenticationSupport(boolean reauthenticationSupport);
	boolean getReauthenticationSupport();
	SecurityPermission[] getSecurityPermissions();
	AuthenticationMechanism[] getAuthenticationMechanisms();
	ConnectionDefinition[] getConnectionDefinitions();
}
