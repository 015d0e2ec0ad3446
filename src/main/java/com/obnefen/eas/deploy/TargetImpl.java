/*
 * Parses a deployment URI into host, domain, server and system, and names the target by domain,
 * server and system alone, so targets on different hosts with the same domain, server and system
 * share one name and toString.
 */
package com.obnefen.eas.deploy;

import javax.enterprise.deploy.spi.Target;

/**
 * A system container of a server, named by a deployment URI
 * <code>deployer:obnefen:&lt;host&gt;/&lt;domain&gt;/&lt;server&gt;/&lt;system&gt;</code>.
 */
public class TargetImpl implements Target
{
    static final String URI_PREFIX = "deployer:obnefen:";

    protected String host;
    protected String domain;
    protected String server;
    protected String system;

    public TargetImpl(String uri)
    {
        if (uri == null || !uri.startsWith(URI_PREFIX))
        {
            throw new IllegalArgumentException("The URI must start with " + URI_PREFIX);
        }
        // split drops trailing empty strings, so "h/d/s/x/" still gives 4 parts, while "h//s/x"
        // gives 4 parts with an empty domain.
        String[] parts = uri.substring(URI_PREFIX.length()).split("/");
        if (parts.length != 4)
        {
            // Any other count fails, e.g. "deployer:obnefen:h/d/s" gives 3 parts.
            throw new IllegalArgumentException("The URI must be " + URI_PREFIX + "<host>/<domain>/<server>/<system>");
        }
        host = parts[0];
        domain = parts[1];
        server = parts[2];
        system = parts[3];
    }

    public String getName()
    {
        // The host is left out: "deployer:obnefen:h1/dom/srv/sys" gives "dom/srv/sys".
        return domain + "/" + server + "/" + system;
    }

    public String getDescription()
    {
        return "System \"" + system + "\" of server \"" + server + "\" in domain \"" + domain + "\" on " + host;
    }

    public String getHost()
    {
        return host;
    }

    public String getDomain()
    {
        return domain;
    }

    public String getServer()
    {
        return server;
    }

    public String getSystem()
    {
        return system;
    }

    public String toString()
    {
        return getName();
    }
}
