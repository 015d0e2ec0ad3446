package com.obnefen.eas.ejb.api;

import com.obnefen.eas.api.cmp.BatchUpdateManager;
import com.obnefen.eas.api.comm.InvocationBlock;
import com.obnefen.eas.ejb.metamodel.MOPEjbComponent;
import com.obnefen.eas.ejb.metamodel.MOPEjbOperation;
import com.obnefen.eas.ejb.metamodel.MOPSecurityRole;

import java.security.Principal;
import java.security.PrivilegedAction;

import javax.ejb.EnterpriseBean;
import javax.security.auth.Subject;
import javax.transaction.Transaction;
import javax.xml.rpc.handler.MessageContext;

/**
 * Interface to be used in connection to the ejb interceptor mechanism.
 */
public interface EjbInvocationBlock extends InvocationBlock, PrivilegedAction
{
    /**
     * The same ThreadLocal object as InvocationBlock.currentInvocationBlock, so a value set under
     * either name is what both names read, per thread.
     */
    public static final ThreadLocal currentEjbInvocationBlock = InvocationBlock.currentInvocationBlock;

    public MOP getMOP();

    public MetaObject getMetaObject();

    public EjbID getEjbID();

    /** Returns the name of the invoked method. */
    public String getSelector();

    public MOPEjbComponent getEjbComponent();

    public void setInstance(EnterpriseBean instance);

    public EnterpriseBean getInstance();

    public MOPEjbOperation getEjbOperation();

    public Object[] getArguments();

    public void setSystemException(Throwable ex);

    public void setSystemException(Throwable ex, Throwable cause);
    
    public Throwable getSystemException();

    public void setUserException(Throwable ex);

    /** Propagate the given userException from lower interceptor; the given cause is the exception returned from this interceptor. */
    public void setUserException(Throwable ex, Throwable cause);

    public Throwable getUserException();

    public boolean failed();

    public void setResult(Object result);

    public Object getResult();

    /* ******** Transaction state ******** */
    public void setCallersTransaction(Transaction tx);

    /**
     * May differ from getTransaction, since the method's transaction attribute can make the
     * container pause the caller's transaction and start a new one.
     */
    public Transaction getCallersTransaction();

    /**
     * Sets the transaction for the invocation.  If tx is null it means that
     * the invocation is not in a transaction. If there is a current transaction and the
     * transaction attribute for the method is RequiresNew, then the current
     * transaction has to be paused and the new transaction set.
     */
    public void setTransaction(Transaction tx);

    /** Returns the transaction for this invocation.  */
    public Transaction getTransaction();

    public void setOldTransaction(Transaction oldtx);

    public Transaction getOldTransaction();

    public void setIsNewTransaction(boolean isNew);

    public boolean isNewTransaction();

    /* ******** CMP/BMP state ******** */
    public CMPCache getCMPCache();

    /* ******** Security state ******** */
    public Principal getCallerPrincipal();
    public boolean isSubjectInRole(Subject subject, MOPSecurityRole role);
    public boolean isCallerInRole(String roleName);
    public void setAuthenticatedSubject(Subject subject);
    public Subject getAuthenticatedSubject();
    public void setRunAsSubject(Subject subject);
	public Subject getRunAsSubject();
    /**
     * Declared to throw any Throwable, so callers must handle checked exceptions, runtime
     * exceptions and errors alike.
     */
    public Object invoke(Object[] parameters) throws Throwable;

    public void setIsInPostCreateMethod(boolean isInPCM);
    public boolean isInPostCreateMethod();

    /* ******** Hierarchical stuff ********* */
    public EjbInvocationBlock getParentInvocationBlock();

    public boolean isLocalInvocation();
    
    public boolean isRemoteInvocation();

    /**
     * Comes from PrivilegedAction, so the block itself can be handed to
     * AccessController.doPrivileged or Subject.doAs, which call this method.
     */
    public Object run();

    public MessageContext getMessageContext();

    public BatchUpdateManager getBatchUpdateManager(); 

}
