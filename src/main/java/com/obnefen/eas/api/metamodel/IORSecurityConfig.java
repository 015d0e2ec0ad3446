/*
 * Holds IOR security settings, each with a getter and a setter: four transport values, an
 * authentication method, a realm and a required flag, a SAS caller-propagation value, and two IIOP
 * ports.
 */
package com.obnefen.eas.api.metamodel;

/**
 * Model interface of DefaultIORSecurityConfig.
 */
public interface IORSecurityConfig extends ModelElement {
	void setTransportIntegrity(String value);
	String getTransportIntegrity();
	void setTransportConfidentiality(String value);
	String getTransportConfidentiality();
	void setTransportTrustInTarget(String value);
	String getTransportTrustInTarget();
	void setTransportTrustInClient(String value);
	String getTransportTrustInClient();
	void setASAuthMethod(String method);
	String getASAuthMethod();
	void setASRealm(String realm);
	String getASRealm();
	void setASRequired(boolean val);
	boolean getASRequired();
	void setSASCallerPropagation(String value);
	String getSASCallerPropagation();
	/**
	 * The plain and SSL IIOP ports are separate int properties, and this interface sets no range
	 * or default for either.
	 */
	void setIIOPPort(int port);
	int getIIOPPort();
	void setSSLIIOPPort(int port);
	int getSSLIIOPPort();
}
