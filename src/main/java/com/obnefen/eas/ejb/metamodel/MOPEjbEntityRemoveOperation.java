/*
 * Runs the removal step for an entity bean when the invocation has not already failed. In order,
 * it removes the bean's timers, calls ejbRemove on the instance, counts the removal and detaches
 * the instance from its meta object. Any exception in these steps is recorded as a user exception,
 * and the steps after it are skipped.
 */
package com.obnefen.eas.ejb.metamodel;

import com.obnefen.eas.api.metamodel.EjbComponent;
import com.obnefen.eas.api.metamodel.EjbOperation;
import com.obnefen.eas.api.metamodel.J2EEModule;
import com.obnefen.eas.ejb.api.EjbInvocationBlock;
import com.obnefen.eas.ejb.api.InstanceMetaObject;
import com.obnefen.eas.ejb.api.MOP;

import javax.ejb.EntityBean;

public class MOPEjbEntityRemoveOperation extends MOPEjbRemoveOperation {

	private static final org.apache.log4j.Category log;

	static Class logClass;


	static {
		Class c = logClass;

		if ( c == null ) {
			try {
				c = Class.forName("com.obnefen.eas.ejb.metamodel.MOPEjbEntityRemoveOperation");
			} catch ( ClassNotFoundException e ) {
				throw new NoClassDefFoundError(e.getMessage());
			}

			logClass = c;
		}

		log = org.apache.log4j.Category.getInstance(c.getName());
	}


	public MOPEjbEntityRemoveOperation() {
		super();
		this.setTransactionAttribute(EjbOperation.TX_ATTR_UNSPECIFIED);
	}


	/**
	 * Only entity components are accepted; anything else raises IllegalArgumentException.
	 */
	public void setEjbComponent(EjbComponent ec) {
		if ( ec instanceof MOPEjbEntityComponent ) {
			super.setEjbComponent(ec);
		} else {
			throw new IllegalArgumentException();
		}
	}


	public void invoke(EjbInvocationBlock ib) {
		EntityBean ejb = (EntityBean)ib.getInstance();

		if ( log.isDebugEnabled() ) {
			log.debug(new StringBuffer("calling ejbRemove on ").append(ib.getEjbID()).toString());
		}

		try {
			if ( !ib.failed() ) {
				MOP mop = ib.getMOP();

				// First remove any timers associated with this bean
				String appName = ((J2EEModule)this.ejbComponent.getOwner()).getDeployedAppName();
				// Timers are keyed by container name, deployed application name and the bean's
				// EjbID; the component's owner is cast to J2EEModule to get the application name.
				mop.getEjbTimerService().removeTimers(mop.getContainerName(), appName, ib.getEjbID());

				// Then remove entity instance
				ejb.ejbRemove();
				ib.getEjbComponent().incrementRemoveCount();

				// Unset (base level) ejb instance in the meta object
				InstanceMetaObject mo = (InstanceMetaObject)ib.getMetaObject();
				mo.unsetBaselevelInstance();
			}
		} catch ( Exception e ) {
			ib.setUserException(e);
		}
	}

}
