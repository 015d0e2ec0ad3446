package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.MailResourceConf;
import com.obnefen.eas.api.metamodel.MetaModelVisitor;
import com.obnefen.eas.api.metamodel.ResourceReference;
import com.obnefen.eas.api.metamodel.TypePredicate;

import org.apache.log4j.Category;

/**
 * Default implementation of the {@link ResourceReference} interface.
 */
public class DefaultResourceReference 
    extends AbstractNamespace
    implements ResourceReference
{
    ////////////////////////////////////////////////////////////////////////////
    // constants

    private final static Category log = Category.getInstance(DefaultResourceReference.class
        .getName());

    ////////////////////////////////////////////////////////////////////////////
    // fields

    /** The type of the connection/data source. */
    protected String type;
    /** The authentication scheme. */
    protected String authorization;
    /** The JNDI name. */
    protected String jndiName;
    /** The username. */
    protected String username;
    /** The password. */
    protected String password;
    /** The sharing scope. */
    protected String sharingScope;

    ////////////////////////////////////////////////////////////////////////////
    // DefaultResourceReference-specific getters and setters

    /**
     * Sets the type of the connection/data source.
     * 
     * @param type
     * the type
     */
    public void setType(String type)
    {
        // Stored without checking. The is*Resource tests below compare this string exactly.
        this.type = type;
    }

    /**
     * Returns the type of the connection/data source.
     */
    public String getType()
    {
        return type;
    }

    /**
     * Sets the authentication scheme.
     * 
     * @param authorization
     * the authentication scheme ({@link ResourceReference#AUTHORIZATION_CONTAINER} or
     * {@link ResourceReference#AUTHORIZATION_APPLICATION})
     */
    public void setAuthorization(String authorization)
    {
        // Only the two constants are accepted, and the constant itself is stored. Any other value,
        // including null, leaves the previous setting unchanged and is not logged.
        if (ResourceReference.AUTHORIZATION_CONTAINER.equals(authorization))
        {
            this.authorization = ResourceReference.AUTHORIZATION_CONTAINER;
        }
        else if (ResourceReference.AUTHORIZATION_APPLICATION.equals(authorization))
        {
            this.authorization = ResourceReference.AUTHORIZATION_APPLICATION;
        }
    }

    /**
     * Returns the authentication scheme.
     * 
     * @return one of {@link ResourceReference#AUTHORIZATION_CONTAINER} or
     * {@link ResourceReference#AUTHORIZATION_APPLICATION}
     */
    public String getAuthorization()
    {
        return this.authorization;
    }

    /**
     * Sets the JNDI name.
     * 
     * @param jndiName
     * the JNDI name
     */
    public void setJndiName(String jndiName)
    {
        this.jndiName = jndiName;
    }

    /**
     * Returns the JNDI name.
     */
    public String getJndiName()
    {
        return jndiName;
    }

    /**
     * Sets the username for authentication to the resource.
     * 
     * @param username
     * the username
     */
    public void setUsername(String username)
    {
        this.username = username;
    }

    /**
     * Returns the username for authentication to the resource.
     */
    public String getUsername()
    {
        return username;
    }

    /**
     * Sets the password for authentication to the resource.
     * 
     * @param password
     * the password
     */
    public void setPassword(String password)
    {
        this.password = password;
    }

    /**
     * Returns the password for authentication to the resource.
     */
    public String getPassword()
    {
        return password;
    }

    /**
     * Sets the sharing scope (one of "Shareable" or "Unshareable").
     */
    public void setSharingScope(String sharingScope)
    {
        // Only the two exact spellings are stored. An unknown non-null value is logged as an
        // error, and null is ignored silently. In both cases the previous scope is kept.
        if ("Shareable".equals(sharingScope))
        {
            this.sharingScope = "Shareable";
        }
        else if ("Unshareable".equals(sharingScope))
        {
            this.sharingScope = "Unshareable";
        }
        else if (sharingScope != null)
        {
            log
                .error("sharingScope must be one of {Shareable, Unshareable}; was " + sharingScope);
        }
    }

    /**
     * Returns the sharing scope (one of "Shareable" or "Unshareable").
     */
    public String getSharingScope()
    {
        return this.sharingScope;
    }

    ////////////////////////////////////////////////////////////////////////////
    // ResourceReference operations

    /**
     * Returns <code>true</code> if the resource reference references a {@link java.net.URL} object
     * (represented by {@link java.net.URL} in the {@link ResourceReference} element, or
     * <code>false</code> otherwise.
     */
    public boolean isURLResource()
    {
        // This is an exact, case-sensitive match on the fully qualified class name. A subclass
        // name or a null type gives false.
        return "java.net.URL".equals(getType());
    }

    /**
     * Returns <code>true</code> if the resource reference references a mail session (represented
     * by {@link javax.mail.Session} in the {@link ResourceReference} element, or <code>false</code>
     * otherwise.
     */
    public boolean isMailResource()
    {
        return "javax.mail.Session".equals(getType());
    }

    public boolean isJMSResource()
    {
        // Both queue and topic factories count as JMS resources. Any other type name, including a
        // plain connection factory, does not.
        if ("javax.jms.QueueConnectionFactory".equals(getType())
            || "javax.jms.TopicConnectionFactory".equals(getType()))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Returns <code>true</code> if the resource reference references a JDBC connection pool
     * (represented by {@link javax.sql.DataSource} in the {@link ResourceReference} element, or <code>false</code>
     * otherwise.
     */
    public boolean isJDBCResource()
    {
        return "javax.sql.DataSource".equals(getType());
    }

    /**
     * Returns the optional configuration for the mail session. This operation is only valid if
     * {@link #isMailResource()} returns <code>true</code>, and returns <code>null</code> if no
     * such configuration has been supplied.
     */
    public MailResourceConf getMailResourceConf()
    {
        // The Class is resolved by name on first use and cached in a static field. Concurrent
        // first calls may each do the lookup, and they store the same Class.
        Class clazz = mailResourceConfClass;
        if (clazz == null)
        {
            try {
                clazz = Class
                    .forName("com.obnefen.eas.api.metamodel.MailResourceConf");
            }
            catch (ClassNotFoundException x) {
                // A missing interface is turned into NoClassDefFoundError, an unchecked error, so
                // callers need no checked-exception handling.
                throw new NoClassDefFoundError(x.getMessage());
            }

            mailResourceConfClass = clazz;
        }
        // The configuration is found among the child elements by type; it is not kept in a field
        // of its own.
        return (MailResourceConf)selectModelElement(new TypePredicate(clazz));
    }

    // Looked up on first use.
    static Class mailResourceConfClass;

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
        // The reference is visited before its children, so a mail configuration child is visited
        // after it.
        visitor.visit(this);
        visitChildren(visitor);
    }

}
