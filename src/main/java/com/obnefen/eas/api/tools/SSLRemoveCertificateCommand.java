/*
 * Names the certificate to remove and the keystore that holds it, together with that keystore's
 * password.
 */
package com.obnefen.eas.api.tools;

public interface SSLRemoveCertificateCommand extends ManagementCommand {
	
	public String getName();
	public void setName(String newname);
	
	public String getKeyStoreName();
	public void setKeyStoreName(String kstorename);
		
	public String getKeyStorePassword();
	public void setKeyStorePassword(String kstorepass);
	
}
