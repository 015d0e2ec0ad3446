/*
 * Models a web service reference: its interface names, service QName, WSDL override, port
 * component references, port infos and JAX-RPC handlers. Structured children are passed to
 * addModelElement and read back by type through selectModelElements, so accept can hand the
 * visitor this object and then its children. Handlers and port infos are also kept in their own
 * collections. The list keeps handlers in the order they were added, and the map looks up a port
 * info by its service endpoint interface name.
 */
package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.JAXRPCHandler;
import com.obnefen.eas.api.metamodel.MetaModelVisitor;
import com.obnefen.eas.api.metamodel.PortComponentReference;
import com.obnefen.eas.api.metamodel.PortInfo;
import com.obnefen.eas.api.metamodel.QNameWrapper;
import com.obnefen.eas.api.metamodel.TypePredicate;
import com.obnefen.eas.api.metamodel.WebServiceReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DefaultWebServiceReference
    extends AbstractWebServiceInfo implements WebServiceReference
{

    // -- Instance variables:

    protected String serviceInterface;
    protected QNameWrapper serviceQName;
    private String serviceInterfaceImpl;
    protected String wsdlOverride;
    /**
     * Keyed by each PortInfo's service endpoint interface; a later PortInfo with the same key
     * replaces the earlier one here.
     */
    protected Map portInfos = new HashMap();
    protected ArrayList handlers = new ArrayList();

    // -- Constructors:

    public DefaultWebServiceReference()
    {

    }

    // -- Public methods:

    public void accept( MetaModelVisitor v )
    {
        v.visit( this );
        visitChildren( v );
    }

    public void setServiceInterface( String serviceInterface )
    {
        this.serviceInterface = serviceInterface;
    }

    public String getServiceInterface()
    {
        return serviceInterface;
    }

    public void setServiceQName( QNameWrapper serviceQName )
    {
        // A null argument is ignored, so any earlier QName stays in place.
        if ( serviceQName != null )
        {
            addModelElement( serviceQName );
            this.serviceQName = ( serviceQName );
        }
    }

    public QNameWrapper getServiceQName()
    {
        return serviceQName;
    }

    public void addPortComponentReference( PortComponentReference portComponentReference )
    {
        if ( portComponentReference != null )
        {
            addModelElement( portComponentReference );
        }
    }

    /**
     * Shared by every instance and filled on the first call, so the Class.forName lookup runs
     * once; a ClassNotFoundException surfaces as NoClassDefFoundError.
     */
    static Class portComponentReferenceClass;

    public PortComponentReference[] getPortComponentReferences()
    {
        if ( portComponentReferenceClass == null )
        {
            try
            {
                portComponentReferenceClass = Class.forName( PortComponentReference.class.getName() );
            }
            catch ( ClassNotFoundException ex )
            { throw new NoClassDefFoundError( ex.getMessage() ); }
        }
        return ( PortComponentReference[] ) selectModelElements( new TypePredicate( portComponentReferenceClass ), new PortComponentReference[ 0 ] );
    }

    public void addJAXRPCHandler( JAXRPCHandler jaxrpcHandler )
    {
        if ( jaxrpcHandler != null )
        {
            handlers.add( jaxrpcHandler );
            addModelElement( jaxrpcHandler );
        }
    }

    public JAXRPCHandler[] getJAXRPCHandlers()
    {
        // Copies the handler list into a new array of the same size, in the order handlers were
        // added; an empty list gives a zero-length array.
        JAXRPCHandler[] result = new JAXRPCHandler[ handlers.size() ];
        handlers.toArray( result );
        return result;
    }

    public void setJAXRPCHandlers( JAXRPCHandler[] jaxrpcHandlers )
    {
        // Appends to any handlers already present rather than replacing them; addJAXRPCHandler
        // skips null entries, but a null array throws NullPointerException here.
        for ( int i = 0; i < jaxrpcHandlers.length; i++ )
        {
            addJAXRPCHandler( jaxrpcHandlers[ i ] );
        }
    }

    public String getServiceInterfaceImpl()
    {
        return serviceInterfaceImpl;
    }

    public void setServiceInterfaceImpl( String serviceInterfaceImpl )
    {
        this.serviceInterfaceImpl  = serviceInterfaceImpl;
    }

    public String getWsdlOverride()
    {
        // Only a value containing '$' goes through resolveSystemProperty from index 0; null or a
        // plain value is returned as stored.
        if ( wsdlOverride != null && wsdlOverride.indexOf( '$' ) != -1 )
        {
            return resolveSystemProperty( wsdlOverride, 0 );
        }
        else
        {
            return wsdlOverride;
        }
    }

    public void setWsdlOverride( String wsdlOverride )
    {
        this.wsdlOverride = wsdlOverride;
    }

    public void addPortInfo( PortInfo portInfo )
    {
        if ( portInfo != null )
        {
            portInfos.put( portInfo.getServiceEndpointInterface(), portInfo );
            addModelElement( portInfo );
        }
    }

    public PortInfo findPortInfo( String serviceEndpointInterface )
    {
        // Returns null when no PortInfo was added under that interface name.
        return ( PortInfo ) portInfos.get( serviceEndpointInterface );
    }

    static Class portInfoClass;

    public PortInfo[] getPortInfo()
    {
        if ( portInfoClass == null )
        {
            try
            {
                portInfoClass = Class.forName( PortInfo.class.getName() );
            }
            catch ( ClassNotFoundException ex )
            { throw new NoClassDefFoundError( ex.getMessage() ); }
        }
        return ( PortInfo[] ) selectModelElements( new TypePredicate( portInfoClass ), new PortInfo[ 0 ] );
    }

    public Object getServiceReferenceValue()
    {
        // Returns null in every case; no value is built from the reference.
        return null;
    }

}
