/*
 * Holds a mail resource's sender address and mail host as plain strings.
 */
package com.obnefen.eas.api.metamodel;

/**
 * Model interface of DefaultMailResourceConf.
 */
public interface MailResourceConf extends ModelElement {
	void setMailFrom(String mailFrom);
	String getMailFrom();
	void setMailHost(String mailHost);
	String getMailHost();
}
