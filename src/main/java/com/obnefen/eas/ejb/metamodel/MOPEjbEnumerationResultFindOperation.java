/*
 * Converts a finder's enumeration of primary keys into stubs in enumeration order, building each
 * EjbID through the MOP and each stub through the inherited createStub. The finished list is
 * wrapped in an ArrayListEnumeration and set as the invocation result.
 */
package com.obnefen.eas.ejb.metamodel;

import com.obnefen.eas.ejb.api.EjbID;
import com.obnefen.eas.ejb.api.EjbInvocationBlock;
import com.obnefen.eas.ejb.api.MOP;
import com.obnefen.eas.util.ejb.ArrayListEnumeration;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.ejb.EJBException;

public class MOPEjbEnumerationResultFindOperation extends MOPEjbMultipleResultFindOperation {

	protected void
			convertToStubs(MOP mop, MOPEjbEntityComponent ec, EjbInvocationBlock ib, Object pks) {
		Enumeration en = (Enumeration)pks;
		// The list is left unsized because an Enumeration gives no element count; an empty
		// enumeration yields an empty enumeration as the result.
		ArrayList list = new ArrayList();

		while ( en.hasMoreElements() ) {

			Object pk = en.nextElement();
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
				// The first failing key ends the conversion; the exception type depends on whether
				// the call came in remotely or locally.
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

		ib.setResult(new ArrayListEnumeration(list));
	}

}
