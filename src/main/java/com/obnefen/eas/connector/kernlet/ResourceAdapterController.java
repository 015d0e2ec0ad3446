/*
 * Starts and stops the resource adapter of a connector and keeps its
 * ManagedConnectionFactoryControllers, one per registered JNDI name. start instantiates the
 * adapter class when the connector declares one, assigns its config properties, starts it, and
 * then creates controllers for each outbound definition that has a JNDI name.
 * createFactoryController can also be called later with an explicit type and JNDI name. stop stops
 * every controller, which removes it from the map, and then stops the adapter. runRecovery lets a
 * factory controller recover pending XA work through the recovery manager.
 */
package com.obnefen.eas.connector.kernlet;

import com.obnefen.eas.api.metamodel.ConnectionDefinition;
import com.obnefen.eas.api.metamodel.Connector;
import com.obnefen.eas.api.metamodel.OutboundResourceAdapter;
import com.obnefen.eas.api.service.RecoveryManager;

import java.util.HashMap;
import java.util.Map;

import javax.resource.ResourceException;
import javax.resource.spi.BootstrapContext;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.ResourceAdapter;
import javax.security.auth.Subject;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

import org.apache.log4j.Category;

/**
 * This class starts and stops the resource adapter of a connector and
 * creates a ManagedConnectionFactoryController for each outbound
 * connection definition.
 */
public class ResourceAdapterController {

    static final Category log = Category.getInstance(ResourceAdapterController.class);

    // ----------------------------------------------------
    // properties
    // ----------------------------------------------------

    Connector connector;
    ResourceAdapter ra;
    /**
     * Maps each JNDI name to its ManagedConnectionFactoryController; lookups, insertions and stop
     * synchronize on this controller.
     */
    Map factoryControllers = new HashMap();
    private ConnectorArchitectureKernlet kernlet;
    private RecoveryManager recoveryManager;

    // ----------------------------------------------------
    // Construction
    // ----------------------------------------------------

    ResourceAdapterController(ConnectorArchitectureKernlet kernlet, Connector connector) {
        super();
        this.connector = connector;
        this.kernlet = kernlet;
    }

    // ----------------------------------------------------
    // Implementation
    // ----------------------------------------------------

    synchronized ManagedConnectionFactoryController getFactoryController(String jndiName) {
        return (ManagedConnectionFactoryController) factoryControllers.get(jndiName);
    }

    ManagedConnectionFactoryController createFactoryController(String name, Class type, String jndiName, Map properties, String user, String pass) {
        // Reduces the class to its name; a null type is passed on as null and so matches the first
        // connection definition.
        return createFactoryController(name, type == null ? null : type.getName(), jndiName, properties, user, pass);
    }


    ManagedConnectionFactoryController createFactoryController(String name, String typeName, String jndiName, Map properties, String user, String pass) {

        // 1. Resolve definition
        OutboundResourceAdapter ora = connector.getOutboundResourceAdapter();

        // a. No outbound resource adapter?
        if (ora == null) {
            log.error(connector.getName() + " has no outbound resource adapter");
            return null;
        }

        // b. Lookup connection factory definition
        ConnectionDefinition[] defs = ora.getConnectionDefinitions();
        ConnectionDefinition def = null;
        // A null or empty typeName takes the first definition; otherwise the first definition
        // whose factory interface name equals typeName is chosen. For example, with two
        // definitions and typeName "", defs[0] is chosen.
        for (int i = 0; i < defs.length; i++) {
            if (typeName == null
                    || "".equals(typeName)
                    || typeName.equals(defs[i].getConnectionFactoryInterface().getName())) {
                def = defs[i];
                break;
            }
        }

        if (def == null) {
            log.error(connector.getName() + " has no matching connection definition");
            return null;
        }

        // 2. Create ManagedConnectionFactoryController and register it
        ManagedConnectionFactoryController controller = new ManagedConnectionFactoryController(name, jndiName, this, def, properties, user, pass);
        // Only a controller whose init succeeds is registered under its JNDI name; the controller
        // is returned either way.
        if (controller.init(kernlet.getComponentTransactionManager())) {
            synchronized (this) {
                factoryControllers.put(controller.getJndiName(), controller);
            }
        }

        // 3. Return the controller
        return controller;
    }

    boolean start(BootstrapContext bootstrapContext) {
        // no resource adapter set?
        if (connector.getResourceAdapterClass() != null) {
            ra = allocateResourceAdapter();

            if (ra == null) {
                return false;
            }

            // Config properties are assigned before start so the adapter starts fully configured;
            // a start failure leaves ra set and returns false before any factory is created.
            ConnectorUtil.assignProperties(ra, connector.getConfigProperties());
            try {
                ra.start(bootstrapContext);
            }
            catch (Exception e) {
                log.error("unable to initialize resource adapter for " + connector.getName(), e);
                return false;
            }
        }

        // Create factories
        createFactoriesFromDeploymentInformation();

        // All is OK!
        return true;
    }

    private void createFactoriesFromDeploymentInformation() {
        // 1. Build out-bound connection factories and register as services.
        OutboundResourceAdapter ora = connector.getOutboundResourceAdapter();
        if (ora == null) {
            return;
        }

        // 1.a Check for definitions
        ConnectionDefinition[] defs = ora.getConnectionDefinitions();
        if (defs == null)
            return;

        // 1.b. Loop through definitions and create mapping controllers.
        for (int i = 0; i < defs.length; i++) {
            ConnectionDefinition def = defs[i];

            // Only if a jndiname has been given
            if (def.getJndiName() != null && !"".equals(def.getJndiName())) {
                String type = def.getConnectionFactoryInterface().getName();

                // Use the name of the definition as name, and if
                // no name is given use the name of the factory interface
                String name = def.getName();
                if (name == null) {
                    name = type;
                }

                // Controllers built from deployment information get no override properties, user
                // or password.
                createFactoryController(name, type, def.getJndiName(), null, null, null);
            }
        }
    }

    synchronized boolean stop() {
        // The values are copied to an array first, because each controller's stop calls
        // removeFactoryController, which changes this same map while the loop runs.
        ManagedConnectionFactoryController[] controllers = (ManagedConnectionFactoryController[]) factoryControllers.values().toArray(new ManagedConnectionFactoryController[0]);

        for (int i = 0; i < controllers.length; i++) {
            controllers[i].stop();
        }

        if (ra != null) {
            try {
                ra.stop();
            }
            catch (Exception ex) {
                log.error("unable too stop resource adapter " + ra, ex);
                return false;
            }
            finally {
                // ra is cleared in finally, so after stop getResourceAdapter returns null even if
                // the adapter failed to stop.
                ra = null;
            }
        }
        return true;
    }

    private ResourceAdapter allocateResourceAdapter() {
        Class raClass = connector.getResourceAdapterClass();

        if (raClass == null) {
            log.error("no resource adapter class");
            return null;
        }

        try {
            Object ra = raClass.newInstance();

            // The check comes before the cast so that a wrong class is logged by name and yields
            // null instead of throwing.
            if (!(ra instanceof ResourceAdapter)) {
                log.error("resource adapter " + raClass + " " + "is not implementation of " + ResourceAdapter.class);
                return null;
            }

            return (ResourceAdapter) ra;
        }
        catch (Exception ex) {
            log.error("unable to instantiate resource adapter", ex);
            return null;
        }
    }

    // ----------------------------------------------------
    // Public methods
    // ----------------------------------------------------

    /**
     * Return the connector.
     */
    public Connector getConnector() {
        return connector;
    }

    /**
     * Return the instantiated resourceadapter.
     */
    public ResourceAdapter getResourceAdapter() {
        return ra;
    }

    /**
     * Do local'ish recovery.
     */
    public void runRecovery(ManagedConnectionFactory mcf, Subject subject) {
        // 1. Only relevant if it is XA
        if (!"XATransaction".equals(getConnector().getOutboundResourceAdapter().getTransactionSupportLevel())) {
            return;
        }

        try {

            // 2. Allocate a connection
            ManagedConnection mc = mcf.createManagedConnection(subject, null);

            try {
                // 3. Get XAResource
                XAResource res = mc.getXAResource();

                if (res != null) {
                    recoveryManager.recover(res);
                }
            }
            finally {
                // 4. Release the ManagedConnection and return.
                mc.destroy();
            }

        }
        catch (ResourceException e) {
            // Recovery failures are logged as warnings and not rethrown, so
            // createConnectionFactory goes on to create the factory.
            log.warn("unable to get managed connection for recovery", e);
        }
        catch (XAException e) {
            log.warn("recovery failed for XAResource", e);
        }
    }


    public ConnectorArchitectureKernlet.OutboundResourceAdapterServiceProvider getConnectorPoolServiceProvider() {
        return kernlet.getServiceProvider();
    }

    public void removeFactoryController(ManagedConnectionFactoryController controller) {
        // Removed by JNDI name, the same key createFactoryController used to insert it.
        factoryControllers.remove(controller.getJndiName());
    }

    public void setRecoveryManager(RecoveryManager manager) {
        this.recoveryManager = manager;
    }
}
