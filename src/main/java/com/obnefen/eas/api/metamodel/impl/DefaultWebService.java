package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.MetaModelVisitor;
import com.obnefen.eas.api.metamodel.PortComponent;
import com.obnefen.eas.api.metamodel.TypePredicate;
import com.obnefen.eas.api.metamodel.WebService;

/**
 * Web service model element. Port components are stored as child elements, so accept visits this
 * node first and then its port components.
 */
public class DefaultWebService
    extends AbstractWebServiceInfo implements WebService
{
    protected String wsdlPublishLocation;

    public void accept( MetaModelVisitor v )
    {
        v.visit( this );
        visitChildren( v );
    }

    /**
     * Add a port-component to the web service
     * @param portComponent the port-component to add
     */
    public void addPortComponent( PortComponent portComponent )
    {
        addModelElement( portComponent );
    }

    static Class portComponentClass;

    /**
     * Get all port-components of the web service
     * @return the port-components of the web service
     */
    public PortComponent[] getPortComponents()
    {
        // The PortComponent class is looked up once and cached in a static field shared by all
        // instances.
        if ( portComponentClass == null )
        {
            try
            {
                portComponentClass = Class.forName( PortComponent.class.getName() );
            }
            catch ( ClassNotFoundException ex )
            { throw new NoClassDefFoundError( ex.getMessage() ); }
        }
        // Only children of PortComponent type are returned. The empty array sets the element type
        // of the result.
        return ( PortComponent[] ) selectModelElements( new TypePredicate( portComponentClass ), new PortComponent[ 0 ] );
    }

    /**
     * Returns the WSDL publish location, resolving system property references marked with '$'.
     */
    public String getWsdlPublishLocation()
    {
        // Only values containing '$' go through resolveSystemProperty. Null and plain values are
        // returned as stored, and the setter always stores the raw value.
        if ( wsdlPublishLocation != null && wsdlPublishLocation.indexOf( '$' ) != -1 )
        {
            return resolveSystemProperty( wsdlPublishLocation, 0 );
        }
        else
        {
            return wsdlPublishLocation;
        }
    }

    public void setWsdlPublishLocation( String wsdlPublishLocation )
    {
        this.wsdlPublishLocation = wsdlPublishLocation;
    }

}
