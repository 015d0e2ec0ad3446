/*
 * Runs one client call against an entity bean instance that is bound to one entity identity and
 * transaction. handleInvocation turns away a second concurrent non-API call unless the component
 * is reentrant, and it rejects calls once the entity has been removed. Otherwise it gets a bean
 * instance from the component when none is held and wraps the call in the security facet, JDBC
 * connection tracking and the transaction facet. For Supports or NotSupported operations it drives
 * the life-cycle facet's afterBegin, beforeCompletion and afterCompletion itself around the call.
 * A failure that handleException reports as fatal unregisters this object and removes the instance
 * from the component.
 */
package com.obnefen.eas.ejb.mop;

import com.obnefen.eas.api.metamodel.EjbEntityComponent;
import com.obnefen.eas.api.metamodel.EjbOperation;
import com.obnefen.eas.ejb.api.EjbID;
import com.obnefen.eas.ejb.api.EjbInvocationBlock;
import com.obnefen.eas.ejb.metamodel.MOPEjbComponent;
import com.obnefen.eas.ejb.metamodel.MOPEjbEntityComponent;
import com.obnefen.eas.ejb.metamodel.MOPEjbOperation;
import com.obnefen.eas.jdbcpool.JdbcPoolKernlet;

import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.EnterpriseBean;
import javax.ejb.EntityBean;
import javax.ejb.NoSuchObjectLocalException;
import javax.transaction.Transaction;

import org.apache.log4j.Category;

public class DefaultEntityInstanceMetaObject extends DefaultInstanceMetaObject
{

  /** Initialise <code>Category</code> instance. */
  private static final Category log = Category.getInstance(DefaultEntityInstanceMetaObject.class);

  /**
   * Transaction of the last call that reached invoke; remove() pairs it with ejbid to unregister
   * this object.
   */
  protected Transaction transaction;
  /**
   * Entity identity, refreshed from every incoming invocation block before the removed check.
   */
  protected EjbID ejbid;
  /**
   * Call currently being served; a non-null value marks the instance busy for the reentrancy
   * check, and the finally block clears it under this object's monitor.
   */
  protected EjbInvocationBlock activeInvocationBlock;
  /**
   * Set once a remove operation has run, after which later calls fail with a no-such-object
   * exception.
   */
  protected boolean isRemoved = false;

  /**
   * Set when handleException reports the instance must be dropped; unsetBaselevelInstance then
   * skips releasing it back to the component.
   */
  protected boolean discardInstance = false;


  //-----------------------------------------------------
  public DefaultEntityInstanceMetaObject(MOPEjbComponent ec)
  //-----------------------------------------------------
  {
    super(ec);
  }

  //-------------------------------------------------------
  public void handleInvocation(EjbInvocationBlock ib)
  //-------------------------------------------------------
  {
    // Sanity check: An EntityBean instance must only be used to serve one client at a time
    if (log.isDebugEnabled())
      log.debug("handleInvocation");
    MOPEjbOperation operation = ib.getEjbOperation();
    // API operations skip the reentrancy guard and never mark the instance busy.
    if (operation.isAPIOperation() == false)
    synchronized (this)
    {
        // A second caller arriving while one is active is rejected unless the component is
        // reentrant, and the exception type follows the client view, remote or local.
        if (activeInvocationBlock != null && ((EjbEntityComponent) ejbComponent).isReentrant() == false)
        {
          String msg = new StringBuffer().
                  append("Non-reentrant entity beans are not allowed to make concurrent calls: ").
                  append("<ejb-name=").
                  append(ejbComponent.getName()).
                  append(", impl-class=").
                  append(ejbComponent.getImplementationClass().getName()).
                  append(", id=").
                  append(ib.getEjbID()).
                  append(">").toString();
          if (ib.isRemoteInvocation())
            ib.setSystemException(new java.rmi.RemoteException(msg));
          else
            ib.setSystemException(new javax.ejb.EJBException(msg));
          return;
        }
        activeInvocationBlock = ib;
    }

    // ejbid is recorded before the removed check so the no-such-object message names the identity
    // that was asked for.
    ejbid = ib.getEjbID();
    if (isRemoved)
    {
      if (ib.isRemoteInvocation())
        ib.setSystemException(new NoSuchObjectException(this.ejbid.toString()));
      else
        ib.setSystemException(new NoSuchObjectLocalException(this.ejbid.toString()));
      // Clears the busy mark only if this call set it, so a call that was turned away cannot clear
      // another caller's mark.
      clearActiveInvocationBlock(ib);
      return;
    }

    // API operations run directly, without obtaining a bean instance or going through the facets.
    if (operation.isAPIOperation())
    {
      invoke(operation, ib);
    }
    else
    {
      if (baselevelInstance == null)
      {
        // Obtain an instance that is in Ready state.
        try
        {
          if (log.isDebugEnabled())
            if (log.isDebugEnabled()) log.debug("getting baselevelInstance");
          // Created on first use and then kept across calls until it is released or discarded.
          baselevelInstance = ejbComponent.createInstance();
          if (log.isDebugEnabled())
            log.debug("1. baselevelInstance=" + baselevelInstance);
        }
        catch (Throwable e)
        {
          String msg = new StringBuffer().
            append("Unable to get instance from ready-pool: ").
            append("ejb-name=").
            append(ejbComponent.getName()).
            append(", impl-class=").
            append(ejbComponent.getImplementationClass().getName()).toString();
          // Remote clients get a RemoteException with the failure as its cause; local clients get
          // an EJBException that wraps an Exception, or one with only the message for an Error.
          if (ib.isRemoteInvocation())
            ib.setSystemException(new RemoteException(msg, e));
          else if (e instanceof Exception)
            ib.setSystemException(new javax.ejb.EJBException(msg, (Exception)e));
          else if (e instanceof Exception)
            ib.setSystemException(new javax.ejb.EJBException(msg, (Exception)e));
          else
            ib.setSystemException(new javax.ejb.EJBException(msg));
          clearActiveInvocationBlock(ib);
          return;
        }
      }

      if (log.isDebugEnabled())
        log.debug("2. baselevelInstance=" + baselevelInstance);

      ib.setInstance((javax.ejb.EnterpriseBean) baselevelInstance);
      try
      {
        activeInvocationBlock = ib;
        securityFacet.beforeInvocation(ib);
        if (ib.failed() == false)
        {
          // Starts JDBC connection tracking for this call; popInvocation below returns the
          // connections still open so they can be closed.
          JdbcPoolKernlet.pushInvocation();
          transactionFacet.beforeInvocation(ib);
          if (ib.failed() == false)
          {
            boolean isTxSupportsOrNotSupported = false;
            if (operation.isHomeOperation() == false)
            {
              String opTxAttr = operation.getTransactionAttribute();
              // The attributes are compared by reference, so the operation must return these same
              // constant String instances.
              if (opTxAttr == EjbOperation.TX_ATTR_SUPPORTS || opTxAttr == EjbOperation.TX_ATTR_NOT_SUPPORTED)
                isTxSupportsOrNotSupported = true;
            }
            // With Supports or NotSupported, activation and load run here before the call, and
            // store, passivation, release and unregistration run right after it.
            if (isTxSupportsOrNotSupported)
            {
              getLifeCycleFacet().afterBegin(ib);
            }

            if (ib.failed() == false)
            {
              transaction = ib.getTransaction();
              invoke(operation, ib);

              if (operation.isRemoveOperation() == true)
              {
                // Marks the entity gone so afterCompletion and later calls treat it as removed.
                isRemoved = true;
              }

              if (isTxSupportsOrNotSupported)
              {
                try
                {
                  // rollBackOnly false makes the facet run ejbStore; the status 0 goes to
                  // afterCompletion, which DefaultEntityLifeCycleFacet does not read.
                  getLifeCycleFacet().beforeCompletion(ejbid, this, baselevelInstance, false);
                  getLifeCycleFacet().afterCompletion(ejbid, this, baselevelInstance, 0);
                }
                catch (Throwable t)
                {
                  log.error("error in lifecycle facet", t);
                  // A store or passivate failure becomes the call's system exception and is then
                  // judged by handleException.
                  ib.setSystemException(t);
                }
              }
            }
          }
          if (ib.failed() == true)
            discardInstance = handleException(ib);

          handleOpenJdbcConnections(JdbcPoolKernlet.popInvocation());

          transactionFacet.afterInvocation(ib);
        }
        securityFacet.afterInvocation(ib);
      }
      finally
      {
        synchronized (this)
        {
          activeInvocationBlock = null;
        }

        // A discarded instance is unregistered for its identity and transaction and removed from
        // the component rather than released.
        if (discardInstance)
        {
          ib.getMOP().unregisterEntityInstanceMetaObject(ib.getEjbID(), ib.getTransaction());
          ejbComponent.removeInstance((EntityBean)baselevelInstance);
          baselevelInstance = null;
        }
      }
    }
  }

  /**
   * Synchronized like the guard, so check-and-clear cannot interleave with another caller setting
   * the mark.
   */
  private synchronized void clearActiveInvocationBlock(EjbInvocationBlock ib)
  {
    if (activeInvocationBlock == ib)
      activeInvocationBlock = null;
  }

  /**
   * Unsets the baselevel instance of this <code>EntityInstanceMetaObject</code>.
   * The baselevel instance is only "unset" and released back to the component.
   */
  //------------------------------------------
  public void unsetBaselevelInstance()
  //------------------------------------------
  {
    // Skipped for a discarded instance, which handleInvocation removes from the component instead.
    if (discardInstance == false)
    {
      if (log.isDebugEnabled())
        log.debug("unsetBaselevelInstance()");
      if (baselevelInstance != null)
      {
        ((MOPEjbEntityComponent)ejbComponent).releaseInstance((EntityBean)baselevelInstance);
        baselevelInstance = null;
      }
    }
  }

  //----------------------------------
  public void remove()
  //----------------------------------
  {
    // Uses the identity and transaction of the latest call; the entity life-cycle facet calls this
    // after passivation.
    ejbComponent.getMOP().unregisterEntityInstanceMetaObject(ejbid, transaction);
  }

  //----------------------------------
  public boolean isRemoved()
  //----------------------------------
  {
    return isRemoved;
  }
}
