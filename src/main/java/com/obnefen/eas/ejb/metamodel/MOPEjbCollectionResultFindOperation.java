/*
 * Turns a finder's collection of primary keys into a list of stubs in iteration order, building
 * each EjbID through the MOP and each stub through the inherited createStub, then sets the list as
 * the invocation result.
 */
package com.obnefen.eas.ejb.metamodel;

import com.obnefen.eas.ejb.api.EjbID;
import com.obnefen.eas.ejb.api.EjbInvocationBlock;
import com.obnefen.eas.ejb.api.MOP;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.ejb.EJBException;

public class MOPEjbCollectionResultFindOperation extends MOPEjbMultipleResultFindOperation {

	protected void
			convertToStubs(MOP mop, MOPEjbEntityComponent ec, EjbInvocationBlock ib, Object pks) {
		Collection pkCollection = (Collection)pks;
		// The list is sized from the key collection; an empty collection gives an empty list as
		// the result, not null.
		ArrayList list = new ArrayList(pkCollection.size());
		Iterator i = pkCollection.iterator();

		while ( i.hasNext() ) {
			Object pk = i.next();

			try {
				EjbID ejbid = mop.createEntityInstanceID(ec, pk);

				Object stub = createStub(ib, ejbid);
				if ( stub == null ) {
					// Stub creation recorded its own failure; return no partial result
					ib.setResult(null);
					return;
				}
				list.add(stub);
			} catch ( Exception e ) {
				// Any exception while building an ID or a stub ends the conversion, wrapped as
				// RemoteException or EJBException depending on how the call came in.
				if ( ib.isRemoteInvocation() ) {
					ib.setSystemException(new RemoteException("Unable to create network stub for finder result",
							e));
				} else {
					ib.setSystemException(new EJBException("Unable to create local stub for finder result",
							e));
				}

				// Prevent partial creation from being returned to the caller
				ib.setResult(null);

				return;
			}
		}

		ib.setResult(list);
	}

}
