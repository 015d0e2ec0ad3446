/*
 * Runs a bean's create method and then its matching ejbPost method through reflection, on the
 * instance held by the invocation block and with the same arguments for both. setMethod must run
 * first, since it resolves the post-create method from the create method's name. invoke stops as
 * soon as the block reports failure, and it bumps the component's create count only after both
 * calls succeed.
 */
package com.obnefen.eas.ejb.metamodel;

import com.obnefen.eas.ejb.api.EjbInvocationBlock;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;

/**
 * An <code>MOPEjbEntityCreateOperation</code> represents a real create method - that
 * is a create method that requires interaction with the ejb-component
 * implementation.
 */
public class MOPEjbEntityCreateOperation extends MOPEjbCreateOperation {
	private static final org.apache.log4j.Category log;

	static Class logClass;


	static {

		// Resolves the class by name once and caches it in logClass, so the logger category is
		// named after this class.
		Class c = logClass;

		if ( c == null ) {
			try {
				c = Class.forName("com.obnefen.eas.ejb.metamodel.MOPEjbEntityCreateOperation");
			} catch ( ClassNotFoundException e ) {
				throw new NoClassDefFoundError(e.getMessage());
			}

			logClass = c;
		}

		log = org.apache.log4j.Category.getInstance(c.getName());
	}


	/**
	 * Post-create counterpart found by setMethod; it stays null until setMethod succeeds.
	 */
	Method postCreateMethod;


	/**
	 * Sets the create method and looks up the matching ejbPost method on the
	 * implementation class.
	 * 
	 * @param m
	 *        the reflection method representing the operation to described.
	 */
	public void setMethod(Method m) {
		super.setMethod(m);

		// Drops the first three characters of the create method's name and prefixes ejbPost, so
		// ejbCreateWithName becomes ejbPostCreateWithName.
		String postSelector = new StringBuffer("ejbPost").append(m.getName().substring(3)).toString();
		try {

			// The lookup uses the create method's parameter types, so the post-create method must
			// take the same parameters. It reads ejbComponent, so the component has to be set
			// before setMethod is called.
			this.postCreateMethod =
					ejbComponent.getImplementationClass().getMethod(postSelector,
							m.getParameterTypes());
		} catch ( NoSuchMethodException e ) {
			throw new IllegalArgumentException(new StringBuffer("Class ")
					.append(ejbComponent.getImplementationClass().getName())
					.append(" has no method matching ").append(postSelector).toString());
		}
	}


	public MOPEjbEntityCreateOperation() {
		super();
	}


	public void invokeEjbCreate(EjbInvocationBlock ib) {
		if ( log.isDebugEnabled() ) {
			log.debug(new StringBuffer("invoking ejbCreate method on ")
					.append(ib.getEjbComponent().getName()).toString());
		}

		// Reflection access or argument errors become RemoteException system exceptions, while an
		// exception thrown by the bean itself is unwrapped and recorded as a user exception.
		try {
			ib.setResult(method.invoke(ib.getInstance(), ib.getArguments()));
		} catch ( IllegalAccessException e ) {
			ib.setSystemException(new RemoteException(new StringBuffer("Unabled to invoke ")
					.append(method.getName()).append(" on ").append(ib.getEjbID()).append(": ")
					.append(e.getMessage()).toString()));
		} catch ( IllegalArgumentException e ) {
			ib.setSystemException(new RemoteException(new StringBuffer("Unabled to invoke ")
					.append(method.getName()).append(" on ").append(ib.getEjbID()).append(": ")
					.append(e.getMessage()).toString()));
		} catch ( InvocationTargetException e ) {
			ib.setUserException(e.getTargetException());
		}
	}


	public void invokePostEjbCreate(EjbInvocationBlock ib) {
		if ( log.isDebugEnabled() ) {
			log.debug("invoking ejbPostCreate method");
		}

		// Flag the invocation block as being in the ejbPostCreate method
		ib.setIsInPostCreateMethod(true);

		try {
			// The post-create return value is ignored, which leaves the result set by
			// invokeEjbCreate in place.
			postCreateMethod.invoke(ib.getInstance(), ib.getArguments());
		} catch ( IllegalAccessException e ) {
			ib.setSystemException(new RemoteException(new StringBuffer("Unabled to invoke ")
					.append(postCreateMethod.getName()).append(" on ").append(ib.getEjbID())
					.append(": ").append(e.getMessage()).toString()));
		} catch ( IllegalArgumentException e ) {
			ib.setSystemException(new RemoteException(new StringBuffer("Unabled to invoke ")
					.append(postCreateMethod.getName()).append(" on ").append(ib.getEjbID())
					.append(": ").append(e.getMessage()).toString()));
		} catch ( InvocationTargetException e ) {
			ib.setUserException(e.getTargetException());
		}
	}


	public void invoke(EjbInvocationBlock ib) {
		invokeEjbCreate(ib);
		if ( ib.failed() )
			return;
		invokePostEjbCreate(ib);
		if ( ib.failed() )
			return;

		ib.getEjbComponent().incrementCreateCount();
	}
}
