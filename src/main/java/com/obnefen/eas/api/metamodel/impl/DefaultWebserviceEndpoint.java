/*
 * Holds the deployment settings of a web service endpoint: port component name, endpoint address,
 * security settings and realm. Setting the address also splits it into a context root and a
 * mapping, which have no setters of their own. The auth method and transport guarantee setters
 * normalise their input to a fixed set of upper-case values.
 */
package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.MetaModelVisitor;
import com.obnefen.eas.api.metamodel.WebserviceEndpoint;

public class DefaultWebserviceEndpoint
    extends AbstractModelElement implements WebserviceEndpoint
{

    // -- Instance variables:

    protected String portComponentName;
    protected String endpointAddressUri;
    protected String contextRoot;
    protected String mapping;
    private String authMethod;
    private String transportGuarantee;
    private String realm;
    // -- Constructors:

    public DefaultWebserviceEndpoint()
    {

    }

    // -- Public methods:

    public void accept( MetaModelVisitor v )
    {
        v.visit( this );
    }

    public void setPortComponentName( String portComponentName )
    {
        this.portComponentName = portComponentName;
    }

    public String getPortComponentName()
    {
        return portComponentName;
    }

    /**
     * Splits at the first '/': "app/services/Echo" gives context root "app" and mapping
     * "/services/Echo", "app" alone gives mapping "/", and "/Echo" gives an empty context root. A
     * null address leaves the earlier context root and mapping unchanged.
     */
    public void setEndpointAddressURI( String endpointAddressUri )
    {
        this.endpointAddressUri = endpointAddressUri;

        // set contextRoot and Mapping properties
        if ( endpointAddressUri != null )
        {
            int firstSlash = endpointAddressUri.indexOf( "/" );
            if ( firstSlash != -1 )
            {
                contextRoot = endpointAddressUri.substring( 0, firstSlash );
                mapping = endpointAddressUri.substring( firstSlash );
            }
            else
            {
                contextRoot = endpointAddressUri;
                mapping = "/";
            }
        }
    }

    public String getEndpointAddressURI()
    {
        return endpointAddressUri;
    }

    public String getContextRoot()
    {
        return contextRoot;
    }

    public String getMapping()
    {
        return mapping;
    }

    public String getAuthMethod()
    {
        return authMethod;
    }

    public String getTransportGuarantee()
    {
        return transportGuarantee;
    }

    public void setAuthMethod( String authMethod )
    {
        // Matching ignores case, so "basic" is stored as "BASIC"; any other value, null included,
        // clears the method to null.
        if ( "BASIC".equalsIgnoreCase( authMethod ) )
        {
            this.authMethod = "BASIC";
        }
        else if ( "CLIENT-CERT".equalsIgnoreCase( authMethod ) )
        {
            this.authMethod = "CLIENT-CERT";
        }
        else
        {
            this.authMethod = null;
        }
    }

    public void setTransportGuarantee( String transportGuarantee )
    {
        // Unknown or null input falls back to "NONE", so the getter returns null only before this
        // setter has ever been called.
        if ( "NONE".equalsIgnoreCase( transportGuarantee ) )
        {
            this.transportGuarantee = "NONE";
        }
        else if ( "INTEGRAL".equalsIgnoreCase( transportGuarantee ) )
        {
            this.transportGuarantee = "INTEGRAL";
        }
        else if ( "CONFIDENTIAL".equalsIgnoreCase( transportGuarantee ) )
        {
            this.transportGuarantee = "CONFIDENTIAL";
        }
        else
        {
            this.transportGuarantee = "NONE";
        }
    }

    public String getRealm()
    {
        return realm;
    }

    /**
     * Stored without checks, unlike the auth method and transport guarantee.
     */
    public void setRealm( String realm )
    {
        this.realm = realm;
    }

}
