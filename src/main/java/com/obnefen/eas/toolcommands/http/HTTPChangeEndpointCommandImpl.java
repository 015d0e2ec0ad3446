/*
 * Changes an existing HTTP endpoint through the management EJB, reusing the settings, number
 * conversion and SSL logic of the create command it extends. execute finds the endpoint's
 * management object by name and server, sends each string or numeric setting only when its getter
 * is non-null, always sends the three enabled flags, and then re-applies the SSL settings.
 * validate only requires a name.
 */
package com.obnefen.eas.toolcommands.http;

import com.obnefen.eas.api.tools.HTTPChangeEndpointCommand;

import javax.management.ObjectName;

public class HTTPChangeEndpointCommandImpl extends HTTPCreateEndpointCommandImpl
    implements HTTPChangeEndpointCommand
{

    public void execute() throws Exception
    {
        // Example: domain d, name web and server s give
        // d:j2eeType=HTTPEndpoint,HTTPResource=HTTP,name=web,J2EEServer=s, the same name that
        // setSSLAttributes builds.
        ObjectName endpointObj = new ObjectName((new StringBuffer(String.valueOf(getDomainName()))).append(":j2eeType=HTTPEndpoint,HTTPResource=HTTP,").append("name=").append(getName()).append(",J2EEServer=").append(getServerName()).toString());
        // getDescription returns an empty string in place of null, so this check always passes and
        // the description is always sent.
        if(getDescription() != null)
            getManagementEJB().invoke(endpointObj, "setDescription", new Object[] {
                getDescription()
            }, new String[] {
                String.class.getName()
            });
        if(getVirtualHost() != null)
            getManagementEJB().invoke(endpointObj, "setVirtualHost", new Object[] {
                getVirtualHost()
            }, new String[] {
                String.class.getName()
            });
        if(getDefaultHost() != null)
            getManagementEJB().invoke(endpointObj, "setDefaultHost", new Object[] {
                getDefaultHost()
            }, new String[] {
                String.class.getName()
            });
        if(getHttpBacklog() != null)
            getManagementEJB().invoke(endpointObj, "setHttpBacklog", new Object[] {
                getHttpBacklogInt()
            }, new String[] {
                Integer.class.getName()
            });
        // The check is on the raw string, so an empty or non-numeric port passes it and is sent as
        // a null Integer, because getHttpPortInt returns null for both.
        if(getHttpPort() != null)
            getManagementEJB().invoke(endpointObj, "setHttpPort", new Object[] {
                getHttpPortInt()
            }, new String[] {
                Integer.class.getName()
            });
        if(getHttpsBacklog() != null)
            getManagementEJB().invoke(endpointObj, "setHttpsBacklog", new Object[] {
                getHttpsBacklogInt()
            }, new String[] {
                Integer.class.getName()
            });
        if(getHttpsPort() != null)
            getManagementEJB().invoke(endpointObj, "setHttpsPort", new Object[] {
                getHttpsPortInt()
            }, new String[] {
                Integer.class.getName()
            });
        // The enabled flags are primitives with no unset state, so they are always sent; if never
        // set, the constructor defaults go out: HTTP and HTTPS on, AJP off.
        getManagementEJB().invoke(endpointObj, "setAjpv13Enabled", new Object[] {
            new Boolean(isAjpEnabled())
        }, new String[] {
            Boolean.TYPE.getName()
        });
        getManagementEJB().invoke(endpointObj, "setHttpEnabled", new Object[] {
            new Boolean(isHttpEnabled())
        }, new String[] {
            Boolean.TYPE.getName()
        });
        getManagementEJB().invoke(endpointObj, "setHttpsEnabled", new Object[] {
            new Boolean(isHttpsEnabled())
        }, new String[] {
            Boolean.TYPE.getName()
        });
        // Runs last and acts only when HTTPS is enabled, clearing and re-sending the endpoint's
        // SSL settings.
        setSSLAttributes();
    }

    public boolean validate()
    {
        if(getName() == null || getName().length() == 0)
        {
            commandLog.error("Name not specified");
            return false;
        } else
        {
            return true;
        }
    }
}
