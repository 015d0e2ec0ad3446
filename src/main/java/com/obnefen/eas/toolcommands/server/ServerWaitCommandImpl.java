/*
 * Polls a server until it reports that it has started. Every interval milliseconds, execute()
 * calls getState on the MBean <domain>:j2eeType=J2EEServer,name=<server> through the management
 * EJB. It stops when the reply equals STATE_STARTED or when timeout seconds have passed. Failed
 * calls are logged at debug level and retried, so an unreachable server is simply polled again. On
 * timeout, an error is logged but execute() returns normally.
 */
package com.obnefen.eas.toolcommands.server;

import com.obnefen.eas.api.tools.ServerWaitCommand;
import com.obnefen.eas.toolcommands.AbstractManagementCommand;

import javax.management.ObjectName;

public class ServerWaitCommandImpl
	extends AbstractManagementCommand
	implements ServerWaitCommand
{
	protected String logCategory;
	protected String logLevel;
	
	private int timeout = 300; // seconds
	private int interval = 500; // milliseconds
	
	@Override
	public void execute() throws Exception {

		// With the defaults of 300 s and 500 ms, the deadline is 300000 ms ahead, giving at most
		// about 600 polls, and fewer when each call takes time.
		long timeoutEnd = System.currentTimeMillis() + timeout * 1000;
		long start = System.currentTimeMillis();

		while (System.currentTimeMillis() < timeoutEnd) {
			try {
			Object state = getManagementEJB().invoke(
						new ObjectName(getDomainName() + ":j2eeType=J2EEServer,name=" + getServerName()),
						"getState", new Object[0], new String[0]);

				// Compared with equals, so a null or non-String state keeps the loop going.
				if ("STATE_STARTED".equals(state)) {
					commandLog.info("Server is started");
					return;
				}
				else if (commandLog.isDebugEnabled()) {
					commandLog.debug("Server not started; current state: "+state);
				}
			}
			catch (Exception ex) {
				if (commandLog.isDebugEnabled()) {
					commandLog.debug("Unable to communicate with server: " + ex.getMessage());
				}
			}
			Thread.sleep(interval);
		}

		long duration = (System.currentTimeMillis() - start ) / 1000;
		commandLog.error("Timeout waiting for server to start (waited for " + duration + " seconds)");		
		
	}

	@Override
	public boolean validate() {

		if (getDomainName() == null || getDomainName().length() == 0) {
			commandLog.error("Domain name not specified");
			return false;
		}

		if (getServerName() == null || getServerName().length() == 0) {

			commandLog.error("Server name not specified");
			return false;
		}
		return true;
	}

	public String getLogCategory() {
		return logCategory;
	}

	public String getLogLevel() {
		return logLevel;
	}

	public void setLogCategory(String logCategory) {
		this.logCategory = logCategory;
	}

	public void setLogLevel(String logLevel) {
		this.logLevel = logLevel;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

	public int getInterval() {
		return interval;
	}
}
