/*
 * Implements SessionContext for the session beans of one MOP. Every method reads the invocation
 * block bound to the current thread, so it only answers while that thread is running a container
 * invocation. Each method first checks which kind of operation is executing (setSessionContext,
 * create, remove, business, timeout or afterCompletion) and what kind of component it is, and
 * throws IllegalStateException where the call is not allowed. Homes, stubs, transactions and the
 * timer service are then fetched from the component metadata, the MOP, or the DefaultTimerService
 * built in the constructor.
 */
package com.obnefen.eas.ejb.mop;

import com.obnefen.eas.api.metamodel.EjbComponent;
import com.obnefen.eas.api.metamodel.EjbSessionComponent;
import com.obnefen.eas.api.metamodel.EjbStatelessSessionComponent;
import com.obnefen.eas.api.service.J2EEManagementService;
import com.obnefen.eas.ejb.api.EjbInvocationBlock;
import com.obnefen.eas.ejb.api.MOP;
import com.obnefen.eas.ejb.metamodel.MOPEjbAfterCompletionOperation;
import com.obnefen.eas.ejb.metamodel.MOPEjbComponent;
import com.obnefen.eas.ejb.metamodel.MOPEjbOperation;
import com.obnefen.eas.ejb.metamodel.MOPEjbSessionComponent;
import com.obnefen.eas.comptx.ComponentUserTransaction;

import java.security.Identity;
import java.security.Principal;
import java.util.Properties;

import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.SessionContext;
import javax.ejb.TimerService;
import javax.transaction.Status;
import javax.transaction.Transaction;
import javax.transaction.UserTransaction;
import javax.xml.rpc.handler.MessageContext;

import org.apache.log4j.Category;

public class DefaultSessionContext implements SessionContext
{
	private static final Category log = Category.getInstance (DefaultSessionContext.class.getName ());

	MOP mop;
	DefaultTimerService timerService;

	private MessageContext messageContext;


	public DefaultSessionContext (MOP mop)
	{
		this.mop = mop;

		// Built once per context from the MOP's timer service and container name; getTimerService
		// returns this same instance on every allowed call.
		this.timerService = new DefaultTimerService (mop.getEjbTimerService (), mop.getContainerName ());

	}


    public J2EEManagementService getJ2EEManagementService() {
        return mop.getJ2EEManagementService();
    }


	
	protected EjbInvocationBlock getIB ()
	{
		// Every other method goes through this thread-bound block, so they must run on the thread
		// that is executing the current invocation.
		return (EjbInvocationBlock ) EjbInvocationBlock.currentEjbInvocationBlock.get ();
	}


	public EJBHome getEJBHome ()
	{
		EjbInvocationBlock ib = getIB ();

		MOPEjbComponent ec = ib.getEjbComponent ();

		// A null home object means the component has no remote client view, which is the condition
		// reported below.
		EJBHome result = ec.getEjbHomeObject ();

		if (result != null)
		{
			return result;

		}
		else
		{
			throw new IllegalStateException ("SessionContext.getEJBHome() not allowed on session beans without remote client view");
		}
	}


	public EJBLocalHome getEJBLocalHome ()
	{
		EjbInvocationBlock ib = getIB ();

		MOPEjbComponent ec = ib.getEjbComponent ();

		EJBLocalHome result = ec.getEjbLocalHomeObject ();

		if (result != null)
		{
			return result;

		}
		else
		{
			throw new IllegalStateException ("SessionContext.getEJBLocalHome() not allowed on session beans without local client view");
		}
	}




	public Properties getEnvironment ()
	{
		EjbInvocationBlock ib = getIB ();

		// Any operation other than setSessionContext gets a new, empty Properties object on each
		// call.
		if (ib.getEjbOperation ().isEJBContextOperation ())
		{
			// access not allowed from setSessionContext
			throw new IllegalStateException ("SessionContext.getEnvironment() not allowed from the setSessionContext() method");
		}

		return new Properties ();
	}


	public EJBObject getEJBObject ()
	{
		EjbInvocationBlock ib = getIB ();

		MOPEjbOperation op = ib.getEjbOperation ();

		MOPEjbComponent ec = ib.getEjbComponent ();

		// The remote-view check runs before the state check, so a bean without a remote home is
		// rejected even from an allowed method.
		if (ec.getEjbHomeObject () == null)
		{
			throw new IllegalStateException ("SessionContext.getEJBObject() not allowed from session beans without remote client view");
		}

		// Allowed only outside setSessionContext and in a create, business, timeout, remove or
		// afterCompletion operation; afterCompletion is matched by identity (==) against its
		// selector. For example, a business method passes, while setSessionContext fails the first
		// clause whatever else holds.
		if (op.isEJBContextOperation () ||
				(op.isCreateOperation () == false && op.isBusinessOperation () == false &&
				op.isEjbTimeoutOperation () == false && op.isRemoveOperation () == false &&
				MOPEjbAfterCompletionOperation.SELECTOR != op.getSelector ()))
		{
			throw new IllegalStateException ("SessionContext.getEJBObject() not allowed in this state");
		}

		try
		{
			// Any failure while building the stub becomes an IllegalStateException that keeps only
			// the cause's message, not the cause itself.
			return (EJBObject) ib.getMOP ().createStub (ib.getEjbID (), ib.getEjbComponent ().getRemoteInterfaceClass ());
		}
		catch (Exception ex)
		{
			throw new IllegalStateException ("Unable to create EJBObject for " + ib.getEjbComponent ().getName () + "; remote-interface=" + ib.getEjbComponent ().getRemoteInterfaceClass () + " : " + ex.getMessage ());
		}
	}


	public EJBLocalObject getEJBLocalObject ()
	{
		EjbInvocationBlock ib = getIB ();

		MOPEjbOperation op = ib.getEjbOperation ();

		MOPEjbComponent ec = ib.getEjbComponent ();

		if (ec.getEjbLocalHomeObject () == null)
		{
			throw new IllegalStateException ("SessionContext.getEJBLocalObject() not allowed from session beans without local client view");
		}

		if (op.isEJBContextOperation () ||
				(op.isCreateOperation () == false && op.isBusinessOperation () == false &&
				op.isEjbTimeoutOperation () == false && op.isRemoveOperation () == false &&
				MOPEjbAfterCompletionOperation.SELECTOR != op.getSelector ()))
		{
			throw new IllegalStateException ("SessionContext.getEJBLocalObject() not allowed in this state");
		}

		try
		{
			// Unlike the remote stub, the local stub is also given the invocation's current
			// transaction.
			return (EJBLocalObject) ib.getMOP ().createLocalStub (ib.getEjbID (), ib.getEjbComponent ().getLocalInterfaceClass (),
					ib.getTransaction ());
		}
		catch (Exception ex)
		{
			throw new IllegalStateException ("Unable to create EJBObject for " + ib.getEjbComponent ().getName () + "; local-interface=" + ib.getEjbComponent ().getLocalInterfaceClass () + " : " + ex.getMessage ());
		}
	}


	public Identity getCallerIdentity ()
	{
		EjbInvocationBlock ib = getIB ();

		MOPEjbOperation op = ib.getEjbOperation ();

		// Business and timeout operations are allowed but always receive null; every other
		// operation throws.
		if (op.isBusinessOperation () || op.isEjbTimeoutOperation ())
		{
			return null;

		}
		else
		{
			throw new IllegalStateException ("SessionContext.getCallerIdentity not allowed in this state");
		}
	}


	public Principal getCallerPrincipal ()
	{
		EjbInvocationBlock ib = getIB ();

		MOPEjbOperation op = ib.getEjbOperation ();

		// The cast assumes the component is a session component; the same cast appears in the role
		// and timer methods below.
		MOPEjbSessionComponent comp = (MOPEjbSessionComponent) ib.getEjbComponent ();

		// Stateless beans may not ask from create, remove or setSessionContext; stateful beans are
		// refused only in setSessionContext.
		if (comp.isStateless ())
		{
			if (op.isCreateOperation ())
			{
				throw new IllegalStateException ("SessionContext.getCallerPrincipal() not allowed from Stateless Session create() method");

			}
			else if (op.isRemoveOperation ())
			{
				throw new IllegalStateException ("SessionContext.getCallerPrincipal() not allowed from Stateless Session remove() method");

			}
			else if (op.isEJBContextOperation ())
			{
				throw new IllegalStateException ("SessionContext.getCallerPrincipal() not allowed from the setSessionContext() method");
			}

		}
		else
		{
			if (ib.getEjbOperation ().isEJBContextOperation ())
			{
				throw new IllegalStateException ("SessionContext.getCallerPrincipal() not allowed from the setSessionContext() method");
			}
		}

		// The principal is whatever the invocation block holds for this call.
		return ib.getCallerPrincipal ();
	}


	public boolean isCallerInRole (Identity role)
	{
		EjbInvocationBlock ib = getIB ();

		MOPEjbOperation op = ib.getEjbOperation ();

		MOPEjbSessionComponent comp = (MOPEjbSessionComponent)
				ib.getEjbComponent ();

		if (comp.isStateless ())
		{
			if (op.isCreateOperation ())
			{
				throw new IllegalStateException ("SessionContext.isCallerInRole(java.security.Identity() not allowed from Stateless Session create() method");

			}
			else if (op.isRemoveOperation ())
			{
				throw new IllegalStateException ("SessionContext.isCallerInRole(java.security.Identity) not allowed from Stateless Session remove() method");

			}
			else if (op.isEJBContextOperation ())
			{
				throw new IllegalStateException ("SessionContext.isCallerInRole(java.security.Identity) not allowed from the setSessionContext() method");
			}

		}
		else
		{
			if (op.isEJBContextOperation ())
			{
				throw new IllegalStateException ("SessionContext.isCallerInRole(java.security.Identity) not allowed from the setSessionContext() method");
			}
		}

		// The Identity overload applies the same state rules and then checks by the role's name
		// through the invocation block, like the String overload.
		return ib.isCallerInRole (role.getName ());
	}


	public boolean isCallerInRole (String roleName)
	{
		EjbInvocationBlock ib = getIB ();

		MOPEjbOperation op = ib.getEjbOperation ();

		MOPEjbSessionComponent comp = (MOPEjbSessionComponent) ib.getEjbComponent ();

		if (comp.isStateless ())
		{
			if (op.isCreateOperation ())
			{
				throw new IllegalStateException ("SessionContext.isCallerInRole(String) not allowed from Stateless Session create() method");

			}
			else if (op.isRemoveOperation ())
			{
				throw new IllegalStateException ("SessionContext.isCallerInRole(String) not allowed from Stateless Session remove() method");

			}
			else if (op.isEJBContextOperation ())
			{
				throw new IllegalStateException ("SessionContext.isCallerInRole(String) not allowed from the setSessionContext() method");
			}

		}
		else
		{
			if (ib.getEjbOperation ().isEJBContextOperation ())
			{
				throw new IllegalStateException ("SessionContext.isCallerInRole(String) not allowed from the setSessionContext() method");
			}
		}

		return ib.isCallerInRole (roleName);
	}


	public UserTransaction getUserTransaction ()
		throws IllegalStateException
	{
		EjbInvocationBlock ib = getIB ();

		EjbComponent ejbComponent = ib.getEjbComponent ();

		// Only bean-managed-transaction session components outside setSessionContext reach the
		// return; every other path falls through to the exception at the end.
		if (ejbComponent.isSessionComponent ())
		{
			EjbSessionComponent sessionComponent = (EjbSessionComponent) ejbComponent;

			if (sessionComponent.getTransactionType () == EjbSessionComponent.TX_TYPE_BEAN)
			{
				MOPEjbOperation op = ib.getEjbOperation ();

				if (op.isEJBContextOperation () == false)
				{
					// Each call returns a new ComponentUserTransaction wrapping the MOP's
					// component transaction manager.
					return new ComponentUserTransaction (ib.getMOP ().getComponentTransactionManager ());
				}
			}
		}

		throw new IllegalStateException ("Not allowed to invoke SessionContext.getUserTransaction in this state!");
	}


	/**
	 * Tell the container to mark the current transaction as RollbackOnly. If the bean
	 * is not in a transaction, an IllegalStateException is thrown.
	 */

	public void setRollbackOnly ()
		throws IllegalStateException
	{
		EjbInvocationBlock ib = getIB ();

		EjbSessionComponent ejbComponent = (EjbSessionComponent) ib.getEjbComponent ();

		MOPEjbOperation op = ib.getEjbOperation ();

		if (op.isEJBContextOperation ())
		{
			throw new IllegalStateException ("SessionContext.setRollbackOnly() not allowed from the setSessionContext() method");
		}

		// With no transaction attached to the invocation, the call is refused rather than ignored.
		Transaction tx = ib.getTransaction ();

		if (tx != null)
		{
			try
			{
				// An IllegalStateException from the transaction is rethrown unchanged; any other
				// exception is wrapped and keeps only its message.
				tx.setRollbackOnly ();

			}
			catch (IllegalStateException ex)
			{
				throw ex;

			}
			catch (Exception ex)
			{
				throw new IllegalStateException ("Unable to mark transaction as RollbackOnly: " + ex.getMessage ());
			}

		}
		else
		{
			throw new IllegalStateException ("SessionContext.setRollbackOnly not allowed on methods executing without a transaction");
		}
	}


	/**
	 * Lets a bean instance find out if the current transaction has been marked
	 * for rollback only. If the bean is not involved in a transaction,
	 * an IllegalStateException is thrown.
	 */

	public boolean getRollbackOnly ()
		throws IllegalStateException
	{
		// It is illegal to invoke this method if the bean is not in a transaction.

		EjbInvocationBlock ib = getIB ();

		EjbSessionComponent ejbComponent = (EjbSessionComponent) ib.getEjbComponent ();

		MOPEjbOperation op = ib.getEjbOperation ();

		if (op.isEJBContextOperation ())
		{
			throw new IllegalStateException ("SessionContext.getRollbackOnly() not allowed from the setSessionContext() method");

		}

		// Unlike getEJBObject, this method refuses afterCompletion, because the transaction has
		// already finished there.
		if (MOPEjbAfterCompletionOperation.SELECTOR == op.getSelector ())
		{
			throw new IllegalStateException ("SessionContext.getRollbackOnly() not allowed from SessionSynchronization.afterCompletion(boolean)");
		}

		Transaction tx = ib.getTransaction ();

		if (tx != null)
		{
			try
			{
				int status = tx.getStatus ();

				// Only STATUS_MARKED_ROLLBACK gives true; STATUS_ACTIVE, STATUS_ROLLEDBACK or
				// STATUS_ROLLING_BACK all return false.
				if (status == Status.STATUS_MARKED_ROLLBACK)
				{
					return true;

				}
				else
				{
					return false;
				}
			}
			catch (Exception ex)
			{
				throw new IllegalStateException ("Unable to get transaction status. " +
						"Exception-type=" + ex.getClass ().getName () + ", message=" + ex.getMessage ());
			}

		}
		else
		{
			throw new IllegalStateException ("No transaction associated with current method invocation!");
		}
	}


	public MessageContext getMessageContext ()
		throws IllegalStateException
	{
		if (log.isDebugEnabled ())
			log.debug ("getMessageContext()");

		EjbInvocationBlock ib = getIB ();
		EjbSessionComponent sessionComponent = (EjbSessionComponent) ib.getEjbComponent ();

		// Three conditions must hold in turn: the component is stateless, it has a web service
		// endpoint, and the invocation actually carries a JAX-RPC message context.
		if (sessionComponent instanceof EjbStatelessSessionComponent == false)
		{
			throw new IllegalStateException ("SessionContext.getMessageContext() is only allowed for a Stateless Session Bean");

		}

		if (sessionComponent.getWebserviceEndpoint () == null)
		{
			throw new IllegalStateException ("SessionContext.getMessageContext() is only allowed for a Stateless Session Bean with a web service endpoint interface");

		}

		MessageContext msgContext = ib.getMessageContext ();

		if (msgContext == null)
		{
			throw new IllegalStateException ("SessionContext.getMessageContext() may only be called form a JAXRPC context");
		}

		return msgContext;
	}


	public TimerService getTimerService ()
		throws IllegalStateException
	{
		EjbInvocationBlock ib = getIB ();

		MOPEjbOperation op = ib.getEjbOperation ();

		MOPEjbSessionComponent comp = (MOPEjbSessionComponent) ib.getEjbComponent ();

		// Only stateless beans receive the timer service, and not from setSessionContext; stateful
		// beans are always refused.
		if (comp.isStateless ())
		{
			if (op.isEJBContextOperation () == false)
			{
				return timerService;
			}
			else
			{
				throw new IllegalStateException ("SessionContext.getTimerService() not allowed in this state");
			}
		}
		else
		{
			throw new IllegalStateException ("SessionContext.getTimerService() not allowed from statefull session EJB");
		}
	}

}
