/*
 * Holds a namespace URI and prefix pair as plain values, both stored exactly as given with no
 * checks, and reports only itself to a visitor.
 */
package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.MetaModelVisitor;
import com.obnefen.eas.api.metamodel.XMLNamespace;

public class DefaultXMLNamespace
    extends AbstractModelElement implements XMLNamespace
{

    /**
     * Null until setURI is called; the prefix is set on its own and may stay null.
     */
    private String uri;
    private String prefix;

    // -- Constructors:

    public DefaultXMLNamespace()
    {

    }

    // -- Public methods:

    public void accept( MetaModelVisitor v )
    {
        v.visit( this );
    }

    public void setURI( String namespaceURI )
    {
        uri = namespaceURI;
    }

    public String getURI()
    {
        return uri;
    }

    public void setPrefix( String prefix )
    {
        this.prefix = prefix;
    }

    public String getPrefix()
    {
        return prefix;
    }
}
