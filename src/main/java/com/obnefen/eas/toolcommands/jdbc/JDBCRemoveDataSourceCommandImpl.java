/*
 * Removes one managed JDBC object by invoking the no-argument remove operation on its MBean
 * through the management EJB. The object's j2eeType comes from getJ2eeType, which
 * JDBCRemovePooledDataSourceCommandImpl overrides so that the same code removes pooled data
 * sources.
 */
package com.obnefen.eas.toolcommands.jdbc;

import com.obnefen.eas.api.tools.JDBCRemoveDataSourceCommand;
import com.obnefen.eas.toolcommands.AbstractManagementCommand;

import javax.management.ObjectName;

public class JDBCRemoveDataSourceCommandImpl extends AbstractManagementCommand
		implements JDBCRemoveDataSourceCommand {

	protected String resourceName;

	/** The j2eeType of the managed object that is removed. */
	protected String getJ2eeType() {
		return "JDBCDataSource";
	}

	public void execute() throws Exception {
		// For domain "d", server "s" and name "ds1" this gives
		// d:j2eeType=JDBCDataSource,name=ds1,J2EEServer=s,JDBCResource=JDBC; a name holding a
		// character special to ObjectName, such as ',' or '=', makes the constructor throw.
		ObjectName oname = new ObjectName(getDomainName() +
				":j2eeType=" + getJ2eeType() + ",name=" + getResourceName() +
				",J2EEServer=" + getServerName() + ",JDBCResource=JDBC");
		getManagementEJB().invoke(oname, "remove", new Object[] {}, new String[] {});
	}

	public boolean validate() {
		if (getDomainName() == null || getDomainName().length() == 0) {
			commandLog.error("Domain name not specified");
			return false;
		}
		if (getServerName() == null || getServerName().length() == 0) {
			commandLog.error("Server name not specified");
			return false;
		}
		if (getResourceName() == null || getResourceName().length() == 0) {
			commandLog.error("Name not specified");
			return false;
		}
		return true;
	}

	public String getResourceName() {
		return resourceName;
	}

	public void setResourceName(String str) {
		resourceName = str;
	}
}
