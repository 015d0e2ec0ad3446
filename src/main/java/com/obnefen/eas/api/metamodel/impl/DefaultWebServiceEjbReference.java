/*
 * Holds the ejb-link name of an EJB reference as a plain settable value, and on a visitor it
 * reports only itself, with no children to walk.
 */
package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.MetaModelVisitor;
import com.obnefen.eas.api.metamodel.WebServiceEjbReference;

public class DefaultWebServiceEjbReference
    extends AbstractJ2EEComponentReference implements WebServiceEjbReference
{
    /**
     * Stored exactly as given, null included, with no checks.
     */
    protected String ejbLinkName;

    // ~ Implementation of WebServiceEjbReference

    public void setEjbLinkName( String ejbLinkName )
    {
        this.ejbLinkName = ejbLinkName;
    }

    public String getEjbLinkName()
    {
        return ejbLinkName;
    }

    // ~ Implementation of ModelElement

    public void accept( MetaModelVisitor v )
    {
        v.visit( this );
    }

}
