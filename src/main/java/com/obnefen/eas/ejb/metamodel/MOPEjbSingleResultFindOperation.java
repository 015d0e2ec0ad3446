/*
 * Runs a single-result entity finder: it creates a bean instance from the entity component, calls
 * the finder on it by reflection, releases the instance, then turns the returned primary key into
 * an entity ID and a stub. Failures are recorded on the invocation block rather than thrown.
 * Exceptions from the finder itself become user exceptions, and infrastructure failures become
 * RemoteException or EJBException depending on whether the call is remote.
 */
package com.obnefen.eas.ejb.metamodel;

import com.obnefen.eas.api.metamodel.EjbComponent;
import com.obnefen.eas.ejb.api.EjbID;
import com.obnefen.eas.ejb.api.EjbInvocationBlock;
import com.obnefen.eas.ejb.api.MOP;

import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.EntityBean;

public class MOPEjbSingleResultFindOperation extends MOPEjbFindOperation {

	/**
	 * Only CMP or BMP entity components are accepted, so anything else, null included, gets
	 * IllegalArgumentException before reaching the superclass.
	 */
	public void setEjbComponent(EjbComponent ec) {
		if (ec instanceof MOPEjbCmpEntityComponent || ec instanceof MOPEjbBmpEntityComponent) {
			super.setEjbComponent(ec);
		} else {
			throw new IllegalArgumentException();
		}
	}

	public void invoke(EjbInvocationBlock ib) {

		EntityBean baseLevelInstance = null;
		Object pk;
		MOPEjbEntityComponent ec = (MOPEjbEntityComponent) ib.getEjbComponent();

		try {
			baseLevelInstance = (EntityBean) ec.createInstance();
			pk = null;
		} catch (Throwable e) {
			if (ib.isRemoteInvocation()) {
				ib.setSystemException(new RemoteException("Unable to get ejb instance; <ejb-name=" + ec.getName() + ", impl-class=" + ec.getImplementationClass().getName() + ">", e));
			} else {
				ib.setSystemException(new EJBException("Unable to get ejb instance; <ejb-name=" + ec.getName() + ", impl-class=" + ec.getImplementationClass().getName() + ">"), e);
			}
			return;
		}

		try {
			// The inherited reflective finder method returns the primary key, or null when nothing
			// matched.
			pk = method.invoke(baseLevelInstance, ib.getArguments());

		} 
		catch(InvocationTargetException e) {
			// User exception from the ejbFindXXX() method, rethrow it through the infrastructure
			ib.setUserException(e.getTargetException());
			return;
		}
		catch (Exception e) {
			if (ib.isRemoteInvocation()) {
				ib.setSystemException(new RemoteException("Unable to invoke finder method=" + selector + " on ejb-component; <name=" + ec.getName() + ", impl-class=" + ec.getImplementationClass().getName() + ">", e));
			} else {
				ib.setSystemException(new EJBException("Unable to invoke finder method=" + selector + " on ejb-component; <name=" + ec.getName() + ", impl-class=" + ec.getImplementationClass().getName() + ">", e));
			}
			return;
		}

		finally {
			if (baseLevelInstance != null) {
				ec.releaseInstance(baseLevelInstance);
			}
		}
		// A null key gives a null result and no stub.
		if (pk == null) {
			ib.setResult(null);
		} else {

			try {

				MOP mop = ib.getMOP();
				EjbID ejbID = mop.createEntityInstanceID(ec, pk);
				ib.setResult(createStub(ib, ejbID));

			} catch (Exception e) {
				if (ib.isRemoteInvocation()) {
					ib.setSystemException(new RemoteException("Unable to create network stub for finder result", e));
				} else {
					ib.setSystemException(new EJBException("Unable to create local stub for finder result", e));
				}
				return;
			}
		}
	}
}
