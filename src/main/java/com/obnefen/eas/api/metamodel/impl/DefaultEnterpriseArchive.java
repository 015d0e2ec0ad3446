/*
 * Models an enterprise archive as a container of modules, kept in the element list inherited
 * through AbstractJ2EEModule. The module add, remove and set methods and getModules all work on
 * that single list. The typed getters narrow the list with a TypePredicate built from one
 * interface class and return an array of that type. Each interface class is looked up by name on
 * first use and then cached in a static field. accept passes the archive itself to the visitor
 * before its children.
 */
package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.ApplicationClient;
import com.obnefen.eas.api.metamodel.EjbJar;
import com.obnefen.eas.api.metamodel.EnterpriseArchive;
import com.obnefen.eas.api.metamodel.J2EEModule;
import com.obnefen.eas.api.metamodel.MetaModelVisitor;
import com.obnefen.eas.api.metamodel.TypePredicate;
import com.obnefen.eas.api.metamodel.WebApplication;

public class DefaultEnterpriseArchive extends AbstractJ2EEModule implements EnterpriseArchive {

    public void addModule(J2EEModule module) {

        this.addModelElement(module);
    }

    public void removeModule(J2EEModule module) {

        this.removeModelElement(module);
    }

    public void setModules(J2EEModule[] modules) {

        this.setModelElements(modules);
    }

    public J2EEModule[] getModules() {

        // The empty J2EEModule array sets the element type of the returned array, which the cast
        // to J2EEModule[] relies on.
        return (J2EEModule[]) this.getModelElements(new J2EEModule[0]);
    }

    /**
     * Cached Class for WebApplication; null until the first getWebApplications call fills it by
     * name.
     */
    static Class webApplicationClass;

    public WebApplication[] getWebApplications() {

        try {
            // The lookup by name runs only while the cache is null, so later calls reuse the
            // stored Class.
            if (DefaultEnterpriseArchive.webApplicationClass == null) {
                DefaultEnterpriseArchive.webApplicationClass = Class.forName("com.obnefen.eas.api.metamodel.WebApplication");
            }

            return (WebApplication[]) this.selectModelElements(new TypePredicate(DefaultEnterpriseArchive.webApplicationClass), new WebApplication[0]);

        } catch (ClassNotFoundException e) {
            // ClassNotFoundException is checked, so it is rethrown as the unchecked
            // NoClassDefFoundError and the getter needs no throws clause.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    static Class ejbJarClass;

    public EjbJar[] getEjbJars() {

        try {
            if (DefaultEnterpriseArchive.ejbJarClass == null) {
                DefaultEnterpriseArchive.ejbJarClass = Class.forName("com.obnefen.eas.api.metamodel.EjbJar");
            }

            return (EjbJar[]) this.selectModelElements(new TypePredicate(DefaultEnterpriseArchive.ejbJarClass), new EjbJar[0]);

        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    static Class applicationClientClass;

    public ApplicationClient[] getApplicationClients() {

        try {
            if (DefaultEnterpriseArchive.applicationClientClass == null) {
                DefaultEnterpriseArchive.applicationClientClass = Class.forName("com.obnefen.eas.api.metamodel.ApplicationClient");
            }

            return (ApplicationClient[]) this.selectModelElements(new TypePredicate(DefaultEnterpriseArchive.applicationClientClass), new ApplicationClient[0]);

        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * File name suffix for this archive kind, returned as a constant.
     */
    public String getArchivePostfix() {

        return ".ear";
    }

    public void accept(MetaModelVisitor visitor) {

        visitor.visit(this);
        // The archive is visited before its modules, so a visitor sees the container first.
        this.visitChildren(visitor);
    }
}
