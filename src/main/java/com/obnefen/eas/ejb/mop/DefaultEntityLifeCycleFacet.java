/*
 * Drives the entity callbacks for calls that run outside a container-completed transaction.
 * afterBegin runs ejbActivate and then ejbLoad on the instance, beforeCompletion runs ejbStore,
 * and afterCompletion runs ejbPassivate and then releases and unregisters the instance meta
 * object. Each callback goes through invokeCallback, and its failure is read from the block that
 * call returns. Create operations skip activation and load, and removed entities skip store and
 * passivation.
 */
package com.obnefen.eas.ejb.mop;

import com.obnefen.eas.api.metamodel.EjbOperation;
import com.obnefen.eas.ejb.api.EjbID;
import com.obnefen.eas.ejb.api.EjbInvocationBlock;
import com.obnefen.eas.ejb.api.InstanceMetaObject;
import com.obnefen.eas.ejb.metamodel.MOPEjbEntityComponent;

import javax.ejb.EJBException;
import javax.ejb.EnterpriseBean;

import org.apache.log4j.Category;

public class DefaultEntityLifeCycleFacet extends AbstractLifeCycleFacet
{

  /** Initialise <code>Category</code> instance. */
  private static final Category log = Category.getInstance(DefaultEntityLifeCycleFacet.class);

  public void afterBegin(EjbInvocationBlock ib)
  {
    if (log.isDebugEnabled())
      log.debug("afterBegin");

    if (ib.getEjbOperation().isCreateOperation()) {
      // A created instance is already loaded; no activation or load is needed.
      return;
    }

    if (log.isDebugEnabled())
      log.debug("invokeLocal -> ejbActivate");

    MOPEjbEntityComponent ejbComponent = (MOPEjbEntityComponent) ib.getEjbComponent();

    EjbInvocationBlock localIb = ib.getMOP().invokeCallback(
            ejbComponent,
            ib.getEjbID(),
            ib.getInstance(),
            ejbComponent.getMOPEjbActivateOperation(),
            EjbOperation.NO_ARGS);

    // An activation failure is copied onto the caller's block, but ejbLoad still runs, and any
    // non-null load exceptions overwrite these.
    if (localIb.failed()) {
      ib.setSystemException(localIb.getSystemException());
      ib.setUserException(localIb.getUserException());
    }

    if (log.isDebugEnabled())
      log.debug("invokeLocal -> ejbLoad");

    localIb = ib.getMOP().invokeCallback(
            ejbComponent,
            ib.getEjbID(),
            ib.getInstance(),
            ejbComponent.getMOPEjbLoadOperation(),
            EjbOperation.NO_ARGS);

    if (localIb.failed()) {
      Throwable ex = localIb.getSystemException();
      if (ex != null)
        ib.setSystemException(ex);
      ex = localIb.getUserException();
      if (ex != null)
        ib.setUserException(ex);
    }
  }

  public void beforeCompletion(EjbID ejbid, InstanceMetaObject mo, Object o, boolean rollBackOnly)
    throws Throwable
  {
    if (log.isDebugEnabled())
      log.debug("beforeCompletion   invokeLocal -> ejbStore");

    // A removed entity has no state left to store.
    if (mo.isRemoved())
      return;

    if (rollBackOnly == false)
    {
      MOPEjbEntityComponent ec = (MOPEjbEntityComponent)mo.getEjbComponent();
      EjbInvocationBlock ib = ec.getMOP().invokeCallback(
        ec,
        ejbid,
        (EnterpriseBean)o,
        ec.getMOPEjbStoreOperation(),
        EjbOperation.NO_ARGS);
      // The system exception takes precedence over the user exception, so the caller gets at most
      // one of them.
      if (ib.failed())
      {
        new EJBException();
        if (ib.getSystemException() != null)
          throw ib.getSystemException();

        if (ib.getUserException() != null)
          throw ib.getUserException();
      }
    }
  }

  public void afterCompletion(EjbID ejbid, InstanceMetaObject mo, Object o, int status)
  {
    if (log.isDebugEnabled())
      log.debug("afterCompletion    mo.unsetBaselevelInstance()");

    if (mo.isRemoved())
      return;

    // The finally block releases and unregisters the meta object even when invokeCallback throws.
    try
    {
      MOPEjbEntityComponent ec = (MOPEjbEntityComponent)mo.getEjbComponent();
      ec.getMOP().invokeCallback(
        ec,
        ejbid,
        (EnterpriseBean)o,
        ec.getMOPEjbPassivateOperation(),
        EjbOperation.NO_ARGS);
    }
    finally
    {
      mo.unsetBaselevelInstance();
      mo.remove();
    }
  }
}
