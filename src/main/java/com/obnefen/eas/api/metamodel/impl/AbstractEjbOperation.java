/*
 * Describes one operation of an EJB: its owning component, its selector string, the reflected bean
 * and home interface methods, its transaction attribute, its permitted security roles and its
 * excluded and unchecked flags. The interface and kind the operation belongs to are left to
 * subclasses through the abstract flag pairs. Security roles are held in a PolyReference and
 * mirrored in an array cache. Each change either replaces or clears that cache, so
 * getSecurityRoles rebuilds it from the reference only when needed.
 */
package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.EjbComponent;
import com.obnefen.eas.api.metamodel.EjbOperation;
import com.obnefen.eas.api.metamodel.MetaModelVisitor;
import com.obnefen.eas.api.metamodel.PolyReference;
import com.obnefen.eas.api.metamodel.SecurityRole;

import java.lang.reflect.Method;

import org.apache.log4j.Category;

public abstract class AbstractEjbOperation extends AbstractModelElement implements EjbOperation
{
    /*
     * static
     */
    private static final Category log
        = Category.getInstance(AbstractEjbOperation.class.getName());

    /*
     *  member variables
     */
    protected EjbComponent ejbComponent;
    protected String selector;
    protected String transactionAttribute;
    protected PolyReference securityRoleRef = new DefaultPolyReference();
    /**
     * Null means not yet built or out of date; getSecurityRoles fills it on demand.
     */
    protected SecurityRole[] cachedSecurityRoles;
    protected Method method;
    protected Method homeInterfaceMethod;
    protected boolean excluded = false;
    /**
     * Both flags start false.
     */
    protected boolean unchecked = false;

    /*
     *  constructors
     */
    public AbstractEjbOperation()
    {
    }

    /*
     *  implementation
     */

    public void setEjbComponent(EjbComponent ejbComponent)
    {
        this.ejbComponent = ejbComponent;
    }

    public EjbComponent getEjbComponent()
    {
        return ejbComponent;
    }
    
    public void setSelector(String selector)
    {
        // Interned so that equal selectors share one instance. A null selector throws
        // NullPointerException.
        this.selector = selector.intern();
    }

    public String getSelector()
    {
        return selector;
    }

    public abstract void setRemoteOperation(boolean remote);

    public abstract boolean isRemoteOperation();


    public abstract void setHomeOperation(boolean home);

    public abstract boolean isHomeOperation();


    public abstract void setBusinessOperation(boolean business);

    public abstract boolean isBusinessOperation();


    public abstract void setCreateOperation(boolean create);

    public abstract boolean isCreateOperation();


    public abstract void setFindOperation(boolean find);

    public abstract boolean isFindOperation();


    public abstract void setRemoveOperation(boolean remove);

    public abstract boolean isRemoveOperation();


    public void setTransactionAttribute(String transactionAttribute)
    {
        // intern the param
        if (transactionAttribute != null)
        {
            // Interning lets the reference comparison below find an equal TX_ATTR entry that is
            // itself interned. A null value stays null.
            transactionAttribute = transactionAttribute.intern();
        }

        // verify param against list of defined tx attrs - EjbOperation.TX_ATTR[]
        // if it is not in the list
        // then log it at debug level - but accept the input
        int i = 0;
        // This is a linear scan with != on references. For example, a value identical to
        // TX_ATTR[2] stops the loop at i = 2, while a value matching no entry runs i up to
        // TX_ATTR.length.
        while (i < EjbOperation.TX_ATTR.length
               && EjbOperation.TX_ATTR[i] != transactionAttribute)
        {
            i++;
        }
        // An unknown attribute is only logged at debug level, together with the selector, and is
        // then stored anyway; it is never rejected.
        if (i == EjbOperation.TX_ATTR.length)
        {
            log.debug(this.selector + " -> "
                + "Unknown transaction attribute: " + transactionAttribute);
        }

        this.transactionAttribute = transactionAttribute;
    }

    public String getTransactionAttribute()
    {
        return transactionAttribute;
    }

    public void setSecurityRoles(SecurityRole[] securityRoles)
    {
        securityRoleRef.setReferees(securityRoles);
        // The caller's array becomes the cache itself, so later changes to that array show up in
        // getSecurityRoles.
        cachedSecurityRoles = securityRoles;
    }

    public void unsetSecurityRoles()
    {
        securityRoleRef.unsetReferees();
        // Clearing the cache forces the next getSecurityRoles to read the reference again.
        cachedSecurityRoles = null;
    }

    public SecurityRole[] getSecurityRoles()
    {
        if (cachedSecurityRoles == null)
        {
            // Rebuilt through getReferees with a typed empty array, and kept until the next set,
            // add, remove or unset.
            cachedSecurityRoles = (SecurityRole[])
                securityRoleRef.getReferees(new SecurityRole[0]);
        }

        return cachedSecurityRoles;
    }

    public void addSecurityRole(SecurityRole securityRole)
    {
        securityRoleRef.addReferee(securityRole);
        // Dropping the cache after each add or remove keeps getSecurityRoles in step with the
        // reference.
        cachedSecurityRoles = null;
    }

    public void removeSecurityRole(SecurityRole securityRole)
    {
        securityRoleRef.removeReferee(securityRole);
        cachedSecurityRoles = null;
    }

    public void setMethod(Method method)
    {
        this.method = method;
    }

    public Method getMethod()
    {
        return method;
    }

    public void setHomeInterfaceMethod(Method homeInterfaceMethod)
    {
        this.homeInterfaceMethod = homeInterfaceMethod;
    }

    public Method getHomeInterfaceMethod()
    {
        return homeInterfaceMethod;
    }

    public void setExcluded(boolean excluded)
    {
        this.excluded = excluded;
    }

    public boolean isExcluded()
    {
        return excluded;
    }

    public void setUnchecked(boolean unchecked)
    {
        this.unchecked = unchecked;
    }

    public boolean isUnchecked()
    {
        return unchecked;
    }

    public String toString()
    {
        // Appends ": selector=" and the selector, or null if none is set, to the inherited string
        // form.
        return super.toString() + ": selector=" + selector;
    }

    public void accept(MetaModelVisitor visitor)
    {
        // The visit overload is chosen from this class's static type, so subclasses get the same
        // overload unless they override accept.
        visitor.visit(this);
    }
}
