package com.obnefen.eas.ejb.metamodel;

import com.obnefen.eas.api.metamodel.EjbOperation;
import com.obnefen.eas.ejb.api.EjbInvocationBlock;

import javax.ejb.SessionSynchronization;

/**
 * @see javax.ejb.SessionSynchronization#afterCompletion(boolean)
 */
public class MOPEjbAfterCompletionOperation extends MOPEjbInstanceAPICallbackOperation {

	/** Interned, so session contexts compare selectors with this constant by reference. */
	public static final String SELECTOR = "afterCompletion(boolean)".intern();

	public MOPEjbAfterCompletionOperation() {
		this.setSelector(SELECTOR);
		this.setName("afterCompletion");
		this.setTransactionAttribute(EjbOperation.TX_ATTR_UNSPECIFIED);
	}

	/**
	 * The single argument is a Boolean: true when the transaction committed.
	 */
	public void invoke(EjbInvocationBlock ib) {
		try {
			((SessionSynchronization) ib.getInstance()).afterCompletion(((Boolean) ib.getArguments()[0]).booleanValue());
		} catch (Exception e) {
			ib.setUserException(e);
		}
	}

}
