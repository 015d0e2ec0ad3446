/*
 * Lists the system containers of one server: execute asks getSystemContainerNames for the names on
 * the configured domain and server and keeps a copy of them, which returnSystemList hands out
 * afterwards. Call execute before returnSystemList, which returns null until a list has been
 * obtained.
 */
package com.obnefen.eas.toolcommands.system;

import com.obnefen.eas.api.tools.SystemListCommand;
import com.obnefen.eas.toolcommands.AbstractManagementCommand;

public class SystemListCommandImpl extends AbstractManagementCommand implements
        SystemListCommand {

	protected String[] systemList;
	
    public void execute() throws Exception {
    	
        String[] list = getSystemContainerNames (getDomainName(), getServerName());
        
        // A null list is only logged, so systemList keeps whatever it held before.
        if (list != null) {
        	
        	systemList = new String[list.length];
        	
        	for (int i=0; i < list.length; i++) {
        		systemList[i] = list[i];
        	}
        } else {
            commandLog.error("Could not obtain a list of system containers");
        }
    
    }

    public boolean validate() {
        if (getDomainName() == null || getDomainName().length() == 0) {
            commandLog.error("Domain name not specified");
            return false;
        } else if (getServerName() == null || getServerName().length() == 0) {
            commandLog.error("Server name not specified");
            return false;
        } 
        
        return true;
    }
    
    public String[] returnSystemList() {    	
    	return systemList;    	
    }
}
