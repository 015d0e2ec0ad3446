/*
 * Handles remove on a stateful session bean. It calls the bean's ejbRemove, then counts the
 * removal, detaches the bean from its meta object, unregisters it from the MOP, releases it and
 * cancels its timer tasks. Any exception from these steps is reported as a user exception.
 */
package com.obnefen.eas.ejb.metamodel;

import com.obnefen.eas.api.metamodel.EjbComponent;
import com.obnefen.eas.ejb.api.EjbInvocationBlock;
import com.obnefen.eas.ejb.api.InstanceMetaObject;

import javax.ejb.SessionBean;

public class MOPEjbStatefulSessionRemoveOperation extends MOPEjbSessionRemoveOperation {

	/**
	 * Only stateful session components are accepted, and null is rejected.
	 */
	public void setEjbComponent(EjbComponent ec) {
		if (ec instanceof MOPEjbStatefulSessionComponent) {
			super.setEjbComponent(ec);
		} else {
			throw new IllegalArgumentException();
		}
	}

	public void invoke(EjbInvocationBlock ib) {

		SessionBean ejb = (SessionBean) ib.getInstance();

		try {
			// ejbRemove runs first, so if it throws, none of the teardown below happens and the
			// bean stays registered and uncounted.
			ejb.ejbRemove();

			InstanceMetaObject mo = (InstanceMetaObject) ib.getMetaObject();
			ib.getEjbComponent().incrementRemoveCount();
			mo.unsetBaselevelInstance();
			ib.getMOP().unregisterSessionInstanceMetaObject(ib.getEjbID());
			ib.getEjbComponent().releaseInstance(ejb);
			ib.getMOP().getTimer().cancel(ib.getEjbID());	// kill any timeout tasks

		} catch (Exception e) {
			ib.setUserException(e);
		}
	}
}
