/*
 * Identifies the keystore to remove by its name alone.
 */
package com.obnefen.eas.api.tools;

public interface SSLRemoveKeyStoreCommand extends ManagementCommand {
	
	public void setName (String newname);
	public String getName ();
	
}
