/*
 * Carries one bean instance through a call and turns failures into the exceptions EJB clients
 * expect. handleInvocation attaches the instance to the invocation block, runs the security facet,
 * starts JDBC connection tracking, runs the transaction facet and then invoke, and unwinds in
 * reverse order, closing connections left open. invoke runs the operation directly or under a
 * run-as Subject, inside AccessController.doPrivileged when a SecurityManager is installed.
 * handleException, called by the entity subclass, uses the component kind, transaction type,
 * exception kind and transaction origin to decide whether to mark the transaction rollback-only
 * and discard the instance. mapSystemException and initCauses shape the exception the client
 * receives.
 */
package com.obnefen.eas.ejb.mop;

import com.obnefen.eas.api.metamodel.EjbSessionComponent;
import com.obnefen.eas.ejb.api.EjbInvocationBlock;
import com.obnefen.eas.ejb.api.InstanceMetaObject;
import com.obnefen.eas.ejb.api.LifeCycleFacet;
import com.obnefen.eas.ejb.api.SecurityFacet;
import com.obnefen.eas.ejb.api.TransactionFacet;
import com.obnefen.eas.ejb.metamodel.MOPEjbComponent;
import com.obnefen.eas.ejb.metamodel.MOPEjbOperation;
import com.obnefen.eas.jdbcpool.JdbcPoolKernlet;
import com.obnefen.eas.security.SecurityContext;

import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import javax.ejb.EJBException;
import javax.ejb.EnterpriseBean;
import javax.ejb.NoSuchEntityException;
import javax.ejb.NoSuchObjectLocalException;
import javax.ejb.TransactionRolledbackLocalException;
import javax.jms.JMSException;
import javax.security.auth.Subject;
import javax.transaction.TransactionRequiredException;
import javax.transaction.TransactionRolledbackException;

import org.apache.log4j.Category;

public class DefaultInstanceMetaObject implements InstanceMetaObject
{

  /** Initialise <code>Category</code> instance. */
  private static final Category log = Category.getInstance(DefaultInstanceMetaObject.class);

  /**
   * The facets are set after construction through the setters; handleInvocation calls the
   * transaction and security facets without null checks, so both must be set before the first
   * call.
   */
  protected TransactionFacet transactionFacet;
  protected SecurityFacet securityFacet;
  protected LifeCycleFacet lifeCycleFacet;
  /**
   * Bean instance this object serves; the entity subclass creates it on demand and releases or
   * removes it.
   */
  protected Object baselevelInstance;
  protected MOPEjbComponent ejbComponent;


  /**
   * Only the component is fixed here; the facets and the instance arrive through the setters.
   */
  public DefaultInstanceMetaObject(MOPEjbComponent ec)
  {
    ejbComponent = ec;
  }

  /**
   * Set the baselevel instance for this <code>InstanceMetaObject</code>.
   *
   * @param baselevelInstance the baselevel instance to attach to this
   *                          <code>InstanceMetaObject</code>.
   */
  //--------------------------------------------------------------
  public void setBaselevelInstance(Object baselevelInstance)
  //--------------------------------------------------------------
  {
    this.baselevelInstance = baselevelInstance;
  }

  /**
   * @see com.obnefen.eas.ejb.mop.DefaultEntityInstanceMetaObject#unsetBaselevelInstance()
  **/
  //-------------------------------------------------------------
  public void unsetBaselevelInstance()
  //-------------------------------------------------------------
  {
  }

  //-------------------------------------------------------------
  public Object getBaselevelInstance()
  //-------------------------------------------------------------
  {
    return baselevelInstance;
  }

  //------------------------------------------------------------------------
  public void setTransactionFacet(TransactionFacet tf)
  //------------------------------------------------------------------------
  {
    this.transactionFacet = tf;
  }

  //-------------------------------------------------------------------
  public TransactionFacet getTransactionFacet()
  //-------------------------------------------------------------------
  {
    return(transactionFacet);
  }

  //---------------------------------------------------------------
  public void setSecurityFacet(SecurityFacet sf)
  //---------------------------------------------------------------
  {
    this.securityFacet = sf;
  }

  //---------------------------------------------------------------
  public SecurityFacet getSecurityFacet()
  //---------------------------------------------------------------
  {
    return(securityFacet);
  }

  //--------------------------------------------------------------------
  public void setLifeCycleFacet(LifeCycleFacet lf)
  //--------------------------------------------------------------------
  {
    this.lifeCycleFacet = lf;
  }

  //-------------------------------------------------------------------
  public LifeCycleFacet getLifeCycleFacet()
  //-------------------------------------------------------------------
  {
    return(lifeCycleFacet);
  }

  /**
   * Returns the <code>EjbComponent</code> that "enrolled"
   * this <code>InstanceMetaObject</code> in the framework.
   *
   * @return the <code>EjbComponent</code> that "enrolled"
   *         this <code>InstanceMetaObject</code>.
   */
  //--------------------------------------------------------------
  public MOPEjbComponent getEjbComponent()
  //--------------------------------------------------------------
  {
    return(ejbComponent);
  }

  //------------------------------------------------------------------------
  public void handleInvocation(EjbInvocationBlock ib)
  //------------------------------------------------------------------------
  {
    // Attaches the instance so the facets and the operation invoked below act on it.
    ib.setInstance((javax.ejb.EnterpriseBean)baselevelInstance);
    securityFacet.beforeInvocation(ib);

    if (ib.failed() == false)
    {
      // Tracking starts only after the security check passes, and each push is matched by the pop
      // below in the same branch.
      JdbcPoolKernlet.pushInvocation();
      transactionFacet.beforeInvocation(ib);

      if (ib.failed() == false)
        invoke(ib.getEjbOperation(), ib);

      // Runs even when the transaction facet or the call failed, so leftover connections are
      // closed before the transaction facet finishes.
      handleOpenJdbcConnections(JdbcPoolKernlet.popInvocation());

      transactionFacet.afterInvocation(ib);
    }
    // Runs whether or not the security facet's beforeInvocation failed.
    securityFacet.afterInvocation(ib);
  }

  /**
   * Marks this as a per-instance meta object rather than a home one.
   */
  public boolean isHomeMetaObject()
  {
    return false;
  }

  public boolean isInstanceMetaObject()
  {
    return true;
  }

  //---------------------------------------------------------------------------
  protected void handleOpenJdbcConnections(Collection openConnections)
  //---------------------------------------------------------------------------
  {
    // The identity check against Collections.EMPTY_LIST returns early in the no-connection case;
    // any other empty collection just loops zero times.
    if (openConnections == null || openConnections == Collections.EMPTY_LIST)
      return;

    Iterator i = openConnections.iterator();
    while (i.hasNext()) {
      Connection con = (Connection)i.next();
      try
      {
        // Each connection is logged as a warning and closed.
        log.warn("Open JDBC Connection; con=" + con);
        // A close failure is logged and the loop continues, so one bad connection does not leave
        // the rest open.
        con.close();
      }
      catch (Exception e)
      {
        log.error("Unable to close JDBC connection", e);
      }
    }
  }

  //------------------------------------------------------------------------------------------------------
  protected boolean handleException(EjbInvocationBlock ib)
  //------------------------------------------------------------------------------------------------------
  {
    // When an invocation "fails" (either user- or system exception),
    // what we do depends on the ejb component type(entity/session), the transaction type of the session
    // bean(bean/container), if the user code throws a application exception or a non application exception,
    // and whether the invocation has a transaction context (caller-provided or container's starting)

    Throwable exception = ib.getUserException();

    if (log.isDebugEnabled())
      log.debug("handleException(): userException=" + exception, exception);


    MOPEjbComponent comp = ib.getEjbComponent();
    MOPEjbOperation operation = ib.getEjbOperation();
    // Plain API getters are never treated as fatal; API callback operations still get the full
    // handling below.
    if (operation.isAPIOperation() && operation.isAPICallbackOperation() == false)
    {
      // Do not handle exceptions for the getters of the EjbHome, EjbObject and EntityContext APIs
      return(false);
    }

    // Transaction type of EntityBeans is always container managed
    if (comp.isSessionComponent())
    {
      EjbSessionComponent sescomp = (EjbSessionComponent)comp;
      // Bean-managed session beans are handled here whatever the transaction origin: an
      // application exception passes through unchanged, and anything else rolls back the current
      // transaction if there is one and discards the instance.
      if (sescomp.getTransactionType() == EjbSessionComponent.TX_TYPE_BEAN)
      {

        if (exception != null && ib.getEjbOperation().isApplicationException(exception))
        {

          if (log.isDebugEnabled())
            log.debug("handleException(): bean tx & app-exception");

          return(false);
        }


        // Non application exception reported

        if (exception == null)
          exception = ib.getSystemException();

        // From here, exception holds the user exception or, if none was recorded, the system
        // exception; it is logged once and becomes the cause reported to the client.
        if (log.isDebugEnabled())
          log.debug("handleException(): bean tx & non app-exception");


        log.error(new StringBuffer()
                  .append("EJB <name=").append(ib.getEjbComponent().getName())
                  .append(", impl-class=")
                  .append(ib.getEjbComponent().getImplementationClass().getName())
                  .append("> did throw a non application-exception; ")
                  .append("the transaction will be marked for rollback ")
                  .append("and the instance will be discarded")
                  .toString(),
                  exception);

        ib.setUserException(null); // overwrite user exception so logging done only once


        try
        {
          // With no transaction, only the wrapped exception is reported.
          if (ib.getTransaction() != null)
            ib.getTransaction().setRollbackOnly();

          String msg = "Transaction rolled back by the ejb-container, due to a non-application exception";
          // A remote caller gets a RemoteException with the original as cause; a local caller gets
          // an EJBException, and an Error is folded into the message because the EJBException
          // constructor takes only an Exception cause.
          if (ib.isRemoteInvocation())
            ib.setSystemException(new java.rmi.RemoteException(msg, exception));
          else if (exception instanceof Exception)
            ib.setSystemException(new EJBException(msg, (Exception)exception));
          else
            ib.setSystemException(new EJBException(msg + "; exception=" + exception));
        }
        catch (Exception e)
        {
          log.error("Failed to mark transaction for rollback only!", e);
          ib.setSystemException(e);
        }

        // True tells the caller to discard the instance.
        return(true);
      }
    }


    // isNewTransaction false covers calls in the caller's transaction or with none at all; the
    // later branch handles a transaction the container started for this call.
    if (ib.isNewTransaction() == false) {

      // ---------------    Caller provided transaction context ----------------------

      if (exception != null && ib.getEjbOperation().isApplicationException(exception))
      {
        if (log.isDebugEnabled())
          log.debug("handleException(): callers tx & app-exception");

        return(false);
      }

      // Non application exception reported

      if (exception == null)
        exception = ib.getSystemException();

      if (log.isDebugEnabled())
        log.debug("handleException(): callers tx & non app-exception", exception);


      // Nothing to roll back, so the instance is still discarded and the exception is mapped for
      // the client view.
      if (ib.getTransaction() == null)
      {
        log.error(new StringBuffer()
                  .append("EJB <name=").append(ib.getEjbComponent().getName())
                  .append(", impl-class=")
                  .append(ib.getEjbComponent().getImplementationClass().getName())
                  .append("> did throw a non application-exception; ")
                  .append("the instance will be discarded")
                  .toString(),
                  exception);

        ib.setUserException(null); // overwrite user exception so logging done only once

        String msg = new StringBuffer()
                     .append( "Instance discarded by the ejb-container, due to a non-application exception")
                     .append(" : exception-type=").append(exception.getClass().getName())
                     .append(", msg=").append(exception.getMessage())
                     .toString();

        // Example: a local call failing with NoSuchEntityException reaches the client as a
        // NoSuchObjectLocalException wrapping it.
        ib.setSystemException(mapSystemException(ib, exception, msg));
      }
      else
      {
        log.error(new StringBuffer()
                  .append("EJB <name=").append(ib.getEjbComponent().getName())
                  .append(", impl-class=")
                  .append(ib.getEjbComponent().getImplementationClass().getName())
                  .append("> did throw a non application-exception; ")
                  .append("the transaction will be marked for rollback ")
                  .append("and the instance will be discarded")
                  .toString(),
                  exception);

        ib.setUserException(null); // overwrite user exception so logging done only once

        try
        {
          // Rolls back the caller's transaction, and the client receives
          // TransactionRolledbackException or its local form to show that the transaction cannot
          // commit.
          ib.getTransaction().setRollbackOnly();

          String msg = new StringBuffer()
                       .append( "Transaction rolled back by the ejb-container, due to a non-application exception")
                       .append(": exception-type=").append(exception.getClass().getName())
                       .append(", msg=").append(exception.getMessage())
                       .toString();

          if (ib.isRemoteInvocation())
          {
            java.rmi.RemoteException exx = new TransactionRolledbackException(msg);
            // detail is RemoteException's cause field, so the original stays reachable through
            // getCause.
            exx.detail = exception;
            ib.setSystemException(exx, exception);
          }
          else
          {
            ib.setSystemException(new TransactionRolledbackLocalException(msg), exception);
          }
        }
        catch (Exception e)
        {
          // If marking fails, the marking failure replaces the mapped exception as the reported
          // error.
          log.error("Failed to mark transaction for rollback only!", e);
          ib.setSystemException(e);
        }
      }

      // The instance is discarded in both sub-cases, with or without a transaction.
      return(true);
    }

    // ---------------    Container provided transaction context ----------------------
    if (exception != null && ib.getEjbOperation().isApplicationException(exception))
    {
      if (log.isDebugEnabled())
        log.debug("handleException(): container tx & app-exception");

      return(false);
    }

    // Non application exception reported
    if (exception == null)
      exception = ib.getSystemException();

    // For a container-started transaction, a non-application exception marks it rollback-only, and
    // the client gets the mapped system exception rather than a rolled-back one.
    if (log.isDebugEnabled())
      log.debug("handleException(): container tx & non app-exception");


    log.error(new StringBuffer()
              .append("EJB <name=").append(ib.getEjbComponent().getName())
              .append(", impl-class=")
              .append(ib.getEjbComponent().getImplementationClass().getName())
              .append("> did throw a non application-exception; ")
              .append("the transaction will be marked for rollback ")
              .append("and the instance will be discarded")
              .toString(),
              exception);

    ib.setUserException(null); // overwrite user exception so logging done only once

    try
    {
      // If getTransaction returns null here, the resulting NullPointerException is caught below
      // and becomes the reported error.
      ib.getTransaction().setRollbackOnly();
      String msg = new StringBuffer()
                   .append( "Transaction rolled back by the ejb-container, due to a non-application exception")
                   .append(" : Orig. Exception type=").append(exception.getClass().getName())
                   .append(", message=").append(exception.getMessage())
                   .toString();

      // Example: a local call failing with IllegalStateException becomes an EJBException carrying
      // msg, with the IllegalStateException as its cause.
      ib.setSystemException(mapSystemException(ib, exception, msg));
    }
    catch (Exception e)
    {
      log.error("Failed to mark transaction for rollback only!", e);
      ib.setSystemException(e);
    }

    return(true);
  }

  //----------------------------------------------------------------------------------------------------------------------
  protected Exception mapSystemException(EjbInvocationBlock ib, Throwable systemException, String msg)
  //----------------------------------------------------------------------------------------------------------------------
  {
    // Causes are linked first, so the chain under the returned exception includes nested EJB, SQL
    // and JMS exceptions.
    initCauses(systemException);
    if (ib.isRemoteInvocation())
    {
      java.rmi.RemoteException result = null;
      // An existing RemoteException is returned as is, and msg is dropped.
      if (systemException instanceof java.rmi.RemoteException)
      {
        return((Exception)systemException);
      }
      else if (systemException instanceof NoSuchEntityException)
      {
        // NoSuchEntityException maps to NoSuchObjectException, and TransactionRequiredException
        // keeps its type but takes the new message; both keep the original in detail.
        result = new NoSuchObjectException(msg);
      }
      else if (systemException instanceof TransactionRequiredException)
      {
        result = new TransactionRequiredException(msg);
      }
      else
      {
        // we don't use any of the predefined exceptions - use RemoteException instead
        return(new java.rmi.RemoteException(msg, systemException));
      }
      result.detail = systemException;
      return(result);
    }
    else
    {
      Exception result = null;
      // For the local view, NoSuchEntityException becomes NoSuchObjectLocalException, an
      // EJBException passes through, any other Exception is wrapped, and an Error is attached
      // through initCause.
      if (systemException instanceof NoSuchEntityException)
      {
        return(new javax.ejb.NoSuchObjectLocalException(msg, (Exception)systemException));
      }
      if (systemException instanceof javax.ejb.EJBException)
      {
        return((javax.ejb.EJBException)systemException);
      }
      else if (systemException instanceof Exception)
      {
        return(new javax.ejb.EJBException(msg, (Exception)systemException));
      }
      else
      {
        result = new javax.ejb.EJBException(msg);
        // initCause throws IllegalStateException if a cause is already set; that is ignored, and
        // the exception is returned without the cause.
        if (result.getCause() == null)
        {
          try
          {
            result.initCause(systemException);
          }
          catch (IllegalStateException ise)
          {
          }
        }
        return(result);
      }
    }
  }

  /**
   * Links the causes that EJBException, SQLException and JMSException keep in their own
   * fields (caused-by, next or linked exception) through initCause, so they are not lost.
   *
   * @param ex the exception that may have a linked cause hidden
   */
  private void initCauses(Throwable ex)
  {
    if (ex == null)
      return;
    // When a standard cause already exists, only that cause is processed, since initCause on this
    // exception would throw IllegalStateException.
    Throwable cause = ex.getCause();
    if (cause != null) // continue recursion
    {
      initCauses(cause);
      return;
    }
    if (ex instanceof javax.ejb.EJBException)
    {
      javax.ejb.EJBException eex = (javax.ejb.EJBException)ex;
      cause = eex.getCausedByException();
      if (cause != null)
      {
        initCauses(cause);
        eex.initCause(cause);
      }
    }
    // Example: an SQLException whose next exception is another SQLException gets that as its
    // cause, after the next exception's own chain has been linked.
    if (ex instanceof java.sql.SQLException)
    {
      java.sql.SQLException sex = (java.sql.SQLException)ex;
      cause = sex.getNextException();
      if (cause != null)
      {
        initCauses(cause);
        sex.initCause(cause);
      }
    }
    if (ex instanceof javax.jms.JMSException)
    {
      javax.jms.JMSException jex = (javax.jms.JMSException)ex;
      cause = jex.getLinkedException();
      if (cause != null)
      {
        initCauses(cause);
        jex.initCause(cause);
      }
    }
  }

  //---------------------------------------------------------------------------
  protected void invoke(MOPEjbOperation op, final EjbInvocationBlock ib)
  //---------------------------------------------------------------------------
  {
    // A null runAsSubject means the operation runs under the caller's identity.
    final Subject runAsSubject = ib.getRunAsSubject();
    SecurityManager sm = System.getSecurityManager();

    if (log.isDebugEnabled())
      log.debug("Executing "+op+" with identity "+runAsSubject);

    if (runAsSubject == null)
    {
      // With a SecurityManager, the invocation block itself is handed to doPrivileged as the
      // action, so running the block performs the operation.
      if (sm == null)
        op.invoke(ib);
      else
        AccessController.doPrivileged(ib);
    }
    else
    {
      // For run-as, SecurityContext.doAs runs the block under the Subject, wrapped in doPrivileged
      // when a SecurityManager is present.
      if (sm == null)
        SecurityContext.doAs(runAsSubject, ib);
      else
        AccessController.doPrivileged(
          new PrivilegedAction()
          {
            //----------------------------------------------------
            public Object run()
            //----------------------------------------------------
          {
            // The result travels in the invocation block, so the action returns null.
            SecurityContext.doAs(runAsSubject, ib);
            return(null);
          }
          }
        );
    }
  }

  /**
   * Base instances have nothing to unregister; the entity subclass overrides remove and isRemoved.
   */
  public void remove()
  {
  }
  public boolean isRemoved()
  {
    return false;
  }

}
