/*
 * Defines one invokable bean operation: its transaction strategy, its invoke() step against an
 * invocation block, flags that classify the operation, and its invocation statistics.
 */
package com.obnefen.eas.ejb.metamodel;

import com.obnefen.eas.api.metamodel.EjbOperation;
import com.obnefen.eas.ejb.api.EjbInvocationBlock;
import com.obnefen.eas.ejb.api.TxStrategy;

public interface MOPEjbOperation extends EjbOperation {
	
	/**
	 * A shared empty argument array for operations that take no parameters, as used for the
	 * message-driven create callback.
	 */
	public final static Object[] NULL_ARG = {};
	
	/* Fields */
	
	public void setTxStrategy(TxStrategy txStrategy);
	public TxStrategy getTxStrategy();
	
	/* Methods */
	
	public void invoke(EjbInvocationBlock eib);
	
	public boolean isAPICallbackOperation();
		
	public boolean isInstanceOperation();
	
	public boolean isLocalOperation();
	
	public boolean isEJBContextOperation();
	
	public boolean isAPIOperation();
	
	public boolean isEjbTimeoutOperation();
	
	public boolean isApplicationException(Throwable t);

	public void updateStatistics(long invocationTime, Throwable userError, Throwable systemError);
	
	public long getTotalInvocations();
	public long getTotalInvocationTime();
	public long getMinInvocationTime();
	public long getMaxInvocationTime();
	public long getUserErrorInvocations();
	public long getSystemErrorInvocations();
	
}
