package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.MetaModelVisitor;
import com.obnefen.eas.api.metamodel.SecurityRole;

import java.security.Principal;
import java.util.ArrayList;

import org.apache.log4j.Category;

public class DefaultSecurityRole extends AbstractModelElement
    implements SecurityRole
{
    ////////////////////////////////////////////////////////////////////////////
    // constants

    private final static Category log = Category.getInstance(DefaultSecurityRole.class.getName());

    ////////////////////////////////////////////////////////////////////////////
    // fields

    protected Class principalClass;
    protected ArrayList principalNames = new ArrayList();
    protected Principal principal;

    /** Cached array of the principal names; reset whenever the names change. */
    protected String[] cachedPrincipalNames;

    ////////////////////////////////////////////////////////////////////////////
    // DefaultSecurityRole-specific getters and setters
    
    /**
     * Sets the class for the principal.
     * 
     * @param principalClass
     * the principal class
     */
    public void setPrincipalClass(Class principalClass)
    {
        this.principalClass = principalClass;
    }

    /**
     * Returns the principalClass for this security role.
     */
    public Class getPrincipalClass()
    {
        return principalClass;
    }

    public void addPrincipalName(String principalName)
    {
        // The contains check keeps names unique by equals. A repeated name is ignored and leaves
        // the cached array in place. A null name can be added once.
        if (!this.principalNames.contains(principalName))
        {
            this.principalNames.add(principalName);
            this.cachedPrincipalNames = null;
        }
    }

    /**
     * Adds the names of the principals to be associated with this {@link SecurityRole}.
     */
    public void setPrincipalNames(String[] principalNames)
    {
        // This adds to the existing names rather than replacing them; call removePrincipalNames
        // first to replace the set. A null array throws NullPointerException.
        for (int i = 0; i < principalNames.length; i++)
        {
            addPrincipalName(principalNames[i]);
        }
        this.cachedPrincipalNames = null;
    }

    public void removePrincipalName(String principalName)
    {
        // Only the first equal entry is removed, which is enough because names are kept unique.
        // The cache is dropped even when the name was absent.
        this.principalNames.remove(principalName);
        this.cachedPrincipalNames = null;
    }

    public void removePrincipalNames()
    {
        this.principalNames.clear();
        this.cachedPrincipalNames = null;
    }

    /**
     * Returns the names of the principals that are assigned this security role.
     *
     * @return a String array of principal names
     */
    public String[] getPrincipalNames()
    {
        // The array is built lazily and shared. Every caller gets the same instance until the
        // names change, so writing into it changes what later callers see.
        if (cachedPrincipalNames == null)
        {
            String[] result = new String[principalNames.size()];
            this.principalNames.toArray(result);
            cachedPrincipalNames = result;
        }

        return cachedPrincipalNames;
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
