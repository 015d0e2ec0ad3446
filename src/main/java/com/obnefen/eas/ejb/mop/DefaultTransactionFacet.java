package com.obnefen.eas.ejb.mop;

import com.obnefen.eas.ejb.api.EjbInvocationBlock;
import com.obnefen.eas.ejb.api.TransactionFacet;
import com.obnefen.eas.ejb.metamodel.MOPEjbOperation;

import org.apache.log4j.Category;

/**
 * Transaction facet.
 */
public class DefaultTransactionFacet implements TransactionFacet
{
	private static final Category log = Category.getInstance(DefaultTransactionFacet.class);

	/**
	 * Called for a new EJB invocation.
	 */
	public void beforeInvocation(EjbInvocationBlock ib)
	{
		MOPEjbOperation op = ib.getEjbOperation();
		// This facet holds no state. All transaction handling comes from the strategy attached to
		// each operation.
		op.getTxStrategy().beforeInvocation(ib);
	}

	/**
	 * Called when an EJB invocation completes, either normally or by throwing an exception.
	 */
	public void afterInvocation(EjbInvocationBlock ib)
	{
		MOPEjbOperation op = ib.getEjbOperation();
		op.getTxStrategy().afterInvocation(ib);
	}
}
