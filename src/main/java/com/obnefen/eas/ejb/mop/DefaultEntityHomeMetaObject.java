/*
 * Handles home-interface calls for an entity component. A create operation builds a new bean
 * instance and runs the operation on it through the inherited two-argument invoke. It then turns
 * the result into an entity identity, replaces that result with a remote or local stub, and
 * registers a new instance meta-object holding the bean under that identity with the current
 * transaction. Any other home operation goes straight to the inherited invoke. Failures are
 * recorded on the invocation block rather than thrown.
 */
package com.obnefen.eas.ejb.mop;

import com.obnefen.eas.ejb.api.EjbID;
import com.obnefen.eas.ejb.api.EjbInvocationBlock;
import com.obnefen.eas.ejb.api.InstanceMetaObject;
import com.obnefen.eas.ejb.api.MOP;
import com.obnefen.eas.ejb.metamodel.MOPEjbEntityComponent;
import com.obnefen.eas.ejb.metamodel.MOPEjbOperation;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EntityBean;

import org.apache.log4j.Category;

public class DefaultEntityHomeMetaObject extends AbstractHomeMetaObject
{
	/**
	 * The component whose instances, identities, stub interfaces and name this home works with.
	 */
	protected MOPEjbEntityComponent ejbComponent;
	private static final Category log = Category.getInstance(DefaultEntityHomeMetaObject.class.getName());			


	public DefaultEntityHomeMetaObject(MOPEjbEntityComponent ejbComponent) throws Exception
	{
		this.ejbComponent = ejbComponent;
	}
	
	
	protected void invoke(EjbInvocationBlock ib)
	{
		MOPEjbOperation op = ib.getEjbOperation();
		
		if(op.isCreateOperation())
		{
		    MOP mop       = ib.getMOP();
            EjbID ejbid   = null;
            
			EntityBean baseLevelInstance = null;
			
			try
			{
				// Each create gets a brand-new instance. Any Throwable from building it or running
				// the operation is stored as the user exception and ends the call, so no identity,
				// stub or meta-object is made.
				baseLevelInstance = (EntityBean)ejbComponent.createInstance();
				ib.setInstance(baseLevelInstance);
				
				this.invoke(op, ib);

			}
			catch(Throwable e)
			{
				ib.setUserException(e);
				baseLevelInstance = null;
				return;
			}			
			
			
			// Did a user exception occur
			
			Object pk = ib.getResult();
			
			
	         if (ib.failed())
	         {
	            return;
	         }
			
	     	 // The value the operation left as the result is taken as the primary key, and only
	     	 // when the block recorded no failure.
	     	 ejbid = mop.createEntityInstanceID(ejbComponent, pk);
			
			// The stub replaces the key as the call's result. A stub failure becomes a
			// RemoteException for remote callers and a CreateException for local ones, both set as
			// system exceptions.
			if(ib.isRemoteInvocation())
			{
				log.debug("creating remote stub");
				try
				{
					ib.setResult(mop.createStub(ejbid, this.ejbComponent.getRemoteInterfaceClass()));
				}
				catch(Exception e)
				{
					baseLevelInstance = null;
				    log.error("Unable to create network-stub for " + this.ejbComponent.getName(), e);
					ib.setSystemException(new RemoteException("Unable to create network-stub for " + this.ejbComponent.getName() + ": " + e.getMessage()));
					
					return;
				}
			}
			else
			{
				log.debug("creating local stub");
				
				try
				{				
					ib.setResult(mop.createLocalStub(ejbid, this.ejbComponent.getLocalInterfaceClass(), ib.getTransaction()));
				}
				catch(Exception e)
				{
					baseLevelInstance = null;
				    log.error("Unable to create local-stub for " + this.ejbComponent.getName(), e);
					ib.setSystemException(new CreateException("Unable to create local-stub for " + this.ejbComponent.getName() + ": " + e.getMessage()));
					
					return;
				}				
				
			}
			
			// Create meta-object and register with mop as the ejb-instance
			// represented by the instance meta-object have now been created

			try
			{
				InstanceMetaObject mo = mop.getMetaObjectFactory().createInstanceMetaObject(ejbComponent);
				// Registration happens only after a stub was built, and the bean is attached to
				// the meta-object after registration. On failure the stub result is cleared, so
				// the caller receives no reference.
				mop.registerEntityInstanceMetaObject(ejbid, mo, ib.getTransaction());
				
				mo.setBaselevelInstance(baseLevelInstance);
			}
			catch(Exception e)
			{ 
                baseLevelInstance = null;
				ib.setResult(null);
				ib.setSystemException(new RemoteException("Unable to create ejb instance (ejb-name=" + this.ejbComponent.getName() + "), due to meta-object creation failure: " + e.getMessage()));
                
				return;
			}
			
		}
		else
		{
			this.invoke(op, ib);
		}
	}	
}
