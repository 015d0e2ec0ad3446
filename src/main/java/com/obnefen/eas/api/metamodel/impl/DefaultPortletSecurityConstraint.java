/*
 * Links a portlet security constraint to the portlet components it covers, held as one array that
 * is set and returned by reference. accept visits this element alone, without any walk over
 * children.
 */
package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.MetaModelVisitor;
import com.obnefen.eas.api.metamodel.PortletComponent;
import com.obnefen.eas.api.metamodel.PortletSecurityConstraint;

public class DefaultPortletSecurityConstraint extends AbstractModelElement implements
        PortletSecurityConstraint
{
    
    ////////////////////////////////////////////////////////////////////////////
    // fields

    
    PortletComponent[] portletComponents;
    
    
    
    
    public void setPortletComponents(PortletComponent[] portletComponents)
    {
        // The array is kept as passed, not copied, so changing its entries afterwards changes what
        // getPortletComponents returns; the field stays null until this is called.
        this.portletComponents = portletComponents;
    }

    public PortletComponent[] getPortletComponents()
    {
        return this.portletComponents;
    }

    public String getTransportGuarantee()
    {
        return null;
    }

    public void setTransportGuarantee(String transportGuarantee)
    {
        
    }

    
    ////////////////////////////////////////////////////////////////////////////
    // MetaModelElement operations

    public String getDisplayName(String lang)
    {
        return null;
    }

    public String getDisplayName()
    {
        return null;
    }

    public void setDisplayName(String lang, String displayName)
    {
        
    }

    public void setDisplayName(String displayName)
    {
        
    }

    /**
     * Accepts the visitor.
     * 
     * @param visitor
     * the visitor
     */
    public void accept(MetaModelVisitor visitor)
    {
        visitor.visit(this);
    }


    

}
