/*
 * Declares the container's top-level contract: it holds the deployed EJB components, creates IDs
 * and stubs for them, keeps registries of home, session and entity metaobjects, and dispatches
 * local invocations and container callbacks. Registering, looking up and unregistering an entity
 * metaobject also takes a Transaction, while the home and session variants take only the ID.
 */
package com.obnefen.eas.ejb.api;

import com.obnefen.eas.api.comm.InvocationBlock;
import com.obnefen.eas.api.comm.ObjectID;
import com.obnefen.eas.api.metamodel.EjbJar;
import com.obnefen.eas.api.service.ComponentTransactionManager;
import com.obnefen.eas.api.service.EjbTimerService;
import com.obnefen.eas.api.service.J2EEManagementService;
import com.obnefen.eas.api.service.SecurityService;
import com.obnefen.eas.ejb.metamodel.MOPEjbComponent;
import com.obnefen.eas.ejb.metamodel.MOPEjbOperation;
import com.obnefen.util.TimerMap;

import javax.ejb.EnterpriseBean;
import javax.ejb.EntityContext;
import javax.ejb.MessageDrivenContext;
import javax.ejb.SessionContext;
import javax.transaction.Transaction;

/** The top level of the EJB container. */
public interface MOP
{
    public void setMetaObjectFactory(MetaObjectFactory factory);
    public MetaObjectFactory getMetaObjectFactory();
    
    public void addEjbJar(EjbJar ejbJar) throws Exception;
    public MOPEjbComponent lookupEjbComponent(String componentName);
    public MOPEjbComponent[] getEjbComponents();

    /* Stub creation */
    public Object createStub(EjbID ejbID, Class endpointInterface) throws Exception;
    /**
     * Unlike createStub, a local stub is also given a Transaction.
     */
    public Object createLocalStub(EjbID ejbID, Class endpointInterface,
			  Transaction transaction) throws Exception;
    public EjbID createHomeID(MOPEjbComponent mopEjbComponent);
    public EjbID createSessionInstanceID(MOPEjbComponent mopEjbComponent);
    /**
     * Entity IDs carry a primary key; home and session IDs are made from the component alone.
     */
    public EjbID createEntityInstanceID(MOPEjbComponent mopEjbComponent,
				Object primaryKey);

    /* Metaobject management */
    public void registerHomeMetaObject(EjbID ejbID, HomeMetaObject ejbMetaObject);
    public void registerSessionInstanceMetaObject(EjbID ejbID,
						  MetaObject ejbMetaObject);
    /**
     * Entity registration takes a Transaction, as do the matching unregister and lookup calls.
     */
    public void registerEntityInstanceMetaObject(EjbID ejbID,
						 InstanceMetaObject ejbMetaObject,
						 Transaction tx);
    public void unregisterSessionInstanceMetaObject(EjbID ejbID);
    public void unregisterEntityInstanceMetaObject(EjbID ejbID, Transaction tx);
    
    public HomeMetaObject lookupHomeMetaObject(EjbID ejbID);
    public InstanceMetaObject lookupSessionInstanceMetaObject(EjbID ejbID);
    public InstanceMetaObject lookupEntityInstanceMetaObject(EjbID ejbID,
						 Transaction tx);
    
    public TimerMap getTimer();


    public InvocationBlock createInvocationBlock(ObjectID eid, Object o) throws Exception;

    public ComponentTransactionManager getComponentTransactionManager();

    /**
     * Runs a callback operation on a given bean instance and returns the invocation block itself,
     * whose getters expose the result or the exception.
     */
    public EjbInvocationBlock invokeCallback(MOPEjbComponent mopEjbComponent,
				     EjbID ejbID,
				     EnterpriseBean instance,
				     MOPEjbOperation ejbOperation,
				     Object[] arguments);

    /**
     * Invokes the method named by selector on the target ID; any failure reaches the caller as a
     * Throwable.
     */
    public Object invokeLocal(EjbID ejbID, String selector, Object[] arguments) throws Throwable;

    public SessionContext getSharedSessionContext();
    public EntityContext getSharedEntityContext();
	public MessageDrivenContext getSharedMessageDrivenContext();

    public J2EEManagementService getJ2EEManagementService();
    public SecurityService getSecurityService();
    public String getContainerName();
	public EjbTimerService getEjbTimerService();
}
