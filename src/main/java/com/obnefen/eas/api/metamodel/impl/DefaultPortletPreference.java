/*
 * Holds one portlet preference as an array of string values plus a read-only flag, on top of the
 * inherited model-element state; accept visits just this element, with no walk over children.
 */
package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.MetaModelVisitor;
import com.obnefen.eas.api.metamodel.PortletPreference;

public class DefaultPortletPreference extends AbstractModelElement
    implements PortletPreference
{
    ////////////////////////////////////////////////////////////////////////////
    // fields

    /** The preferences represented by this element. */
    protected String[] values = new String[0];
    /**
     * False until setReadonly(true) is called.
     */
    protected boolean readonly;


    ////////////////////////////////////////////////////////////////////////////
    // DefaultPortletPreference-specific getters and setters

    public void setValues(String[] values)
    {
        // Keeps the caller's array reference, so later edits to that array show through getValues;
        // passing null replaces the empty default with null.
        this.values = values;
    }

    public String[] getValues()
    {
        return this.values;
    }

    public void setReadonly(boolean readonly)
    {
        this.readonly = readonly;
    }

    public boolean isReadonly()
    {
        return this.readonly;
    }

    ////////////////////////////////////////////////////////////////////////////
    // MetaModelElement operations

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
