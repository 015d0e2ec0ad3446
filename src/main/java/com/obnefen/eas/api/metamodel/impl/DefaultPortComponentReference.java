/*
 * Resolves a port-component link string to the PortComponent it names, searching the enterprise
 * archive that holds this reference's module. The link is split into an optional archive URI and a
 * component name, and the module is found from the owner chain. EJB jars and web applications are
 * then filtered with type or URI predicates, and each candidate's WebService children are searched
 * for a PortComponent of that name. Interface Class objects are loaded once and cached in static
 * fields that the anonymous predicates share.
 */
package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.EjbComponent;
import com.obnefen.eas.api.metamodel.EjbJar;
import com.obnefen.eas.api.metamodel.EnterpriseArchive;
import com.obnefen.eas.api.metamodel.J2EEModule;
import com.obnefen.eas.api.metamodel.MetaModelVisitor;
import com.obnefen.eas.api.metamodel.NameTypePredicate;
import com.obnefen.eas.api.metamodel.Namespace;
import com.obnefen.eas.api.metamodel.PortComponent;
import com.obnefen.eas.api.metamodel.PortComponentReference;
import com.obnefen.eas.api.metamodel.Predicate;
import com.obnefen.eas.api.metamodel.TypePredicate;
import com.obnefen.eas.api.metamodel.WebApplication;
import com.obnefen.eas.api.metamodel.WebService;

public class DefaultPortComponentReference extends AbstractModelElement implements PortComponentReference
{
    /**
     * Held as a plain string; only the link field below drives the lookup.
     */
    protected String serviceEndpointInterface;
    protected String portComponentLink;

    public void accept(MetaModelVisitor visitor)
    {
        visitor.visit(this);
    }

    public void setServiceEndpointInterface(String serviceEndpointInterface)
    {
        this.serviceEndpointInterface = serviceEndpointInterface;
    }

    public String getServiceEndpointInterface()
    {
        return serviceEndpointInterface;
    }

    public void setPortComponentLink(String portComponentLink)
    {
        this.portComponentLink = portComponentLink;
    }

    public String getPortComponentLink()
    {
        return portComponentLink;
    }

    /**
     * Lazy caches for the interface Class objects used by the search below. Each stays null until
     * first needed and is then reused by every instance.
     */
    static Class ejbJarClass;

    static Class webApplicationClass;

    static Class webServiceClass;

    static Class portComponentClass;

    /**
     * Returns null when no link is set. Otherwise it returns the first match in search order, or
     * null when none of the searched modules holds a matching component.
     */
    public PortComponent getPortComponentLinkValue()
    {
        if (this.portComponentLink == null)
        {
            return null;
        }

        final String archiveFile;
        final String portComponentName;
        // A link may be qualified with the archive URI: "archive#portComponent"
        int idx = this.portComponentLink.indexOf('#');

        // Without '#', the whole link is the component name and every EJB jar and web application
        // is a candidate. For example, "StockPort" searches all modules for StockPort.
        if (idx == -1)
        {
            archiveFile = null;
            portComponentName = this.portComponentLink;
        }
        else
        {
            // Only the first '#' splits the link. For example, "stock.jar#StockPort" gives archive
            // "stock.jar" and name "StockPort", and "a#b#c" gives archive "a" and name "b#c".
            archiveFile = this.portComponentLink.substring(0, idx);
            portComponentName = this.portComponentLink.substring(idx + 1);
        }

        Namespace parent = getOwner();

        // Precondition: the owner is either an EjbComponent whose own owner is a J2EEModule, or a
        // J2EEModule itself. Any other owner fails the cast.
        J2EEModule parentModule;
        if (parent instanceof EjbComponent)
        {
            parentModule = (J2EEModule)owner.getOwner();
        }
        else
        {
            parentModule = (J2EEModule)owner;
        }

        // The module's owner, cast to an archive. A null result is handled below by searching the
        // module alone, and a non-null owner of another type fails the cast.
        EnterpriseArchive ear = (EnterpriseArchive)parentModule.getOwner();

        Predicate findJar;
        Predicate findWar;

        // With no archive URI, any EjbJar matches. Otherwise the anonymous predicate below also
        // requires the jar's URI to equal the archive part of the link.
        if (archiveFile == null)
        {
            Class t;

            t = ejbJarClass;
            if (null == t)
            {
                try { t = Class.forName("com.obnefen.eas.api.metamodel.EjbJar"); }
                catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
                ejbJarClass = t;
            }
            findJar = new TypePredicate(t);
        }
        else
        {
            findJar = new Predicate()
            {
                public boolean eval(Object arg)
                {
                    if (arg instanceof EjbJar)
                    {
                        if (((EjbJar) arg).getURI().equals(archiveFile))
                        {
                            return true;
                        }
                    }
                    return false;
                }

                // Reports EjbJar as the type this predicate applies to, sharing the static cache
                // with the type-only branch.
                public Class baseType()
                {
                    Class t;
                    t = ejbJarClass;
                    if (null == t)
                    {
                        try { t = Class.forName("com.obnefen.eas.api.metamodel.EjbJar"); }
                        catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
                        ejbJarClass = t;
                    }
                    return t;
                }
            };
        }

        // Same choice for web applications: type alone, or type plus a matching URI.
        if (archiveFile == null)
        {
            Class t;

            t = webApplicationClass;
            if (null == t)
            {
                try { t = Class.forName("com.obnefen.eas.api.metamodel.WebApplication"); }
                catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
                webApplicationClass = t;
            }
            findWar = new TypePredicate(t);
        }
        else
        {
            findWar = new Predicate()
            {
                public boolean eval(Object arg)
                {
                    if (arg instanceof WebApplication)
                    {
                        if (((WebApplication) arg).getURI().equals(archiveFile))
                        {
                            return true;
                        }
                    }
                    return false;
                }

                public Class baseType()
                {
                    Class t;
                    t = webApplicationClass;
                    if (null == t)
                    {
                        try { t = Class.forName("com.obnefen.eas.api.metamodel.WebApplication"); }
                        catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
                        webApplicationClass = t;
                    }
                    return t;
                }
            };
        }

        EjbJar jars[];
        WebApplication wars[];

        // Inside an archive, both kinds of module are collected from it. Without an archive, only
        // the owning module itself is tested, so the link cannot reach any other module.
        if (ear != null)
        {
            jars = (EjbJar[])ear.selectModelElements(findJar, new EjbJar[0]);
            wars = (WebApplication[])ear.selectModelElements(findWar, new WebApplication[0]);
        }
        else
        {
            // A standalone EJB module yields at most one jar and no web applications. The else
            // branch mirrors this for any other module, testing it against the web application
            // predicate.
            if (parentModule instanceof EjbJar)
            {
                if (findJar.eval(parentModule))
                {
                    jars = new EjbJar[] {
                        (EjbJar)parentModule
                    };
                }
                else
                {
                    jars = new EjbJar[0];
                }
                wars = new WebApplication[0];
            }
            else
            {
                if (findWar.eval(parentModule))
                {
                    wars = new WebApplication[] {
                        (WebApplication)parentModule
                    };
                }
                else
                {
                    wars = new WebApplication[0];
                }
                jars = new EjbJar[0];
            }
        }

        Namespace elt;
        PortComponent port;

        // EJB jars are searched before web applications and the first component found wins. A name
        // present in both kinds of module therefore resolves to the one in the jar.
        for (int i=0; i < jars.length; ++i)
        {
            elt = (Namespace)jars[i];

            Class t;

            t = webServiceClass;
            if (null == t)
            {
                try { t = Class.forName("com.obnefen.eas.api.metamodel.WebService"); }
                catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
                webServiceClass = t;
            }

            WebService arr[];
            arr = (WebService[])elt.selectModelElements(new TypePredicate(t));

            for (int j=0; j < arr.length; ++j)
            {
                elt = (Namespace)arr[j];

                final Class portComponentType;

                t = portComponentClass;
                if (null == t)
                {
                    try { t = Class.forName("com.obnefen.eas.api.metamodel.PortComponent"); }
                    catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
                    portComponentClass = t;
                }
                portComponentType = t;

                // Within each WebService, the child is chosen by both the component name and the
                // PortComponent type. A null result moves the search on to the next service.
                port = (PortComponent)elt.selectModelElement(new NameTypePredicate(portComponentName, portComponentType));
                if (port != null)
                {
                    return port;
                }
            }
        }

        for (int i=0; i < wars.length; ++i)
        {
            elt = (Namespace)wars[i];

            Class t;

            t = webServiceClass;
            if (null == t)
            {
                try { t = Class.forName("com.obnefen.eas.api.metamodel.WebService"); }
                catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
                webServiceClass = t;
            }

            WebService arr[];
            arr = (WebService[])elt.selectModelElements(new TypePredicate(t));

            for (int j=0; j < arr.length; ++j)
            {
                elt = (Namespace)arr[j];

                final Class portComponentType;

                t = portComponentClass;
                if (null == t)
                {
                    try { t = Class.forName("com.obnefen.eas.api.metamodel.PortComponent"); }
                    catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
                    portComponentClass = t;
                }
                portComponentType = t;

                port = (PortComponent)elt.selectModelElement(new NameTypePredicate(portComponentName, portComponentType));
                if (port != null)
                {
                    return port;
                }
            }
        }
        // Reached when no jar or web application has a WebService holding a component with that
        // name.
        return null;
    }
}
