/*
 * Models an EJB reference held by a bean or a module, storing its type, interface names, JNDI name
 * and an ejb-link string. getEjbLinkValue turns the link into the target bean. It climbs from this
 * reference to its module and the enclosing archive, picks the EJB jars to search, and looks up a
 * bean by name in each. The home and local home names share one field, as do the remote and local
 * names, so setting one of a pair overwrites the other. Visiting covers only the reference itself.
 */
package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.EjbComponent;
import com.obnefen.eas.api.metamodel.EjbJar;
import com.obnefen.eas.api.metamodel.EjbReference;
import com.obnefen.eas.api.metamodel.EnterpriseArchive;
import com.obnefen.eas.api.metamodel.J2EEModule;
import com.obnefen.eas.api.metamodel.MetaModelVisitor;
import com.obnefen.eas.api.metamodel.NameTypePredicate;
import com.obnefen.eas.api.metamodel.Namespace;
import com.obnefen.eas.api.metamodel.Predicate;
import com.obnefen.eas.api.metamodel.TypePredicate;

public class DefaultEjbReference
    extends AbstractJ2EEComponentReference
    implements EjbReference
{
    protected String type;
    protected String homeInterfaceName;
    protected String instanceInterfaceName;
    protected String ejbLinkName;
    protected String remoteEjbName;
    protected String jndiName;

    protected boolean isLocal;

    public DefaultEjbReference() {
    }

    public void setType(String type) {
        // Only the session and entity constants are accepted, and the constant itself is stored;
        // null or any other value throws and keeps the old type.
        if (EJB_REF_TYPE_SESSION.equals(type)) {
            this.type = EJB_REF_TYPE_SESSION;
        } else if (EJB_REF_TYPE_ENTITY.equals(type)) {
            this.type = EJB_REF_TYPE_ENTITY;
        } else {
            throw new IllegalArgumentException("type must be one of {" + EJB_REF_TYPE_SESSION + ", " + EJB_REF_TYPE_ENTITY + "}; was " + type);
        }
    }

    public String getType() {
        return type;
    }

    public void setLocal(boolean isLocal) {
        this.isLocal = isLocal;
    }

    public boolean isLocal() {
        return isLocal; 
    }
    
    // -------------------------------------------------------------------------
    
    public void setHomeName(String homeName) {
        // homeInterfaceName also backs setLocalHomeName and getLocalHomeName, so whichever setter
        // ran last decides what both getters return.
        this.homeInterfaceName = homeName;
    }
    
    public String getHomeName() {
        return homeInterfaceName;
    }
    
    public void setRemoteName(String remoteName) {
        // instanceInterfaceName is likewise shared with setLocalName and getLocalName.
        this.instanceInterfaceName = remoteName;
    }
    
    public String getRemoteName() {
        return instanceInterfaceName;
    }
    
    public void setLocalHomeName(String localHomeName) {
        this.homeInterfaceName = localHomeName;
    }
    
    public String getLocalHomeName() {
        return homeInterfaceName;
    }
    
    public void setLocalName(String localName) {
        this.instanceInterfaceName = localName;
    }
    
    public String getLocalName() {
        return instanceInterfaceName;
    }
    
    // -------------------------------------------------------------------------
                
    public void setEjbLinkName(String linkName) {
        ejbLinkName = linkName;
    }

    // -------------------------------------------------------------------------

    public String getEjbLinkName() {
        return ejbLinkName;
    }
    
    // -------------------------------------------------------------------------
    
    static Class ejbJarClass;
    /**
     * Static caches of the EjbJar and EjbComponent interface classes, filled on first use by
     * getEjbLinkValue and its predicate and reused by every instance afterwards.
     */
    static Class ejbComponentClass;
    
    public EjbComponent getEjbLinkValue() {
        // Returns null at once when no link is set.
        if (ejbLinkName == null) return null;
        
        // Link format: [jarFile#]ejbName
        final String jarFile;
        String ejbName;
        // Splits on the first '#'. "orders.jar#OrderBean" gives jar "orders.jar" and name
        // "OrderBean", while "OrderBean" alone gives no jar and searches every jar. "#OrderBean"
        // gives an empty jar name, which must then equal a jar URI exactly.
        int idx = ejbLinkName.indexOf('#');
        if (idx == -1) {
            jarFile = null;
            ejbName = ejbLinkName;
        } else {
            jarFile = ejbLinkName.substring(0, idx);
            ejbName = ejbLinkName.substring(idx + 1);
        }

        J2EEModule parentModule;
        Namespace parent = getOwner();
        // A reference owned by a bean sits one level below the module, so the module is the
        // owner's owner; otherwise the owner itself is taken as the module. The reference must be
        // attached: a null owner or an owner that is not a module ends in an exception.
        if (parent instanceof EjbComponent) {
            parentModule = (J2EEModule)owner.getOwner();
        } else {
            parentModule = (J2EEModule)owner;
        }

        // A module that is not placed in an archive has no owner here, which the branch below
        // handles.
        EnterpriseArchive ear = (EnterpriseArchive)parentModule.getOwner();
        
        EjbJar[] jars;
        
        Predicate p;
        if (jarFile == null) {
        
            // No jar specified; search all
            Class c = ejbJarClass;
            if (c == null) {
                try {
                    c = Class.forName("com.obnefen.eas.api.metamodel.EjbJar");
                } catch (ClassNotFoundException e) {
                    throw new NoClassDefFoundError(e.getMessage());
                }
                ejbJarClass = c;
            }
            p = new TypePredicate(c);
            
        } else {
        
            // Matches only EjbJar elements whose URI equals the jar part of the link exactly.
            // baseType reports the EjbJar interface, the same type the no-jar branch filters on.
            p = new Predicate() {
                public boolean eval(Object obj) {
                    if (obj instanceof EjbJar
                     && ((EjbJar)obj).getURI().equals(jarFile))
                    {
                        return true;
                    } else {
                        return false;
                    }
                }
                public Class baseType() {
                    Class c = ejbJarClass;
                    if (c == null) {
                        try {
                            c = Class.forName("com.obnefen.eas.api.metamodel.EjbJar");
                        } catch (ClassNotFoundException e) {
                            throw new NoClassDefFoundError(e.getMessage());
                        }
                        ejbJarClass = c;
                    }
                    return c;
                }
            };
            
        }
        
        if (ear != null) {
            jars = (EjbJar[])ear.selectModelElements(p, new EjbJar[0]);
        } else {
            // Without an archive, the only candidate is the reference's own module. It is kept if
            // it is an EjbJar that passes the same predicate; otherwise no jars are searched and
            // the result is null.
            if (parentModule instanceof EjbJar) {
                if (p.eval(parentModule)) {
                    jars = new EjbJar[] {(EjbJar)parentModule};
                } else {
                    jars = new EjbJar[0];
                }
            } else {
                jars = new EjbJar[0];
            }
        }

        // Jars are tried in the order returned, and the first one holding a bean with the linked
        // name wins, so a bare name present in two jars resolves to the first.
        for (int i=0; i<jars.length; i++) {
            Namespace module = (Namespace)jars[i];
            String s = ejbName;

            Class c = ejbComponentClass;
            if (c == null) {
                try {
                    c = Class.forName("com.obnefen.eas.api.metamodel.EjbComponent");
                } catch (ClassNotFoundException e) {
                    throw new NoClassDefFoundError(e.getMessage());
                }
                ejbComponentClass = c;
            }
            EjbComponent bean = (EjbComponent)module.selectModelElement(new NameTypePredicate(s, c));
            if (bean != null) {
                return bean;
            }
        }
        
        return null;
    }
    
    // -------------------------------------------------------------------------
    
    public void setJndiName(String jndiName) {
        this.jndiName = jndiName;
    }
    
    // -------------------------------------------------------------------------
    
    public String getJndiName() {
        return jndiName;
    }

    // -------------------------------------------------------------------------
    
    public void accept(MetaModelVisitor v) {
        // There is no visitChildren call, so only the reference itself reaches the visitor.
        v.visit(this);
    }
}
