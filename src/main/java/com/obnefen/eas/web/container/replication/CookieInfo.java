/*
 * Describes where a clustered session lives: a primary server name, backup server names, and
 * whether backups are configured.
 */
package com.obnefen.eas.web.container.replication;

public interface CookieInfo {

	public void setPrimaryServerName(String name);
	public String getPrimaryServerName();
	public void setBackupServerNames(String[] names);
	public String[] getBackupServerNames();	
	public boolean isBackupServersConfigured();
	public void setBackupServersConfigured(boolean b);
}
