/*
 * Removes an HTTP endpoint by invoking remove, with no arguments, on its management object through
 * the management EJB; validate requires a non-empty name.
 */
package com.obnefen.eas.toolcommands.http;

import com.obnefen.eas.api.tools.HTTPRemoveEndpointCommand;
import com.obnefen.eas.toolcommands.AbstractManagementCommand;

import javax.management.ObjectName;

public class HTTPRemoveEndpointCommandImpl extends AbstractManagementCommand
    implements HTTPRemoveEndpointCommand
{

    public HTTPRemoveEndpointCommandImpl()
    {
    }

    public void execute() throws Exception
    {
        // The keys are appended in a different order than in the create and change commands, but
        // ObjectName compares by its canonical name, which sorts the keys, so the same endpoint is
        // named.
        ObjectName endpointObj = new ObjectName((new StringBuffer(String.valueOf(getDomainName()))).append(":j2eeType=HTTPEndpoint,").append("name=").append(getName()).append(",J2EEServer=").append(getServerName()).append(",HTTPResource=HTTP").toString());
        getManagementEJB().invoke(endpointObj, "remove", new Object[0], new String[0]);
    }

    public boolean validate()
    {
        if(getName() == null || getName().length() == 0)
        {
            commandLog.error("Endpoint name not specified");
            return false;
        } else
        {
            return true;
        }
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    protected String name;
}
