/*
 * Takes an SSLKeyStore object to apply; nothing here reads it back.
 */
package com.obnefen.eas.api.tools;

import com.obnefen.eas.security.SSLKeyStore;

public interface SSLChangeKeystoreCommand extends ManagementCommand {
	
	public void setSSLKeystore(SSLKeyStore newstore);
}
