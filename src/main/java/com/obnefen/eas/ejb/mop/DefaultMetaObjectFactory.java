/*
 * Builds the instance and home meta-objects for a component, choosing the class by kind. Session
 * components split into stateful and stateless, entity components into bean-managed and
 * container-managed persistence, and message-driven components form a third kind. Any other
 * component gets an IllegalArgumentException. Every result receives this factory's security and
 * transaction facets, and instance meta-objects also receive a lifecycle facet. Each facet object
 * is created once per factory and shared by every meta-object it builds, so any state a facet
 * holds is shared across components.
 */
package com.obnefen.eas.ejb.mop;

import com.obnefen.eas.api.metamodel.EjbComponent;
import com.obnefen.eas.api.metamodel.EjbEntityComponent;
import com.obnefen.eas.api.metamodel.EjbMessageDrivenComponent;
import com.obnefen.eas.api.metamodel.EjbSessionComponent;
import com.obnefen.eas.ejb.api.HomeMetaObject;
import com.obnefen.eas.ejb.api.InstanceMetaObject;
import com.obnefen.eas.ejb.api.MetaObjectFactory;
import com.obnefen.eas.ejb.api.SecurityFacet;
import com.obnefen.eas.ejb.api.TransactionFacet;
import com.obnefen.eas.ejb.metamodel.MOPEjbBmpEntityComponent;
import com.obnefen.eas.ejb.metamodel.MOPEjbCmpEntityComponent;
import com.obnefen.eas.ejb.metamodel.MOPEjbMDBComponent;
import com.obnefen.eas.ejb.metamodel.MOPEjbStatefulSessionComponent;
import com.obnefen.eas.ejb.metamodel.MOPEjbStatelessSessionComponent;

import javax.ejb.SessionSynchronization;

public class DefaultMetaObjectFactory implements MetaObjectFactory
{
	/**
	 * This is one instance per factory, given to every home and instance meta-object the factory
	 * creates.
	 */
	protected SecurityFacet defaultSecurityFacet = new DefaultSecurityFacet();
	protected TransactionFacet defaultTransactionFacet = new DefaultTransactionFacet();

	/**
	 * The create methods choose among these lifecycle facets. The null facet goes to stateless
	 * beans, MDBs and stateful beans without SessionSynchronization, the synchronization facet to
	 * stateful beans that implement it, and the entity facet to both entity kinds.
	 */
	protected NullLifeCycleFacet defaultNullLifeCycleFacet = new NullLifeCycleFacet();
	protected SessionSynchronizationLifeCycleFacet defaultSessionSynchronizationLifeCycleFacet = new SessionSynchronizationLifeCycleFacet();
	protected DefaultEntityLifeCycleFacet defaultEntityLifeCycleFacet = new DefaultEntityLifeCycleFacet();
	
	public DefaultMetaObjectFactory()
	{
	}

	/**
	 * The checks run in order: session, then entity, then message-driven. Any session type other
	 * than SESSION_TYPE_STATEFUL takes the stateless branch, and any persistence type other than
	 * PERSISTENCE_TYPE_BEAN takes the container-managed branch.
	 */
	public InstanceMetaObject createInstanceMetaObject(EjbComponent component) throws Exception
	{
		if (component.isSessionComponent())
		{
			EjbSessionComponent sc = (EjbSessionComponent) component;
			if (sc.getSessionType() == EjbSessionComponent.SESSION_TYPE_STATEFUL)
			{
				return createStatefulSessionBeanInstanceMetaObject(sc);
			}
			else
			{
				return createStatelessSessionBeanInstanceMetaObject(sc);
			}
		}
		else if (component.isEntityComponent())
		{
			EjbEntityComponent ec = (EjbEntityComponent) component;
			if (ec.getPersistenceType() == EjbEntityComponent.PERSISTENCE_TYPE_BEAN)
			{
				return createBeanManagedPersistenceEntityBeanInstanceMetaObject(ec);
			}
			else
			{
				return createContainerManagedPersistenceEntityBeanInstanceMetaObject(ec);
			}
		}
		else if (component.isMessageDrivenComponent())
		{
			// The cast requires the component to be a MOPEjbMDBComponent; any other message-driven
			// implementation fails here with a ClassCastException.
			return createMDBInstanceMetaObject((MOPEjbMDBComponent) component);
		}
		else
		{
			throw new IllegalArgumentException("Cant create instance-meta-object for " + component);
		}
	}

	protected InstanceMetaObject createStatefulSessionBeanInstanceMetaObject(EjbSessionComponent sc)
	{
		DefaultStatefulSessionInstanceMetaObject result = new DefaultStatefulSessionInstanceMetaObject((MOPEjbStatefulSessionComponent) sc);

		result.setSecurityFacet(defaultSecurityFacet);
		result.setTransactionFacet(defaultTransactionFacet);

		// The facet is chosen by the implementation class. A bean class that implements
		// SessionSynchronization gets the synchronization facet, which lets the container call its
		// synchronization callbacks; any other class gets the null facet.
		if (sc.getSessionType() == EjbSessionComponent.SESSION_TYPE_STATEFUL && SessionSynchronization.class.isAssignableFrom(sc.getImplementationClass()))
		{
			result.setLifeCycleFacet(defaultSessionSynchronizationLifeCycleFacet);
		}
		else
		{
			result.setLifeCycleFacet(defaultNullLifeCycleFacet);
		}

		return result;
	}

	protected InstanceMetaObject createStatelessSessionBeanInstanceMetaObject(EjbSessionComponent sc)
	{
		// Stateless beans always get the null lifecycle facet, whatever their implementation class
		// implements.
		DefaultInstanceMetaObject result = new DefaultStatelessSessionInstanceMetaObject((MOPEjbStatelessSessionComponent) sc);

		result.setSecurityFacet(defaultSecurityFacet);
		result.setTransactionFacet(defaultTransactionFacet);

		result.setLifeCycleFacet(defaultNullLifeCycleFacet);

		return result;
	}

	protected InstanceMetaObject createMDBInstanceMetaObject(MOPEjbMDBComponent mdb) throws Exception
	{
		DefaultMDBInstanceMetaObject result = new DefaultMDBInstanceMetaObject(mdb);

		result.setSecurityFacet(defaultSecurityFacet);
		result.setTransactionFacet(defaultTransactionFacet);

		result.setLifeCycleFacet(defaultNullLifeCycleFacet);

		return result;
	}

	protected InstanceMetaObject createBeanManagedPersistenceEntityBeanInstanceMetaObject(EjbEntityComponent ec)
	{
		// Bean-managed and container-managed entities both get DefaultEntityInstanceMetaObject
		// with the same facets; only the component cast differs.
		DefaultEntityInstanceMetaObject result = new DefaultEntityInstanceMetaObject((MOPEjbBmpEntityComponent) ec);

		result.setSecurityFacet(defaultSecurityFacet);
		result.setTransactionFacet(defaultTransactionFacet);

		result.setLifeCycleFacet(defaultEntityLifeCycleFacet);

		return result;
	}

	protected InstanceMetaObject createContainerManagedPersistenceEntityBeanInstanceMetaObject(EjbEntityComponent ec)
	{
		DefaultEntityInstanceMetaObject result = new DefaultEntityInstanceMetaObject((MOPEjbCmpEntityComponent) ec);

		result.setSecurityFacet(defaultSecurityFacet);
		result.setTransactionFacet(defaultTransactionFacet);

		result.setLifeCycleFacet(defaultEntityLifeCycleFacet);

		return result;
	}

	/**
	 * This uses the same dispatch order and fallbacks as createInstanceMetaObject. The home
	 * meta-objects built here receive only the security and transaction facets, with no lifecycle
	 * facet.
	 */
	public HomeMetaObject createHomeMetaObject(EjbComponent component) throws Exception
	{
		if (component.isSessionComponent())
		{
			EjbSessionComponent sc = (EjbSessionComponent) component;
			if (sc.getSessionType() == EjbSessionComponent.SESSION_TYPE_STATEFUL)
			{
				return createStatefulSessionBeanHomeMetaObject(sc);
			}
			else
			{
				return createStatelessSessionBeanHomeMetaObject(sc);
			}
		}
		else if (component.isEntityComponent())
		{
			EjbEntityComponent ec = (EjbEntityComponent) component;
			if (ec.getPersistenceType() == EjbEntityComponent.PERSISTENCE_TYPE_BEAN)
			{
				return createBeanManagedPersistenceEntityBeanHomeMetaObject(ec);
			}
			else
			{
				return createContainerManagedPersistenceEntityBeanHomeMetaObject(ec);
			}
		}
		else if (component.isMessageDrivenComponent())
		{
			// The component is cast to EjbMessageDrivenComponent here, and the helper then casts
			// it again to MOPEjbMDBComponent.
			return createMessageDrivenBeanHomeMetaObject((EjbMessageDrivenComponent) component);
		}
		else
		{
			throw new IllegalArgumentException("Cant create home-meta-object for " + component);
		}
	}

	protected HomeMetaObject createMessageDrivenBeanHomeMetaObject(EjbMessageDrivenComponent mdb) throws Exception
	{
		DefaultMDBHomeMetaObject result = new DefaultMDBHomeMetaObject((MOPEjbMDBComponent) mdb);

		result.setSecurityFacet(defaultSecurityFacet);
		result.setTransactionFacet(defaultTransactionFacet);

		return result;
	}

	protected HomeMetaObject createStatefulSessionBeanHomeMetaObject(EjbSessionComponent sc) throws Exception
	{
		DefaultStatefulSessionHomeMetaObject result = new DefaultStatefulSessionHomeMetaObject((MOPEjbStatefulSessionComponent) sc);

		result.setSecurityFacet(defaultSecurityFacet);
		result.setTransactionFacet(defaultTransactionFacet);

		return result;
	}

	protected HomeMetaObject createStatelessSessionBeanHomeMetaObject(EjbSessionComponent sc) throws Exception
	{
		DefaultStatelessSessionHomeMetaObject result = new DefaultStatelessSessionHomeMetaObject((MOPEjbStatelessSessionComponent) sc);

		result.setSecurityFacet(defaultSecurityFacet);
		result.setTransactionFacet(defaultTransactionFacet);

		return result;
	}

	protected HomeMetaObject createBeanManagedPersistenceEntityBeanHomeMetaObject(EjbEntityComponent ec) throws Exception
	{
		DefaultEntityHomeMetaObject result = new DefaultEntityHomeMetaObject((MOPEjbBmpEntityComponent) ec);

		result.setSecurityFacet(defaultSecurityFacet);
		result.setTransactionFacet(defaultTransactionFacet);

		return result;
	}

	protected HomeMetaObject createContainerManagedPersistenceEntityBeanHomeMetaObject(EjbEntityComponent ec) throws Exception
	{
		// Container-managed homes share the DefaultEntityHomeMetaObject class with bean-managed
		// ones; the two differ only in the component subtype they are given.
		DefaultEntityHomeMetaObject result = new DefaultEntityHomeMetaObject((MOPEjbCmpEntityComponent) ec);

		result.setSecurityFacet(defaultSecurityFacet);
		result.setTransactionFacet(defaultTransactionFacet);

		return result;
	}
}
