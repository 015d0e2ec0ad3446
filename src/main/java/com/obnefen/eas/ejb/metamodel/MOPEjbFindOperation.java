/*
 * Base for finder home operations that turns an EjbID into a remote or local stub, chosen by
 * whether the invocation is remote. createStub forwards to createStub0. On failure, createStub0
 * logs the error, records a system exception on the invocation block and returns null, so callers
 * must check for null and stop.
 */
package com.obnefen.eas.ejb.metamodel;

import com.obnefen.eas.ejb.api.EjbID;
import com.obnefen.eas.ejb.api.EjbInvocationBlock;

import java.rmi.RemoteException;

import javax.ejb.CreateException;

public abstract class MOPEjbFindOperation extends MOPEjbBaseHomeOperation {
	private static final org.apache.log4j.Category log;

	static Class logClass;


	static {

		// Resolves the class by name once and caches it in logClass, so the logger is created for
		// this class.
		Class c = logClass;

		if ( c == null ) {
			try {
				c = Class.forName("com.obnefen.eas.ejb.metamodel.MOPEjbFindOperation");
			} catch ( ClassNotFoundException e ) {
				throw new NoClassDefFoundError(e.getMessage());
			}

			logClass = c;
		}

		log = org.apache.log4j.Category.getInstance(c);
	}


	public MOPEjbFindOperation() {
		super();
	}


	/**
	 * Not supported; always throws <code>IllegalStateException</code>.
	 */
	public void setFindOperation() { throw new IllegalStateException(); }


	public boolean isFindOperation() { return true; }


	protected Object createStub(EjbInvocationBlock ib, EjbID ejbid) {
		return createStub0(ib, ejbid);
	}


	protected Object createStub0(EjbInvocationBlock ib, EjbID ejbid) {
		if ( ib.isRemoteInvocation() ) {
			if ( log.isDebugEnabled() ) {
				log.debug("creating remote stub");
			}

			try {

				return ib.getMOP().createStub(ejbid,
						ejbid.getEjbComponent().getRemoteInterfaceClass());
			} catch ( Exception e ) {
				log.error(new StringBuffer("Unable to create network-stub for ")
						.append(ejbid.getEjbComponent().getName()).toString(), e);
				ib.setSystemException(new RemoteException(new StringBuffer(
						"Unable to create network-stub for ")
						.append(ejbid.getEjbComponent().getName()).append(": ")
						.append(e.getMessage()).toString()));
			}
		} else {
			if ( log.isDebugEnabled() ) {
				log.debug("creating local stub");
			}

			try {
				// Local stubs are built for the local interface and tied to the invocation's
				// transaction.
				return ib.getMOP().createLocalStub(ejbid,
						ejbid.getEjbComponent().getLocalInterfaceClass(), ib.getTransaction());
			} catch ( Exception e ) {
				log.error(
						new StringBuffer("Unable to create local-stub for ")
								.append(ejbid.getEjbComponent().getName()).toString(),
						e);
				// A local failure is recorded as a CreateException and a remote one as a
				// RemoteException; both keep only the cause's message, not the cause itself.
				ib.setSystemException(new CreateException(new StringBuffer(
						"Unable to create local-stub for ")
						.append(ejbid.getEjbComponent().getName()).append(": ")
						.append(e.getMessage()).toString()));
			}
		}

		return null;
	}

}
