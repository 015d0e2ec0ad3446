/*
 * Gives message-driven beans their container context. Each method reads the invocation block of
 * the current call through a static holder and checks its operation. Home, caller-identity and
 * role methods always throw IllegalStateException. The other methods refuse EJB-context operations
 * such as setMessageDrivenContext, then answer from the block's transaction, principal or MOP. A
 * single timer service is built per context and shared by all calls.
 */
package com.obnefen.eas.ejb.mop;

import com.obnefen.eas.api.metamodel.EjbMessageDrivenComponent;
import com.obnefen.eas.ejb.api.EjbInvocationBlock;
import com.obnefen.eas.ejb.api.MOP;
import com.obnefen.eas.ejb.metamodel.MOPEjbMDBComponent;
import com.obnefen.eas.ejb.metamodel.MOPEjbOperation;
import com.obnefen.eas.comptx.ComponentUserTransaction;

import java.security.Identity;
import java.security.Principal;
import java.util.Properties;

import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.MessageDrivenContext;
import javax.ejb.TimerService;
import javax.transaction.Status;
import javax.transaction.Transaction;
import javax.transaction.UserTransaction;

import org.apache.log4j.Category;

public class DefaultMessageDrivenContext implements MessageDrivenContext
{
	private static final Category log = Category.getInstance(DefaultMessageDrivenContext.class.getName());

	MOP mop;
	/**
	 * This field is built once in the constructor from the MOP's EJB timer service and container
	 * name, and getTimerService returns the same object each time.
	 */
	DefaultTimerService timerService;
	
	public DefaultMessageDrivenContext(MOP mop)
	{
		this.mop = mop;
		this.timerService = new DefaultTimerService(mop.getEjbTimerService(), mop.getContainerName());
	}

	protected EjbInvocationBlock getIB()
	{
		// Every other method depends on this block, and none of them checks the result for null
		// before using it.
		return (EjbInvocationBlock) EjbInvocationBlock.currentEjbInvocationBlock.get();
	}

	/*
	 *  (non-Javadoc)
	 * @see javax.ejb.MessageDrivenContext#getEJBHome()
	 */
	public EJBHome getEJBHome()
	{
		throw new IllegalStateException("getEJBHome() not allowed on message driven beans");
	}

	/*
	 *  (non-Javadoc)
	 * @see javax.ejb.MessageDrivenContext#getEJBLocalHome()
	 */
	public EJBLocalHome getEJBLocalHome()
	{
		throw new IllegalStateException("getEJBLocalHome() not allowed on message driven beans");
	}

	/*
	 *  (non-Javadoc)
	 * @see javax.ejb.MessageDrivenContext#getEnvironment()
	 */
	public Properties getEnvironment()
	{
		EjbInvocationBlock ib = getIB();
		if (ib.getEjbOperation().isEJBContextOperation())
		{
			throw new IllegalStateException("MessageDrivenContext.getEnvironment() not allowed from the setMessageDrivenContext() method");
		}
		// Outside context operations this always returns a new, empty Properties.
		return new Properties();
	}

	/*
	 *  (non-Javadoc)
	 * @see javax.ejb.MessageDrivenContext#getCallerIdentity()
	 */
	public Identity getCallerIdentity()
	{
		throw new IllegalStateException("getCallerIdentity() not allowed on message driven beans");
	}

	public Principal getCallerPrincipal()
	{
		EjbInvocationBlock ib = getIB();

		if (log.isDebugEnabled()) log.debug("getCallerPrincipal() : calling method=" + ib.getEjbOperation().getSelector());

		try
		{
			// Checks run in order: context operations are refused first, then the ejbActivate()
			// and ejbPassivate() selectors, and only then is the block's caller principal
			// returned.
			if (ib.getEjbOperation().isEJBContextOperation())
			{
				throw new IllegalStateException("EntityContext.getCallerPrincipal() not allowed from the setMessageDrivenContext() or the unsetMessageDrivenContext methods");
			}
			else
			{
				String selector = ib.getEjbOperation().getSelector();
				if (selector == "ejbActivate()" || selector == "ejbPassivate()")
				{
					throw new IllegalStateException("EntityContext.getCallerPrincipal() access is not allowed from ejbActivate() or ejbPassivate()");
				}
				else
				{
					return ib.getCallerPrincipal();
				}
			}
		}
		catch (RuntimeException e)
		{
			// RuntimeExceptions, including the IllegalStateExceptions above, are logged at debug
			// level and rethrown unchanged.
			if (log.isDebugEnabled()) log.debug("getCallerPrincipal() : e=" + e.getClass().getName(), e);

			throw e;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see javax.ejb.MessageDrivenContext#isCallerInRole(java.security.Identity)
	 */
	public boolean isCallerInRole(Identity role)
	{
		throw new IllegalStateException("isCallerInRole() not allowed on message driven beans");
	}

	/*
	 * (non-Javadoc)
	 * @see javax.ejb.MessageDrivenContext#isCallerInRole(java.lang.String)
	 */
	public boolean isCallerInRole(String roleName)
	{
		throw new IllegalStateException("isCallerInRole() not allowed on message driven beans");
	}

	public UserTransaction getUserTransaction() throws IllegalStateException
	{
		EjbInvocationBlock ib = getIB();
		MOPEjbMDBComponent ejbComponent = (MOPEjbMDBComponent) ib.getEjbComponent();

		// A UserTransaction is handed out only for bean-managed transactions outside context
		// operations. A container-managed component, for example, falls through to the exception
		// below.
		if (ejbComponent.getTransactionType() == EjbMessageDrivenComponent.TX_TYPE_BEAN)
		{
			MOPEjbOperation op = ib.getEjbOperation();

			if (!op.isEJBContextOperation())
			{
				// Each call builds a new ComponentUserTransaction over the MOP's component
				// transaction manager.
				return new ComponentUserTransaction(ib.getMOP().getComponentTransactionManager());
			}
		}

		throw new IllegalStateException("Not allowed to invoke MessageDrivenContext.getUserTransaction in this state!");
	}

	public void setRollbackOnly() throws IllegalStateException
	{
		EjbInvocationBlock ib = getIB();
		MOPEjbMDBComponent ejbComponent = (MOPEjbMDBComponent) ib.getEjbComponent();

		MOPEjbOperation op = ib.getEjbOperation();

		if (op.isEJBContextOperation())
		{
			throw new IllegalStateException("MessageDrivenContext.setRollbackOnly() not allowed from the setMessageDrivenContext() method");
		}

		Transaction tx = ib.getTransaction();

		if (tx != null)
		{
			try
			{
				tx.setRollbackOnly();
			}
			catch (IllegalStateException e)
			{
				// An IllegalStateException from the transaction is rethrown as it is, so the catch
				// below does not rewrap it with a different message.
				throw e;
			}
			catch (Exception e)
			{
				// Any other failure, such as the transaction's SystemException, becomes an
				// IllegalStateException that keeps only the original message.
				throw new IllegalStateException("Unable to mark transaction as RollbackOnly: " + e.getMessage());
			}
		}
		else
		{
			// Rollback can be marked only when the block carries a transaction. A call running
			// without one always gets this exception.
			throw new IllegalStateException("MessageDrivenContext.setRollbackOnly not allowed on methods executing without a transaction");
		}
	}

	public boolean getRollbackOnly() throws IllegalStateException
	{
		EjbInvocationBlock ib = getIB();
		MOPEjbMDBComponent ejbComponent = (MOPEjbMDBComponent) ib.getEjbComponent();

		MOPEjbOperation op = ib.getEjbOperation();

		if (op.isEJBContextOperation())
		{
			throw new IllegalStateException("MessageDrivenContext.getRollbackOnly() not allowed from the setMessageDrivenContext() method");
		}

		Transaction tx = ib.getTransaction();

		if (tx != null)
		{
			try
			{
				int status = tx.getStatus();

				// Only STATUS_MARKED_ROLLBACK counts as rollback-only. A transaction that is
				// active or already STATUS_ROLLEDBACK returns false.
				if (status == Status.STATUS_MARKED_ROLLBACK)
				{
					return true;
				}
				else
				{
					return false;
				}
			}
			catch (Exception e)
			{
				// Any failure while reading the status becomes an IllegalStateException that names
				// the original exception type.
				throw new IllegalStateException("Unable to get transaction status. Exception-type=" + e.getClass().getName() + ", message=" + e.getMessage());
			}
		}
		else
		{
			throw new IllegalStateException("No transaction associated with current method invocation!");
		}
	}

	public TimerService getTimerService() throws IllegalStateException
	{
		if (log.isDebugEnabled()) log.debug("getTimerService");
		
		EjbInvocationBlock ib = getIB();
		
		MOPEjbOperation op = ib.getEjbOperation();
		ib.getEjbComponent();

		// Timers are refused only during context operations. Every other operation gets the shared
		// timer service.
		if (op.isEJBContextOperation()) {
			throw new IllegalStateException("MessageDrivenContext.getTimerService() not allowed in this state");
		}
		return timerService;
	}
}
