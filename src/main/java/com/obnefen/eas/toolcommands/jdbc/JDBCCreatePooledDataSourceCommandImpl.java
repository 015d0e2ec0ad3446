/*
 * Asks the server's JDBC resource MBean, through the management EJB, to create a pooled data
 * source on top of a data source already bound under dataSourceJndiName. validate requires the
 * domain, server, pool name, JNDI name and the data source's JNDI name. execute sends these with
 * the description, the two int settings and the test statement in one createPooledDataSource call.
 */
package com.obnefen.eas.toolcommands.jdbc;

import com.obnefen.eas.api.tools.JDBCCreatePooledDataSourceCommand;
import com.obnefen.eas.toolcommands.AbstractManagementCommand;

import javax.management.ObjectName;

/**
 * Creates a connection pool over a data source on the server's JDBC resource
 * (createPooledDataSource).
 */
public class JDBCCreatePooledDataSourceCommandImpl extends AbstractManagementCommand
		implements JDBCCreatePooledDataSourceCommand {

	protected String dataSourceJndiName;
	protected String description;
	protected String jndiName;
	/**
	 * Stays 0 unless set; execute sends whatever value it holds, 0 included, with no range check
	 * here.
	 */
	protected int maxPoolSizeInt;
	protected String resourceName;
	/**
	 * Also 0 when not set, and sent unchecked like the pool size.
	 */
	protected int connectionTestInterval;
	/**
	 * May stay null; it is then passed on as null.
	 */
	protected String connectionTestStatement;

	public void execute() throws Exception {
		ObjectName oname = new ObjectName(getDomainName() +
				":j2eeType=JDBCResource,name=JDBC,J2EEServer=" + getServerName());
		// The int settings are boxed in Integer for the Object array, while the signature names
		// the primitive "int", which is how JMX describes an int parameter; the seven signature
		// entries must line up with the seven arguments.
		getManagementEJB().invoke(oname,
				"createPooledDataSource",
				new Object[] { getResourceName(), getDescription(), getDataSourceJndiName(), getJndiName(),
							   new Integer(getMaxPoolSizeInt()), new Integer(getConnectionTestInterval()),
							   getConnectionTestStatement() },
				new String[] { String.class.getName(),
							   String.class.getName(),
							   String.class.getName(),
							   String.class.getName(),
							   Integer.TYPE.getName(),
							   Integer.TYPE.getName(),
							   String.class.getName() });
	}

	/**
	 * Description, pool size, test interval and test statement are not checked, so a command with
	 * only the names set passes.
	 */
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
		if (getJndiName() == null || getJndiName().length() == 0) {
			commandLog.error("JNDI name not specified");
			return false;
		}
		if (getDataSourceJndiName() == null || getDataSourceJndiName().length() == 0) {
			commandLog.error("Data source JNDI name not specified");
			return false;
		}
		return true;
	}

	public String getDataSourceJndiName() {
		return dataSourceJndiName;
	}

	public void setDataSourceJndiName(String str) {
		dataSourceJndiName = str;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String str) {
		description = str;
	}

	public String getJndiName() {
		return jndiName;
	}

	public void setJndiName(String str) {
		jndiName = str;
	}

	public int getMaxPoolSizeInt() {
		return maxPoolSizeInt;
	}

	public void setMaxPoolSizeInt(int i) {
		maxPoolSizeInt = i;
	}

	public String getResourceName() {
		return resourceName;
	}

	public void setResourceName(String str) {
		resourceName = str;
	}

	public int getConnectionTestInterval() {
		return connectionTestInterval;
	}

	public void setConnectionTestInterval(int secs) {
		connectionTestInterval = secs;
	}

	public String getConnectionTestStatement() {
		return connectionTestStatement;
	}

	public void setConnectionTestStatement(String text) {
		connectionTestStatement = text;
	}
}
