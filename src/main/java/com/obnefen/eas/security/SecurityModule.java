/*
 * Security kernlet lifecycle. doInit sets the JAAS config path if it is unset, then tries to build
 * the SecurityResourceMO through the J2EE management service and lets it configure the realms.
 * Without that object, doInit loads each realms/<name> node itself through an unregistered
 * SecurityRealmMO, then offers itself as the SecurityService provider. doStart exports and binds
 * the AuthenticationService, doStop unbinds and unexports it, and doDestroy empties
 * EASRealmRegistry. The provider methods read EASRealmRegistry on every call, so lookups see
 * whichever realms are registered at that moment.
 */
package com.obnefen.eas.security;

import com.obnefen.eas.api.management.servermodel.Util;
import com.obnefen.eas.api.service.AuthenticationService;
import com.obnefen.eas.api.service.J2EEManagementService;
import com.obnefen.eas.api.service.SecurityService;
import com.obnefen.eas.api.container.NamingService;
import com.obnefen.eas.util.AbstractEASKernlet;
import com.obnefen.eas.util.prefs.ObnefenPreferences;
import com.obnefen.kernlet.KernletConfigurationException;
import com.obnefen.kernlet.KernletDestroyException;
import com.obnefen.kernlet.KernletInitException;
import com.obnefen.kernlet.KernletStartException;
import com.obnefen.kernlet.KernletStopException;

import java.beans.beancontext.BeanContextServiceProvider;
import java.beans.beancontext.BeanContextServices;
import java.io.File;
import java.util.Arrays;
import java.util.Iterator;

import javax.management.ObjectName;
import javax.rmi.PortableRemoteObject;

import org.apache.log4j.Category;

/**
 * The "Security" kernlet. From its preferences (realms, keystores, ssl) it loads the realms
 * through SecurityResourceMO, publishes the SSL settings as system properties, offers the realms
 * as SecurityService (the selector is the realm name, null is the default realm) and binds the
 * remote AuthenticationService. It points JAAS at the install's config/jaas.config unless
 * java.security.auth.login.config is set.
 */
public class SecurityModule extends AbstractEASKernlet implements BeanContextServiceProvider {

    private static final Category log = Category.getInstance(SecurityModule.class);

    public static final String JAAS_CONFIG_PROPERTY = "java.security.auth.login.config";

    /**
     * Null when there is no management service or building the object failed; doInit then loads
     * the realms without it, and getSecurityResourceMO returns null.
     */
    private SecurityResourceMO resourceMO;
    /**
     * Non-null from the start of the bind attempt in doStart until doStop clears it; doStop uses
     * non-null as its signal to unbind and unexport.
     */
    private AuthenticationServiceImpl authenticationService;

    public SecurityModule() {
        // After the ManagementKernlet (2), before the kernlets that read the SSL defaults and the
        // realms in their init (HTTP, 4).
        setRunLevel(3);
    }

    /**
     * Empty, because the preferences are read in doInit.
     */
    protected void doConfigure() throws KernletConfigurationException {
    }

    protected void doInit() throws KernletInitException {
        super.doInit();
        // Only fills a gap: an explicitly set login config wins, and without an install dir no
        // path can be built. For example, install dir /opt/eas gives /opt/eas/config/jaas.config,
        // which is used only if that file exists.
        if (System.getProperty(JAAS_CONFIG_PROPERTY) == null && System.getProperty("obnefen.install.dir") != null) {
            File jaas = new File(System.getProperty("obnefen.install.dir"), "config" + File.separator + "jaas.config");
            if (jaas.exists()) {
                System.setProperty(JAAS_CONFIG_PROPERTY, jaas.getAbsolutePath());
            }
        }
        // A failure to build the managed object is only logged; resourceMO is nulled so the
        // fallback below still loads the realms.
        try {
            J2EEManagementService mgmtService = getJ2EEManagementService();
            if (mgmtService != null) {
                resourceMO = new SecurityResourceMO(mgmtService.getMBeanServer(),
                    new ObjectName(Util.createSecurityResourceName("Security", mgmtService.getServerNamePart(), null)), this);
            }
        } catch (Exception e) {
            log.warn("Security kernlet failed to initialize its management aspect", e);
            resourceMO = null;
        }
        try {
            if (resourceMO != null) {
                resourceMO.configure(preferences);
            } else {
                // Without management, each child of the realms node becomes a realm via a
                // SecurityRealmMO that has no MBean server, object name or preset values, so
                // configure supplies its name, description and class from the node.
                ObnefenPreferences realmPrefs = preferences.node("realms");
                String[] names = realmPrefs.childrenNames();
                for (int i = 0; i < names.length; i++) {
                    try {
                        SecurityRealmMO realmMO = new SecurityRealmMO(null, null, null, null, null, this);
                        realmMO.configure(realmPrefs.node(names[i]));
                        realmMO.loadAndRegister();
                    } catch (Exception e) {
                        log.error("Failed to load Realm, name=" + names[i], e);
                    }
                }
            }
        } catch (Exception e) {
            // Errors outside the per-realm loop, such as reading the child names or
            // resourceMO.configure throwing, abort initialisation of the kernlet.
            throw new KernletInitException(this, e, "Unable to configure the security realms: " + e.getMessage());
        }
        ((BeanContextServices) getBeanContext()).addService(SecurityService.class, this);
    }

    protected void doStart() throws KernletStartException {
        NamingService naming = getNamingService();
        // Without naming the kernlet still starts; authenticationService stays null, so doStop has
        // nothing to undo.
        if (naming == null) {
            log.warn("No naming service: the remote AuthenticationService is not bound");
            return;
        }
        try {
            authenticationService = new AuthenticationServiceImpl();
            // The object is exported before it is bound; rebind replaces any earlier binding under
            // the default name.
            PortableRemoteObject.exportObject(authenticationService);
            naming.cossRebind(AuthenticationService.DEFAULT_JNDI_NAME, authenticationService);
        } catch (Exception e) {
            // authenticationService is assigned before the try, so even after a failed export or
            // bind it is non-null and doStop will attempt to unbind.
            log.warn("Unable to bind the AuthenticationService at " + AuthenticationService.DEFAULT_JNDI_NAME, e);
        }
    }

    protected void doStop() throws KernletStopException {
        if (authenticationService != null) {
            try {
                // Unbinding and unexporting share one try, so if unbinding throws, the unexport is
                // skipped; the field is cleared in either case.
                getNamingService().cossUnbind(AuthenticationService.DEFAULT_JNDI_NAME);
                PortableRemoteObject.unexportObject(authenticationService);
            } catch (Exception e) {
                log.warn("Unable to unbind the AuthenticationService", e);
            }
            authenticationService = null;
        }
    }

    protected void doDestroy() throws KernletDestroyException {
        // Takes the current names first and then unregisters each, so every registered realm goes,
        // not only those this kernlet loaded.
        String[] names = EASRealmRegistry.getRealmNames();
        for (int i = 0; i < names.length; i++) {
            EASRealmRegistry.unregister(names[i]);
        }
    }

    public SecurityResourceMO getSecurityResourceMO() {
        return resourceMO;
    }

    /**
     * Selectors are the realm names currently in the registry, read fresh on each call.
     */
    public Iterator getCurrentServiceSelectors(BeanContextServices bcs, Class serviceClass) {
        return Arrays.asList(EASRealmRegistry.getRealmNames()).iterator();
    }

    public Object getService(BeanContextServices bcs, Object requestor, Class serviceClass, Object serviceSelector) {
        // A null selector maps to the default realm, and any other selector is cast to String. For
        // example, selector "ldap" returns whatever the registry holds under ldap.
        return EASRealmRegistry.getRealm(serviceSelector == null ? SecurityContext.DEFAULT_REALM : (String) serviceSelector);
    }

    /**
     * Nothing is handed out per requestor, so there is nothing to release.
     */
    public void releaseService(BeanContextServices bcs, Object requestor, Object service) {
    }
}
