package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.AuthConstraint;
import com.obnefen.eas.api.metamodel.MetaModelVisitor;
import com.obnefen.eas.api.metamodel.SecurityConstraint;
import com.obnefen.eas.api.metamodel.TypePredicate;
import com.obnefen.eas.api.metamodel.WebResourceCollection;

import java.util.ArrayList;

/**
 * Security constraint. Web resource collections and the auth constraint are not fields; they are
 * found among the child elements by type on every call.
 */
public class DefaultSecurityConstraint extends AbstractNamespace
    implements SecurityConstraint
{
    ////////////////////////////////////////////////////////////////////////////
    // fields

    protected String displayName;
    protected ArrayList securityRoles = new ArrayList();
    /** The transport guarantee. */
    protected String transportGuarantee;

    ////////////////////////////////////////////////////////////////////////////
    // DefaultSecurityConstraint-specific getters and setters

    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    public String getDisplayName()
    {
        return this.displayName;
    }

    /**
     * Returns an array of {@link WebResourceCollection} objects representing this element's
     * {@link WebResourceCollection} children.
     */
    public WebResourceCollection[] getWebResourceCollections()
    {
        // The Class is looked up by name on first use and cached in a static field shared by all
        // instances. Concurrent first calls may repeat the lookup and store the same Class.
        Class clazz = webResourceCollectionClass;
        if (clazz == null)
        {
            try {
                clazz = Class
                    .forName("com.obnefen.eas.api.metamodel.WebResourceCollection");
            }
            catch (ClassNotFoundException x) {
                // A missing interface surfaces as an unchecked NoClassDefFoundError instead of a
                // checked exception.
                throw new NoClassDefFoundError(x.getMessage());
            }

            webResourceCollectionClass = clazz;
        }
        // The empty WebResourceCollection array is passed so that the result can be cast to
        // WebResourceCollection[].
        return (WebResourceCollection[])selectModelElements(new TypePredicate(clazz),
            new WebResourceCollection[0]);
    }

    /**
     * Returns the {@link AuthConstraint} for this element if one is specified, and
     * <code>null</code> otherwise. The {@link AuthConstraint} element is optional.
     */
    public AuthConstraint getAuthConstraint()
    {
        // This uses the same first-use lookup and static cache as the web resource collections.
        Class clazz = authConstraintClass;
        if (clazz == null)
        {
            try {
                clazz = Class.forName("com.obnefen.eas.api.metamodel.AuthConstraint");
            }
            catch (ClassNotFoundException x) {
                throw new NoClassDefFoundError(x.getMessage());
            }

            authConstraintClass = clazz;
        }
        return (AuthConstraint)selectModelElement(new TypePredicate(clazz));
    }

    /**
     * Sets the transport guarantee.
     * 
     * @param transportGuarantee
     * the transport guarantee, may be <code>null</code>
     */
    public void setTransportGuarantee(String transportGuarantee)
    {
        // Stored without checking the value; null means no guarantee was given.
        this.transportGuarantee = transportGuarantee;
    }

    /**
     * Returns the transport guarantee.
     */
    public String getTransportGuarantee()
    {
        return transportGuarantee;
    }

    // Looked up on first use.
    static Class webResourceCollectionClass;

    static Class authConstraintClass;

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
        visitChildren(visitor);
    }

}
