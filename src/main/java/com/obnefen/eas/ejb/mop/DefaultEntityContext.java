/*
 * Implements the EJB EntityContext given to entity bean instances. Each query is answered from the
 * invocation block of the call in progress, not from state kept for a particular bean. Many
 * accessors first refuse the call when the current operation is
 * setEntityContext/unsetEntityContext, a finder, a home business method, ejbCreate before
 * post-create, or ejbActivate/ejbPassivate, and throw IllegalStateException in that case. Each
 * method applies its own subset of these checks. Allowed calls then delegate to the invocation
 * block, the MOP's stub factories, the transaction objects, or a timer service built once for this
 * context.
 */
package com.obnefen.eas.ejb.mop;

import com.obnefen.eas.api.metamodel.EjbOperation;
import com.obnefen.eas.ejb.api.EjbID;
import com.obnefen.eas.ejb.api.EjbInvocationBlock;
import com.obnefen.eas.ejb.api.MOP;
import com.obnefen.eas.ejb.metamodel.MOPEjbComponent;
import com.obnefen.eas.ejb.metamodel.MOPEjbOperation;

import java.security.Identity;
import java.security.Principal;
import java.util.Properties;

import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.EntityContext;
import javax.ejb.TimerService;
import javax.transaction.Status;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.UserTransaction;

import org.apache.log4j.Category;

public class DefaultEntityContext implements EntityContext
{
    private static final Category log = Category.getInstance(DefaultEntityContext.class.getName());
    
	
	/**
	 * Selectors of the activation callbacks. getCallerPrincipal, isCallerInRole and the rollback
	 * methods compare the current operation's selector to these with ==, so a match needs the very
	 * same String instance, as with interned literals.
	 */
	static final String SEL_EJB_ACTIVATE  = "ejbActivate()";
	static final String SEL_EJB_PASSIVATE = "ejbPassivate()";
    static final String SEL_EJB_LOAD      = "ejbLoad()";
    static final String SEL_EJB_STORE     = "ejbStore()";
	
    /**
     * The MOP this context was created for. getRollbackOnly reads the transaction manager from it,
     * while the other methods reach the MOP through the invocation block.
     */
    MOP mop;
    /**
     * Built once in the constructor and returned by every allowed getTimerService call, so all
     * invocations through this context share it.
     */
    DefaultTimerService timerService;
    
    public DefaultEntityContext(MOP mop)
    {
        this.mop = mop;
        // Wraps the MOP's EJB timer service together with its container name; a null mop makes
        // construction fail with a NullPointerException.
        this.timerService = new DefaultTimerService(mop.getEjbTimerService(), mop.getContainerName());
    }
    
	/**
	 * Returns the invocation block registered for the call now running. Every accessor uses it to
	 * learn which component, operation, identity and transaction it is answering for.
	 */
	protected EjbInvocationBlock getIB()
	{
		return (EjbInvocationBlock)EjbInvocationBlock.currentEjbInvocationBlock.get();
	}
	
	public EJBHome getEJBHome()
	{
		EjbInvocationBlock ib = getIB();
		MOPEjbComponent ec    = ib.getEjbComponent();
		
		// Returned without any state check, so it can be null for a component without a remote
		// home, the case that getEJBObject tests for.
		return ec.getEjbHomeObject();
	}
	
	public EJBLocalHome getEJBLocalHome()
	{
		EjbInvocationBlock ib = getIB();
		MOPEjbComponent ec    = ib.getEjbComponent();
		EJBLocalHome result   = ec.getEjbLocalHomeObject();
		// A component without a local client view has no local home object, and that null is
		// turned into an IllegalStateException instead of being returned.
		if(result == null)
		{
			throw new IllegalStateException("EntityContext.getEJBLocalHome() not allowed on entity beans without local client view");
		}
		
		
		return result;
	}
	
	public Properties getEnvironment()
	{
		// A fresh, empty Properties on each call, so changes made by a caller are not seen by
		// later calls.
		return new Properties();
	}	
	
	
	public Object getPrimaryKey()
	{
		EjbInvocationBlock ib = getIB();
		MOPEjbOperation op    = ib.getEjbOperation();
		
		// The checks run in a fixed order and the first match throws: home business method,
		// context-setting callback, ejbCreate, then finder.
		if( op.isHomeOperation() && op.isBusinessOperation() )
		{			
			throw new IllegalStateException("EntityContext.getPrimaryKey() not allowed from home business operation");
		}
		
		if( ib.getEjbOperation().isEJBContextOperation() )
		{
			throw new IllegalStateException("EntityContext.getPrimaryKey() not allowed from the setEntityContext() or the unsetEntityContext() methods");
		}
		
		if (ib.getEjbOperation().isCreateOperation() )
		{
			// A create operation covers both the ejbCreate and the ejbPostCreate phase, and only
			// the post-create phase may read the key. Example: inside ejbCreate the flag is false
			// and the call throws; inside ejbPostCreate it is true and the key is returned.
			boolean isInPostCreateMethod = ib.isInPostCreateMethod();
			if(log.isDebugEnabled()) log.debug("getPrimaryKey() is create operation, post=" + isInPostCreateMethod);
			
			if(!isInPostCreateMethod)
			{			
				throw new IllegalStateException("Access to EntityContext.getPrimaryKey() not allowed from ejbCreate method");
				
			}
		}
		
		if (ib.getEjbOperation().isFindOperation() )
		{
			throw new IllegalStateException("Access to EntityContext.getPrimaryKey() not allowed from ejbFind method");
		}		
		
        // The key comes from the identity stored in the invocation block, not from the bean
        // instance.
        EjbID id = ib.getEjbID();
        Object result = id.getPrimaryKey();
		return(result);
	}
	
	
	public EJBObject getEJBObject()
	{
		EjbInvocationBlock ib = getIB();
		MOPEjbComponent    ec = ib.getEjbComponent();
		// Same check sequence as getPrimaryKey, plus a remote-home check placed second, so beans
		// without a remote view fail before the callback checks run.
		MOPEjbOperation    op = ib.getEjbOperation();
		
		
		// Trying to get EJBObject from an home business method is invalid
		if( op.isHomeOperation() && op.isBusinessOperation() )
		{			
			throw new IllegalStateException("EntityContext.getEJBObject() not allowed from home business operation");
		}
		
		
		// Without an home we cannot create EJBObject
		if(ec.getEjbHomeObject() == null)
		{
			throw new IllegalStateException("EntityContext.getEJBObject() not allowed from entity beans without remote client view");
		}
		
		
		if( ib.getEjbOperation().isEJBContextOperation() )
		{
			throw new IllegalStateException("EntityContext.getEJBObject() not allowed from the setEntityContext() or the unsetEntityContext methods");
		}
		
		
		if (ib.getEjbOperation().isCreateOperation() )
		{
			boolean isInPostCreateMethod = ib.isInPostCreateMethod();
			
			if(!isInPostCreateMethod)
			{			
				throw new IllegalStateException("Access to EntityContext.getEJBObject() not allowed from ejbCreate method");				
			}
		}
		
		
		if (ib.getEjbOperation().isFindOperation() )
		{
			throw new IllegalStateException("Access to EntityContext.getEJBObject() not allowed from ejbFind method");
		}		
		
		
		EJBObject ejbObject = null;
		try
		{
			// Builds a new remote stub for the current identity and the component's remote
			// interface on each call. Any failure is rethrown as an IllegalStateException whose
			// message names the component and the interface.
			ejbObject = (EJBObject)ib.getMOP().createStub(ib.getEjbID(), ib.getEjbComponent().getRemoteInterfaceClass());
		}
		catch(Exception e)
		{
			throw new IllegalStateException("Unable to create EJBObject for " + ib.getEjbComponent().getName() + "; remote-interface=" + ib.getEjbComponent().getRemoteInterfaceClass() + " : " + e.getMessage());
		}
		
		return(ejbObject);
	}
	
	
	public EJBLocalObject getEJBLocalObject()
	{
		EjbInvocationBlock ib = getIB();
		MOPEjbComponent    ec = ib.getEjbComponent();
		// Mirrors getEJBObject for the local view, testing the local home instead of the remote
		// home.
		MOPEjbOperation    op = ib.getEjbOperation();
		
		
		// Trying to get EJBLocalObject from an home business method is invalid
		if( op.isHomeOperation() && op.isBusinessOperation() )
		{			
			throw new IllegalStateException("EntityContext.getEJBLocalObject() not allowed from home business operation");
		}
		
		
		// Without an home we cannot create EJBLocalObject
		if(ec.getEjbLocalHomeObject() == null)
		{
			throw new IllegalStateException("EntityContext.getEJBLocalObject() not allowed from entity beans without local client view");
		}
		
		
		if( ib.getEjbOperation().isEJBContextOperation() )
		{
			throw new IllegalStateException("EntityContext.getEJBLocalObject() not allowed from the setEntityContext() or the unsetEntityContext methods");
		}
		
		
		if (ib.getEjbOperation().isCreateOperation() )
		{
			boolean isInPostCreateMethod = ib.isInPostCreateMethod();
			
			if(!isInPostCreateMethod)
			{			
				throw new IllegalStateException("Access to EntityContext.getEJBLocalObject() not allowed from ejbCreate method");
			}
		}
		
		
		if (ib.getEjbOperation().isFindOperation() )
		{
			throw new IllegalStateException("Access to EntityContext.getEJBLocalObject() not allowed from ejbFind method");
		}
		
		
		EJBLocalObject ejbLocalObject = null;
		try
		{
			// Unlike the remote stub, the local stub is also bound to the current invocation's
			// transaction.
			ejbLocalObject = (EJBLocalObject)ib.getMOP().createLocalStub(ib.getEjbID(), ib.getEjbComponent().getLocalInterfaceClass(), ib.getTransaction());
		}
		catch(Exception e)
		{
			throw new IllegalStateException("Unable to create EJBLocalObject for " + ib.getEjbComponent().getName() + "; local-interface=" + ib.getEjbComponent().getLocalInterfaceClass() + " : " + e.getMessage());
		}
		
		return(ejbLocalObject);
	}
	
	
	public Identity getCallerIdentity()
	{
		// Always returns null, whatever the state of the invocation.
		return (Identity)null;
	}	
	
	
    public Principal getCallerPrincipal()
    {
        EjbInvocationBlock ib = getIB();
        // Logs the selector before the checks, so the log shows which method asked even when the
        // call is refused.
        if(log.isDebugEnabled()) log.debug("getCallerPrincipal() : calling method=" + ib.getEjbOperation().getSelector());
        
        try
        {
	        // Placed inside the try so the catch below also logs the IllegalStateExceptions raised
	        // by these checks before rethrowing them.
	        if( ib.getEjbOperation().isEJBContextOperation() )
	        {
	            throw new IllegalStateException("EntityContext.getCallerPrincipal() not allowed from the setEntityContext() or the unsetEntityContext methods");
	        }
	        
	        String selector = ib.getEjbOperation().getSelector();
	        
	        if( (selector == SEL_EJB_ACTIVATE) || (selector == SEL_EJB_PASSIVATE) )
	        {
	        	throw new IllegalStateException("EntityContext.getCallerPrincipal() access is not allowed from ejbActivate() or ejbPassivate()");
	        }
	        
	        // The principal is the one recorded on the invocation block for this call.
	        Principal result = ib.getCallerPrincipal();
	        return(result);
        }
        catch(RuntimeException e)
        {
            // Logged only at debug level and rethrown unchanged, so callers see the original
            // exception.
            if(log.isDebugEnabled()) log.debug("getCallerPrincipal() : e=" + e.getClass().getName(), e);
            throw e;
        }
    }
	
    

		
	/**
	 * Same checks as the String overload; the role's name is passed on, so role must be non-null.
	 */
	public boolean isCallerInRole(Identity role)
	{
		EjbInvocationBlock ib = getIB();
		
		if( ib.getEjbOperation().isEJBContextOperation() ) 
		{
			throw new IllegalStateException("EntityContext.isCallerInRole() not allowed from the setEntityContext() or the unsetEntityContext methods");
		}
		
        String selector = ib.getEjbOperation().getSelector();
        
        if( (selector == SEL_EJB_ACTIVATE) || (selector == SEL_EJB_PASSIVATE) )
        {
        	throw new IllegalStateException("EntityContext.isCallerInRole() access is not allowed from ejbActivate() or ejbPassivate()");
        }		
		
		boolean result = ib.isCallerInRole( role.getName() );
		return(result);		
	}	
	
	
	/**
	 * Role membership is decided by the invocation block for the current caller.
	 */
	public boolean isCallerInRole(java.lang.String roleName)
	{
		EjbInvocationBlock ib = getIB();

		if( ib.getEjbOperation().isEJBContextOperation() ) 
		{
			throw new IllegalStateException("EntityContext.isCallerInRole() not allowed from the setEntityContext() or the unsetEntityContext methods");
		}
		
        String selector = ib.getEjbOperation().getSelector();
        
        if( (selector == SEL_EJB_ACTIVATE) || (selector == SEL_EJB_PASSIVATE) )
        {
        	throw new IllegalStateException("EntityContext.isCallerInRole() access is not allowed from ejbActivate() or ejbPassivate()");
        }		
		
		boolean result = ib.isCallerInRole(roleName);
		return(result);
	}
	
	
	public UserTransaction getUserTransaction() throws IllegalStateException
	{
    	 // Always throws, so this context never hands out a UserTransaction.
    	 throw new IllegalStateException("Not allowed to invoke EntityContext.getUserTransaction in this state!");		
	}
	
	
	
	public void setRollbackOnly() throws IllegalStateException
	{
		EjbInvocationBlock ib = getIB();
		
		if( ib.getEjbOperation().isEJBContextOperation() )
		{
			throw new IllegalStateException("EntityContext.setRollbackOnly() not allowed from the setEntityContext() or the unsetEntityContext methods");
		}
		
        String selector = ib.getEjbOperation().getSelector();
        
        if( (selector == SEL_EJB_ACTIVATE) || (selector == SEL_EJB_PASSIVATE) )
        {
        	throw new IllegalStateException("EntityContext.setRollbackOnly access is not allowed from ejbActivate() or ejbPassivate()");
        }
        
        // Beyond the callback checks, rollback marking is refused for methods whose transaction
        // attribute is Supports, NotSupported or Never. The attribute is compared by identity with
        // the EjbOperation constants.
        MOPEjbOperation op    = ib.getEjbOperation();
        String txAttribute    = op.getTransactionAttribute();
        
        if(log.isDebugEnabled()) log.debug("setRollbackOnly ; op=" + op.getSelector() +
        								   ", txAttribute="  + txAttribute );
         
        
        if( (EjbOperation.TX_ATTR_SUPPORTS == txAttribute) ||
            (EjbOperation.TX_ATTR_NOT_SUPPORTED == txAttribute) ||
            (EjbOperation.TX_ATTR_NEVER == txAttribute))
        {
        	throw new IllegalStateException("EntityContext.setRollbackOnly() access is not allowed from  methods with tx-attr = " + txAttribute);        	
        }
        
        if(log.isDebugEnabled()) log.debug("EntityContext.setRollbackOnly ; getting and marking current tx as rollback only");
        
        
        // Uses the transaction recorded on the invocation block. When none is recorded, the call
        // throws instead of doing nothing.
        Transaction tx = ib.getTransaction();
        if(tx != null)
        {
        	try
        	{
        		// JTA's setRollbackOnly may throw IllegalStateException, which the first catch
        		// passes through unchanged. Any other exception, such as SystemException, is
        		// wrapped in an IllegalStateException that carries its message.
        		tx.setRollbackOnly();
        	}
        	catch(IllegalStateException e)
        	{
        		throw e;        		
        	}
        	catch(Exception e)
        	{
        		throw new IllegalStateException("Unable to mark transaction as RollbackOnly: " + e.getMessage());
        	}
        	
        }
        else
        {
        	throw new IllegalStateException("No transaction associated with current thread!");
        }
	}
	
	
	
    
	public boolean getRollbackOnly() throws IllegalStateException
	{
		EjbInvocationBlock ib = getIB();
		
		if(log.isDebugEnabled()) log.debug("getRollbackOnly called from <ejb-name" + ib.getEjbComponent().getName() + 
                                                                            ", impl-class=" + ib.getEjbComponent().getImplementationClass().getName() + 
                                                                            ", method=" + ib.getEjbOperation().getSelector());        
		
		
		if( ib.getEjbOperation().isEJBContextOperation() )
		{
			throw new IllegalStateException("EntityContext.getRollbackOnly() not allowed from the setEntityContext() or the unsetEntityContext methods");
		}
        String selector = ib.getEjbOperation().getSelector();
        
        if( (selector == SEL_EJB_ACTIVATE) || (selector == SEL_EJB_PASSIVATE) )
        {
        	throw new IllegalStateException("EntityContext.getRollbackOnly() access is not allowed from ejbActivate() or ejbPassivate()");
        }
        
        MOPEjbOperation op    = ib.getEjbOperation();
        // Same refusal rules as setRollbackOnly, checked in the same order.
        String txAttribute    = op.getTransactionAttribute();
        
        if( (EjbOperation.TX_ATTR_SUPPORTS == txAttribute) ||
            (EjbOperation.TX_ATTR_NOT_SUPPORTED == txAttribute) ||
            (EjbOperation.TX_ATTR_NEVER == txAttribute))
        {
        	throw new IllegalStateException("EntityContext.getRollbackOnly() access is not allowed from  methods with tx-attr = " + txAttribute);        	
        }
        
        if(log.isDebugEnabled()) log.debug("getRollbackOnly() - getting tx");
        
        Transaction tx = null;
        
		try
		{            
		    // Unlike setRollbackOnly, the transaction is taken from the MOP's component
		    // transaction manager rather than from the invocation block. A failure to obtain it
		    // becomes an IllegalStateException.
		    TransactionManager tm = (TransactionManager)this.mop.getComponentTransactionManager();
            tx = tm.getTransaction();
		}
		catch(Exception e)
		{
			throw new IllegalStateException("Unable to get tx: " + e.getMessage());
		}
	    
        
        if(tx != null)
        {
        	if(log.isDebugEnabled()) log.debug("getRollbackOnly() - tx != null");
        	
        	try
        	{
        	    // Only STATUS_MARKED_ROLLBACK yields true; every other status, including
        	    // STATUS_ACTIVE and STATUS_ROLLEDBACK, yields false.
        	    int status = tx.getStatus();
        	    
        	    if(status == Status.STATUS_MARKED_ROLLBACK)
        	    {
        	    	return(true);
        	    }
        	    else
        	    {
        	    	return(false);
        	    }
        	}
        	catch(Exception e)
        	{
        	    if(log.isDebugEnabled()) log.debug("getRollbackOnly() - failed to get tx state", e);
        	    
        	    throw new IllegalStateException("Unable to read TX-state: exception-type=" + e.getClass().getName() + ", msg=" + e.getMessage());
        	}
        	
        	
        }
        else
        {
            // When there is no transaction, the debug log records the operation's transaction
            // attribute and strategy before the call throws.
            if(log.isDebugEnabled()) log.debug(">>");
            if(log.isDebugEnabled()) log.debug(">>txAttr=" + ib.getEjbOperation().getTransactionAttribute());
            if(log.isDebugEnabled()) log.debug(">>txStrategy=" + ib.getEjbOperation().getTxStrategy());
         	throw new IllegalStateException("No transaction associated with current thread!");
        }
        
        
        
	}

	
	public TimerService getTimerService()	throws IllegalStateException
	{
		if(log.isDebugEnabled()) log.debug("getTimerService()");
		
		EjbInvocationBlock ib     = getIB();
		MOPEjbOperation op        = ib.getEjbOperation();
		ib.getEjbComponent();
		
		// The timer service is refused in context-setting callbacks and finders. Every other
		// operation, including ejbCreate and home methods, gets the shared service.
		if(op.isEJBContextOperation() || op.isFindOperation())
		{
			throw new IllegalStateException("EntityContext.getTimerService() not allowed in this state");
		}
		
		return(this.timerService);
	}
	
	
}
