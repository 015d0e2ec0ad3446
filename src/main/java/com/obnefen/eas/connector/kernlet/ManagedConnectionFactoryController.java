/*
 * Manages one outbound connection definition of a connector. init instantiates the definition's
 * ManagedConnectionFactory, assigns connector-level and definition-level properties, associates
 * the factory with the controller's resource adapter when one exists, and registers a pool service
 * under the JNDI name. createConnectionFactory later uses that pool service and factory to build a
 * ConnectionManagerImpl, runs recovery, and returns the adapter's connection factory after
 * checking its type against the reference. stop unregisters the pool service and removes this
 * controller from its ResourceAdapterController. init must succeed before createConnectionFactory
 * is called, because that method uses the factory and pool manager set by init.
 */
package com.obnefen.eas.connector.kernlet;

import com.obnefen.eas.api.metamodel.ConnectionDefinition;
import com.obnefen.eas.api.metamodel.Connector;
import com.obnefen.eas.api.metamodel.ResourceReference;
import com.obnefen.eas.api.service.ComponentTransactionManager;
import com.obnefen.eas.connector.pool.ConnectionManagerImpl;
import com.obnefen.eas.connector.pool.OutboundResourceAdapterServiceImpl;

import java.util.Map;

import javax.resource.ResourceException;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.ResourceAdapter;
import javax.resource.spi.ResourceAdapterAssociation;

import org.apache.log4j.Category;

/**
 * This class controls a ManagedConnectionFactory.
 * It allocates and associates these with the ResourceAdapter
 * from the higher level ResourceAdapterController.
 *
 * It registers a pool manager with the connector pool service provider.
 *
 * Finally it handles requests for allocating the connection factory.
 * This is done via a combination of this class and the Resource connection manager.
 */

public class ManagedConnectionFactoryController {

	static final Category log = Category.getInstance(ManagedConnectionFactoryController.class);

	private final ResourceAdapterController controller;
	private final ConnectionDefinition def;
	private final Map properties;
	private final String user;
	/**
	 * Credentials passed to every ConnectionManagerImpl this controller creates; both are null for
	 * controllers built from deployment information.
	 */
	private final String pass;
	private final String name;
	private final String jndiName;

	private ManagedConnectionFactory mcf;
	private OutboundResourceAdapterServiceImpl poolManager;

	// ----------------------------------------------------
	// Construction'
	// ----------------------------------------------------

	public ManagedConnectionFactoryController(String name, String jndiName, ResourceAdapterController controller, ConnectionDefinition def, Map properties, String user, String pass) {
		this.name = name;
		this.jndiName = jndiName;
		this.controller = controller;
		this.def = def;
		this.properties = properties;

		this.user = user;
		this.pass = pass;
	}

	boolean init(ComponentTransactionManager tm) {
		// 1. Create a ManagedConnectionFactory
		mcf = allocateManagedConnectionFactory();
		// A false result tells ResourceAdapterController not to register this controller.
		if (mcf == null) {
			return false;
		}

		// 2. Set properties
		ConnectorUtil.assignProperties(mcf, getConnector().getConfigProperties(), properties, false);
		// Connector-level config properties are assigned first and this definition's properties
		// second, both checked against the same override map.
		ConnectorUtil.assignProperties(mcf, def.getConfigProperties(), properties, true);

		// 3. Associate
		ResourceAdapter ra = controller.getResourceAdapter();

		// The association happens only when the adapter was started and the factory implements
		// ResourceAdapterAssociation; a failure is only logged, and init still succeeds.
		if (ra != null && mcf instanceof ResourceAdapterAssociation) {

			try {
				((ResourceAdapterAssociation) mcf).setResourceAdapter(ra);
			}
			catch (Exception e) {
				log.warn("unable to associate connection factory with resource adapter", e);
			}
		}

		// The pool manager must exist before createConnectionFactory, which hands it to each
		// ConnectionManagerImpl.
		poolManager = new OutboundResourceAdapterServiceImpl(this, tm);

		// 4. Create the service
		controller.getConnectorPoolServiceProvider().addService(poolManager, getJndiName());

		return true;
	}

	// ----------------------------------------------------
	// Getters
	// ----------------------------------------------------
	public Connector getConnector() {
		return controller.getConnector();
	}

	private ManagedConnectionFactory allocateManagedConnectionFactory() {
		Class mcfClass = def.getManagedConnectionFactoryClass();

		try {
			return (ManagedConnectionFactory) mcfClass.newInstance();
		}
		catch (Exception e) {
			log.error("Unable to instantiate ManagedConnectionFactory (classname=" + mcfClass + ") for connector (name=" + controller.connector.getName() + "): " + "<exception-type=" + e.getClass().getName() + ", " + "msg=" + e.getMessage() + ">", e);

			return null;
		}
	}

	public ConnectionDefinition getConnectionDefinition() {
		return def;
	}

	public ManagedConnectionFactory getManagedConnectionFactory() {
		return mcf;
	}

	public String getJndiName() {
		return jndiName;
	}

	// ----------------------------------------------------
	// Construction
	// ----------------------------------------------------

	/**
	 * Handle alle connection factory creation request.
	 *
	 * @param ref a non-null reference.
	 * @return the allocated connection factory.
	 */
	public Object createConnectionFactory(ResourceReference ref) throws ResourceException {

		if (log.isDebugEnabled()) {
			// Only the presence of a password is logged; its value is masked as asterisks.
			log.debug("creating connection factory for reference " + " name=" + ref.getJndiName() + " user=" + ref.getUsername() + " passwd=" + (ref.getPassword() == null ? null : "****"));
		}

		// 1. Create a connection manager

		ConnectionManagerImpl connectionManager = new ConnectionManagerImpl(poolManager, ref, user, pass);

		// Recovery runs with the subject from the new connection manager before the factory is
		// created, but only for XA connectors, as runRecovery checks.
		Object connectionFactory = null;

		// 3. Run recovery
		controller.runRecovery(mcf, connectionManager.getSubject());

		// 4. Allocate connection factory using the connection manager.
		try {
			// The adapter builds its factory around this connection manager; an adapter failure is
			// rethrown with the connector name and JNDI name added.
			connectionFactory = this.mcf.createConnectionFactory(connectionManager);
		}
		catch (ResourceException e) {
			throw new ResourceException("Unable to create ConnectionFactory for connector " + "<name=" + getConnector().getName() + ", jndi-name=" + ref.getJndiName() + ">: " + "<exception-type=" + e.getClass().getName() + ", " + "msg=" + e.getMessage() + ">", e);
		}

		if (connectionFactory == null) {
			throw new ResourceException("Connector <name=" + getConnector().getName() + ", jndi-name=" + ref.getJndiName() + "> has a NULL ConnectionFactory");
		}

		// 5. If required verify that the class can be returned to the caller!
		Class expectedType = null;
		try {
			// The expected type is resolved through the factory's own class loader, so the check
			// compares types as the factory sees them.
			expectedType = Class.forName(ref.getType(), true, connectionFactory.getClass().getClassLoader());
		}
		catch (ClassNotFoundException e) {
			expectedType = null;
		}

		// For example, a reference type of javax.sql.DataSource and a factory implementing it
		// returns the factory; an unknown class name or a non-assignable factory falls through to
		// the exception below.
		if (expectedType != null && expectedType.isAssignableFrom(connectionFactory.getClass())) {
			return connectionFactory;
		}

		throw new ResourceException("Connector <name=" + getConnector().getName() + ", jndi-name=" + ref.getJndiName() + "> " + "provides unexpected factory type " + connectionFactory.getClass().getName() + ". " + "expected-type=" + ref.getType());
	}

	// ----------------------------------------------------
	// Destruction
	// ----------------------------------------------------

	public void stop() {
		// The pool service is unregistered under the JNDI name before the controller leaves its
		// parent's map.
		controller.getConnectorPoolServiceProvider().removeService(jndiName);

		controller.removeFactoryController(this);
	}
}
