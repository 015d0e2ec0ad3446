/*
 * Creates an HTTP endpoint through the management EJB from settings held in fields and filled by
 * setters. validate checks the name and that no port or backlog is given for a disabled protocol.
 * execute then calls createEndpoint on the server's HTTP resource object, and afterwards applies
 * SSL settings to the new endpoint, which it addresses by name. Ports and backlogs are kept as
 * strings and are turned into Integer values just before sending, or into null when empty or not a
 * number.
 */
package com.obnefen.eas.toolcommands.http;

import com.obnefen.eas.api.tools.HTTPCreateEndpointCommand;
import com.obnefen.eas.toolcommands.AbstractManagementCommand;

import javax.management.ObjectName;

public class HTTPCreateEndpointCommandImpl extends AbstractManagementCommand
    implements HTTPCreateEndpointCommand
{

    /**
     * Strings start empty rather than null, so the length checks in validate work before any
     * setter runs. HTTP and HTTPS start enabled and AJP disabled. The SSL store names and protocol
     * start null, which setSSLAttributes treats as not given.
     */
    public HTTPCreateEndpointCommandImpl()
    {
        description = "";
        httpEnabled = true;
        httpsEnabled = true;
        ajpEnabled = false;
        virtualHost = "";
        defaultHost = "";
        httpPort = "";
        httpBacklog = "";
        httpsPort = "";
        httpsBacklog = "";
        keystoreName = null;
        truststoreName = null;
        sslProtocol = null;
        requireConfidentiality = false;
        requireIntegrity = false;
        requireTrustInServer = false;
        requireTrustInClient = false;
    }

    public void execute() throws Exception
    {
        // Example: domain d and server s give d:j2eeType=HTTPResource,name=HTTP,J2EEServer=s;
        // String.valueOf turns a null domain into the text null.
        ObjectName httpResourceObj = new ObjectName((new StringBuffer(String.valueOf(getDomainName()))).append(":j2eeType=HTTPResource,").append("name=HTTP,").append("J2EEServer=").append(getServerName()).toString());
        // The argument and signature arrays match by position, eleven entries each. Flags use the
        // primitive type name boolean, while ports and backlogs use Integer so that null can be
        // passed when none was given.
        getManagementEJB().invoke(httpResourceObj, "createEndpoint", new Object[] {
            getName(), getDescription(), getVirtualHost(), getDefaultHost(), new Boolean(isHttpEnabled()), getHttpPortInt(), getHttpBacklogInt(), new Boolean(isHttpsEnabled()), getHttpsPortInt(), getHttpsBacklogInt(), 
            new Boolean(isAjpEnabled())
        }, new String[] {
            String.class.getName(), String.class.getName(), String.class.getName(), String.class.getName(), Boolean.TYPE.getName(), Integer.class.getName(), 
            Integer.class.getName(), Boolean.TYPE.getName(), Integer.class.getName(), Integer.class.getName(), Boolean.TYPE.getName()
        });
        // Comes after createEndpoint because it addresses the endpoint by the name just created.
        setSSLAttributes();
    }

    /**
     * Called at the end of execute here and in the change command.
     */
    protected void setSSLAttributes()
        throws Exception
    {
        // With HTTPS disabled no SSL call is made at all, so the keystore, truststore, protocol
        // and require flags are ignored.
        if(isHttpsEnabled())
        {
            ObjectName endpointObj = new ObjectName((new StringBuffer(String.valueOf(getDomainName()))).append(":j2eeType=HTTPEndpoint,HTTPResource=HTTP,").append("name=").append(getName()).append(",J2EEServer=").append(getServerName()).toString());
            // The protocol default is TLS when its property is unset. Boolean.getBoolean gives
            // true only when the property equals true, ignoring case, so an unset flag defaults to
            // false.
            String defaultSslProtocol = System.getProperty("obnefen.ssl.protocol", "TLS");
            boolean defaultRequireConfidentiality = Boolean.getBoolean("obnefen.ssl.require_confidentiality");
            boolean defaultRequireIntegrity = Boolean.getBoolean("obnefen.ssl.require_integrity");
            boolean defaultRequireTrustInServer = Boolean.getBoolean("obnefen.ssl.require_trust_in_server");
            boolean defaultRequireTrustInClient = Boolean.getBoolean("obnefen.ssl.require_trust_in_client");
            // Runs before any setter, so the setters below apply to a cleared configuration. A
            // null store name, or a value equal to its default, is then simply not sent.
            getManagementEJB().invoke(endpointObj, "clearSSLConfiguration", new Object[0], new String[0]);
            // Only null store names are skipped; an empty name is not null and is sent.
            if(getKeystoreName() != null)
                getManagementEJB().invoke(endpointObj, "setKeystoreName", new Object[] {
                    getKeystoreName()
                }, new String[] {
                    String.class.getName()
                });
            if(getTruststoreName() != null)
                getManagementEJB().invoke(endpointObj, "setTruststoreName", new Object[] {
                    getTruststoreName()
                }, new String[] {
                    String.class.getName()
                });
            // Only values that differ from the system property defaults are sent
            if(getSslProtocol() != null && !defaultSslProtocol.equals(getSslProtocol()))
                getManagementEJB().invoke(endpointObj, "setSslProtocol", new Object[] {
                    getSslProtocol()
                }, new String[] {
                    String.class.getName()
                });
            // Example: with obnefen.ssl.require_confidentiality unset, the default is false. A
            // value of true is then sent, and false is not.
            if(isRequireConfidentiality() != defaultRequireConfidentiality)
                getManagementEJB().invoke(endpointObj, "setRequireConfidentiality", new Object[] {
                    new Boolean(isRequireConfidentiality())
                }, new String[] {
                    Boolean.TYPE.getName()
                });
            // The integrity and both trust flags follow the same rule as confidentiality: each is
            // sent only when it differs from its system property default.
            if(isRequireIntegrity() != defaultRequireIntegrity)
                getManagementEJB().invoke(endpointObj, "setRequireIntegrity", new Object[] {
                    new Boolean(isRequireIntegrity())
                }, new String[] {
                    Boolean.TYPE.getName()
                });
            if(isRequireTrustInClient() != defaultRequireTrustInClient)
                getManagementEJB().invoke(endpointObj, "setRequireTrustInClient", new Object[] {
                    new Boolean(isRequireTrustInClient())
                }, new String[] {
                    Boolean.TYPE.getName()
                });
            if(isRequireTrustInServer() != defaultRequireTrustInServer)
                getManagementEJB().invoke(endpointObj, "setRequireTrustInServer", new Object[] {
                    new Boolean(isRequireTrustInServer())
                }, new String[] {
                    Boolean.TYPE.getName()
                });
        }
    }

    /**
     * Stops at the first failure, logs one error and returns false. Example: HTTPS disabled with
     * httpsPort 8443 fails at the HTTPS port check. The port and backlog strings must be non-null
     * here, as the constructor leaves them.
     */
    public boolean validate()
    {
        if(getName() == null || getName().length() == 0)
        {
            commandLog.error("Name not specified");
            return false;
        }
        if(!isHttpEnabled() && getHttpPort().length() != 0)
        {
            commandLog.error("You cannot specify a http port when http is disabled");
            return false;
        }
        if(!isHttpEnabled() && getHttpBacklog().length() != 0)
        {
            commandLog.error("You cannot specify a http backlog when http is disabled");
            return false;
        }
        if(!isHttpsEnabled() && getHttpsPort().length() != 0)
        {
            commandLog.error("You cannot specify a https port when https is disabled");
            return false;
        }
        if(!isHttpsEnabled() && getHttpsBacklog().length() != 0)
        {
            commandLog.error("You cannot specify a https backlog when https is disabled");
            return false;
        } else
        {
            return true;
        }
    }

    /**
     * Returns null for a null or empty string, and for text that Integer cannot parse, such as 80a
     * or a value beyond the int range; 8080 gives 8080. The three methods below follow the same
     * rule for their own fields.
     */
    protected Integer getHttpPortInt()
    {
        if(getHttpPort() == null || getHttpPort().length() == 0)
            return null;
        try
        {
            return new Integer(getHttpPort());
        }
        catch(NumberFormatException e)
        {
            return null;
        }
    }

    protected Integer getHttpBacklogInt()
    {
        if(getHttpBacklog() == null || getHttpBacklog().length() == 0)
            return null;
        try
        {
            return new Integer(getHttpBacklog());
        }
        catch(NumberFormatException e)
        {
            return null;
        }
    }

    protected Integer getHttpsPortInt()
    {
        if(getHttpsPort() == null || getHttpsPort().length() == 0)
            return null;
        try
        {
            return new Integer(getHttpsPort());
        }
        catch(NumberFormatException e)
        {
            return null;
        }
    }

    protected Integer getHttpsBacklogInt()
    {
        if(getHttpsBacklog() == null || getHttpsBacklog().length() == 0)
            return null;
        try
        {
            return new Integer(getHttpsBacklog());
        }
        catch(NumberFormatException e)
        {
            return null;
        }
    }

    public boolean isAjpEnabled()
    {
        return ajpEnabled;
    }

    public String getDefaultHost()
    {
        return defaultHost;
    }

    /**
     * Maps a null description to an empty string, so callers never get null.
     */
    public String getDescription()
    {
        if(description == null)
            return "";
        else
            return description;
    }

    public String getHttpBacklog()
    {
        return httpBacklog;
    }

    public boolean isHttpEnabled()
    {
        return httpEnabled;
    }

    public String getHttpPort()
    {
        return httpPort;
    }

    public String getHttpsBacklog()
    {
        return httpsBacklog;
    }

    public boolean isHttpsEnabled()
    {
        return httpsEnabled;
    }

    public String getHttpsPort()
    {
        return httpsPort;
    }

    public String getName()
    {
        return name;
    }

    public String getVirtualHost()
    {
        return virtualHost;
    }

    public void setAjpEnabled(boolean ajpEnabled)
    {
        this.ajpEnabled = ajpEnabled;
    }

    public void setDefaultHost(String defaultHost)
    {
        this.defaultHost = defaultHost;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public void setHttpBacklog(String httpBacklog)
    {
        this.httpBacklog = httpBacklog;
    }

    public void setHttpEnabled(boolean httpEnabled)
    {
        this.httpEnabled = httpEnabled;
    }

    public void setHttpPort(String httpPort)
    {
        this.httpPort = httpPort;
    }

    public void setHttpsBacklog(String httpsBacklog)
    {
        this.httpsBacklog = httpsBacklog;
    }

    public void setHttpsEnabled(boolean httpsEnabled)
    {
        this.httpsEnabled = httpsEnabled;
    }

    public void setHttpsPort(String httpsPort)
    {
        this.httpsPort = httpsPort;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setVirtualHost(String virtualHost)
    {
        this.virtualHost = virtualHost;
    }

    public String getKeystoreName()
    {
        return keystoreName;
    }

    public void setKeystoreName(String keystoreName)
    {
        this.keystoreName = keystoreName;
    }

    public boolean isRequireConfidentiality()
    {
        return requireConfidentiality;
    }

    public void setRequireConfidentiality(boolean requireConfidentiality)
    {
        this.requireConfidentiality = requireConfidentiality;
    }

    public boolean isRequireIntegrity()
    {
        return requireIntegrity;
    }

    public void setRequireIntegrity(boolean requireIntegrity)
    {
        this.requireIntegrity = requireIntegrity;
    }

    public boolean isRequireTrustInClient()
    {
        return requireTrustInClient;
    }

    public void setRequireTrustInClient(boolean requireTrustInClient)
    {
        this.requireTrustInClient = requireTrustInClient;
    }

    public boolean isRequireTrustInServer()
    {
        return requireTrustInServer;
    }

    public void setRequireTrustInServer(boolean requireTrustInServer)
    {
        this.requireTrustInServer = requireTrustInServer;
    }

    public String getSslProtocol()
    {
        return sslProtocol;
    }

    public void setSslProtocol(String sslProtocol)
    {
        this.sslProtocol = sslProtocol;
    }

    public String getTruststoreName()
    {
        return truststoreName;
    }

    public void setTruststoreName(String truststoreName)
    {
        this.truststoreName = truststoreName;
    }

    /**
     * Identifies the endpoint and is also used to build its management object name.
     */
    protected String name;
    protected String description;
    protected boolean httpEnabled;
    protected boolean httpsEnabled;
    protected boolean ajpEnabled;
    protected String virtualHost;
    protected String defaultHost;
    /**
     * Ports and backlogs are held as text, where an empty string means not given; they become
     * Integer values only when sent.
     */
    protected String httpPort;
    protected String httpBacklog;
    protected String httpsPort;
    protected String httpsBacklog;
    /**
     * For these three fields, null means the value is not sent to the endpoint.
     */
    protected String keystoreName;
    protected String truststoreName;
    protected String sslProtocol;
    /**
     * In setSSLAttributes, each of these flags is compared with its system property default and
     * sent only if it differs.
     */
    protected boolean requireConfidentiality;
    protected boolean requireIntegrity;
    protected boolean requireTrustInServer;
    protected boolean requireTrustInClient;
}
