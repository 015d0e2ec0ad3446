/*
 * Describes a resource reference: its type, authorization, JNDI name, username and password, and
 * sharing scope, plus kind tests for URL, mail, JMS and JDBC resources and a mail configuration.
 */
package com.obnefen.eas.api.metamodel;

/**
 * Model interface of DefaultResourceReference.
 */
public interface ResourceReference extends Namespace {
	/**
	 * Constants for the two authorization values that this interface names.
	 */
	String AUTHORIZATION_CONTAINER = "Container";
	String AUTHORIZATION_APPLICATION = "Application";

	void setType(String type);
	String getType();
	void setAuthorization(String authorization);
	String getAuthorization();
	void setJndiName(String jndiName);
	String getJndiName();
	void setUsername(String username);
	String getUsername();
	void setPassword(String password);
	String getPassword();
	void setSharingScope(String sharingScope);
	String getSharingScope();
	boolean isURLResource();
	boolean isMailResource();
	boolean isJMSResource();
	boolean isJDBCResource();
	MailResourceConf getMailResourceConf();
}
