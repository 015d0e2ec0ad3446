package com.obnefen.eas.ejb.metamodel;

import com.obnefen.eas.ejb.api.EjbInvocationBlock;
import com.obnefen.eas.ejb.cmp.CMPState;

import javax.transaction.Transaction;

/**
 * After ejbStore() succeeds, writes the CMP state to the database and marks the transaction
 * rollback-only if that write fails.
 */
public class MOPEjbCMPStoreOperation extends MOPEjbStoreOperation {

	private static final org.apache.log4j.Category log =
			org.apache.log4j.Category.getInstance(MOPEjbCMPStoreOperation.class);


	public MOPEjbCMPStoreOperation() {
		super();
	}


	public void invoke(EjbInvocationBlock ib) {
		// Call ejbStore() using the super class.

		super.invoke(ib);

		if ( !ib.failed() ) {
			// Store the object state in the database
			try {
				CMPState state = CMPState.getCMPState(ib.getInstance());
                state.store(ib);
			} catch ( Exception ex ) {
				ib.setSystemException(ex);
			}


			/* Marking the transaction for rollback to cause all changes
			 * to be undone, if the database persistence layer reported
			 * failure. If this has happened, the setSystemException()
			 * method in ib must have been called.
			 */
			if ( ib.failed() ) {
				Transaction tx = ib.getTransaction();
				// Without a transaction there is nothing to mark, and the failure stays recorded
				// on ib only.
				if ( tx != null ) {
					try {
						tx.setRollbackOnly();
					} catch ( Exception e ) {
						// Only logged, so the store exception already set on ib is kept.
						log.warn("Unable to mark TX for rollback", e);
					}
				}
			}
		}
	}

}
