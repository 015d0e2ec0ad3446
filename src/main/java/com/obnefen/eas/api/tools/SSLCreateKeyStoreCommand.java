/*
 * Describes a keystore to create by its name, type, file path, truststore flag and local flag.
 */
package com.obnefen.eas.api.tools;

public interface SSLCreateKeyStoreCommand extends ManagementCommand {

	public void setName (String newname);
	public String getName ();
	public void setType(String newtype);
	public String getType();
	public void setPath(String newpath);
	public String getPath();
	public void setTrustStore(boolean newtruststore);
	public boolean isTrustStore();
	/**
	 * Same signature as ManagementCommand.setPassword, so the keystore password and the Management
	 * EJB lookup password are one property.
	 */
	public void setPassword(String newpassword);
	public String getPassword();
	public void setLocal(boolean localkeystore);
	public boolean isLocal();
	
}
