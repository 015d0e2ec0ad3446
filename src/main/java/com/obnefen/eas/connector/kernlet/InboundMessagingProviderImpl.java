/*
 * Registers message-driven bean endpoints with a connector's resource adapter for a single message
 * listener type, which comes from the listener metadata given at construction.
 * registerMessageDrivenBean builds and configures an activation spec, wraps the bean in a
 * DefaultEndpointFactory and activates it. It returns a terminator that later deactivates that
 * same factory and spec pair. Every call into the resource adapter runs with the connector's class
 * loader installed as the thread context class loader, and the caller's loader is restored
 * afterward.
 */
package com.obnefen.eas.connector.kernlet;

import com.obnefen.eas.api.comm.InvocationBlockFactory;
import com.obnefen.eas.api.comm.ObjectID;
import com.obnefen.eas.api.metamodel.MessageListener;
import com.obnefen.eas.api.service.ComponentTransactionManager;
import com.obnefen.eas.api.service.InboundMessagingProvider;
import com.obnefen.eas.api.service.InboundMessagingTerminator;
import com.obnefen.util.PropertyUtil;

import java.util.Map;

import javax.resource.spi.ActivationSpec;
import javax.resource.spi.ResourceAdapter;
import javax.resource.spi.ResourceAdapterAssociation;

import org.apache.log4j.Category;

/**
 * One instance of this class per message listener interface.
 */
public class InboundMessagingProviderImpl implements InboundMessagingProvider {

    private static final Category log = Category.getInstance(InboundMessagingProviderImpl.class);
    private ResourceAdapter resourceAdapter;
    private ComponentTransactionManager txManager;
    private MessageListener messageListener;
    /**
     * Installed as the thread context class loader for the duration of each activation and
     * deactivation call into the resource adapter.
     */
    private ClassLoader connectorClassLoader;

    public InboundMessagingProviderImpl(ClassLoader connectorClassLoader, ResourceAdapter resourceAdapter, ComponentTransactionManager txManager, MessageListener inbound) {
        this.resourceAdapter = resourceAdapter;
        this.txManager = txManager;
        this.messageListener = inbound;
        this.connectorClassLoader = connectorClassLoader;
    }


    // ----------------------------------------------------
    // Implementation
    // ----------------------------------------------------

    public InboundMessagingTerminator registerMessageDrivenBean(ObjectID id, InvocationBlockFactory factory, boolean managedTransactions, String destinationJndiName, String resourceAdapterPrincipal, final String resourceAdapterPassword, Map activationConfig) throws Exception {

        // The caller's loader is restored in the outer finally, so the thread gets it back even if
        // spec creation, property assignment or activation throws.
        ClassLoader saved = Thread.currentThread().getContextClassLoader();

        try {
            // Set temporary classloader
            Thread.currentThread().setContextClassLoader(connectorClassLoader);

            // Lookup according activation spec.
            Class activationSpecClass = messageListener.getActivationSpecType();
            // The spec class comes from the listener metadata and is created reflectively, so it
            // needs an accessible no-argument constructor; any failure propagates to the caller
            // because the method declares Exception.
            final ActivationSpec activationSpec = (ActivationSpec) activationSpecClass.newInstance();

            // Activation config entries are applied as bean properties, and the adapter is
            // associated, before endpointActivation sees the spec.
            PropertyUtil.setBeanProperties(activationSpec, activationConfig);
            ((ResourceAdapterAssociation) activationSpec).setResourceAdapter(resourceAdapter);

            // Create a endpoint factory and register it.
            final DefaultEndpointFactory epf = new DefaultEndpointFactory(this, id, factory, txManager, messageListener, managedTransactions);

            // If activation throws, no terminator is returned and the exception reaches the caller
            // after the context loader is reset.
            resourceAdapter.endpointActivation(epf, activationSpec);

            // Return a terminator
            return new InboundMessagingTerminator() {
                // Deactivation passes the exact epf and activationSpec instances captured at
                // registration, so the adapter can pair it with the earlier activation.
                public void revokeRegistration() {
                    ClassLoader saved = Thread.currentThread().getContextClassLoader();
                    try {
                        // Set ClassLoader correct.
                        Thread.currentThread().setContextClassLoader(connectorClassLoader);
                        // Unregister the endpointFactory.
                        resourceAdapter.endpointDeactivation(epf, activationSpec);
                    }
                    finally {
                        // Reset ClassLoader
                        Thread.currentThread().setContextClassLoader(saved);
                        // Runs in the finally block, after the loader is restored, so the endpoint
                        // factory is marked deactivated even when endpointDeactivation throws.
                        epf.deactivated();
                    }
                }
            };
        }
        finally {
            // Reset ClassLoader
            Thread.currentThread().setContextClassLoader(saved);
        }
    }

    /* (non-Javadoc)
	 * @see com.obnefen.eas.api.service.InboundMessagingProvider#getMessageListenerType()
	 */
    public Class getMessageListenerType() {
        // InboundMessagingService compares this type with a request's messaging type to choose a
        // provider.
        return messageListener.getMessageListenerType();
    }

}
