/*
 * Implements the transaction factory. create builds a TransactionImpl and records its control
 * servant in txMap under the transaction id, and recreate looks that servant up again from a
 * propagation context. The constructor creates four child POAs of the given POA that use servant
 * locators without retaining servants, so each request on a control, coordinator or terminator
 * reference is resolved by looking up txMap with the reference's object id. forget removes an
 * entry, after which requests on that transaction's references fail with OBJECT_NOT_EXIST. The
 * thread pool and the recovery manager are fetched lazily from the bean context services and
 * cleared when those services are revoked.
 */
package com.obnefen.eas.jts;

import com.obnefen.eas.api.service.JTSEventListener;
import com.obnefen.eas.api.service.RecoveryManager;
import com.obnefen.kernlet.KernletInitException;
import com.obnefen.util.ThreadPool;

import java.beans.PropertyChangeListener;
import java.beans.VetoableChangeListener;
import java.beans.beancontext.BeanContext;
import java.beans.beancontext.BeanContextChild;
import java.beans.beancontext.BeanContextServiceRevokedEvent;
import java.beans.beancontext.BeanContextServiceRevokedListener;
import java.beans.beancontext.BeanContextServices;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TooManyListenersException;

import org.apache.log4j.Category;
import org.omg.CORBA.Any;
import org.omg.CORBA.INVALID_TRANSACTION;
import org.omg.CORBA.ORB;
import org.omg.CORBA.Policy;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CosTransactions.ADAPTS;
import org.omg.CosTransactions.Control;
import org.omg.CosTransactions.ControlPOA;
import org.omg.CosTransactions.CoordinatorPOA;
import org.omg.CosTransactions.OTS_POLICY_TYPE;
import org.omg.CosTransactions.PropagationContext;
import org.omg.CosTransactions.TerminatorPOA;
import org.omg.CosTransactions.TransactionFactory;
import org.omg.CosTransactions.TransactionFactoryPOA;
import org.omg.CosTransactions.otid_t;
import org.omg.PortableServer.IdAssignmentPolicyValue;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAPackage.AdapterAlreadyExists;
import org.omg.PortableServer.POAPackage.InvalidPolicy;
import org.omg.PortableServer.POAPackage.WrongPolicy;
import org.omg.PortableServer.RequestProcessingPolicyValue;
import org.omg.PortableServer.Servant;
import org.omg.PortableServer.ServantLocator;
import org.omg.PortableServer.ServantRetentionPolicyValue;
import org.omg.PortableServer.ThreadPolicyValue;

public final class TransactionFactoryServant extends TransactionFactoryPOA
   implements BeanContextChild, BeanContextServiceRevokedListener
{

   public void setBeanContext(BeanContext ctx) {this.ctx = ctx;}
   public BeanContext getBeanContext() {return ctx;}

   public void addPropertyChangeListener(String prop, PropertyChangeListener pcl) {}
   public void addVetoableChangeListener(String prop, VetoableChangeListener pcl) {}
   public void removePropertyChangeListener(String prop, PropertyChangeListener pcl) {}
   public void removeVetoableChangeListener(String prop, VetoableChangeListener pcl) {}

   

   /**
    * Maps a TransactionKey (the otid's tid bytes) to the ControlServant of each registered
    * transaction; within this class it is read and written only in synchronized methods.
    */
   Map txMap = new HashMap();
   private ThreadPool  threadpool;
   private RecoveryManager rm;
   ORB orb;
   POA jts_poa;

   TransactionFactoryImpl self;

   POA factory_poa;
   POA control_poa;
   POA coordinator_poa;
   POA terminator_poa;

   private JTSEventListener listener;
   static Category log = Category.getInstance(TransactionFactoryServant.class.getName());
   private BeanContext ctx;


   ThreadPool getThreadPool()
   {
      // The pool is looked up on first use and then cached. This object is passed as requestor,
      // child and revocation listener, so serviceRevoked can clear the cache. If the lookup
      // throws, the error is logged and null is returned.
      if (threadpool == null) {
         try {
            threadpool = (ThreadPool)((BeanContextServices)getBeanContext()).getService(this, this, ThreadPool.class, null, this);
         } catch (TooManyListenersException ex) {
            log.error("cannot llokup threadpool service");
         }
      }
      return threadpool;
   }

   /**
    * Clearing the cached field makes the next getter call look the service up again.
    */
   public void serviceRevoked(BeanContextServiceRevokedEvent ev)
   {
      if (ev.getServiceClass() == ThreadPool.class) {
         threadpool = null;
      } else if (ev.getServiceClass() == RecoveryManager.class) {
         rm = null;
      }
   }

   public TransactionFactory getObject()
   {
      return self;
   }

   public POA getPOA()
   {
      return jts_poa;
   }

   public ORB getORB()
   {
      return orb;
   }



   TransactionFactoryServant(ORB orb, POA poa, JTSEventListener listener)
         throws KernletInitException
   {
      this.orb = orb;
      this.jts_poa = poa;
      this.listener = listener;

      // This must run first, because the factory reference below is created in factory_poa.
      setup_poas();

      byte[] id = "TransactionFactory".getBytes();

      // The reference uses the fixed id bytes and the first repository id of this servant, and its
      // delegate is handed to TransactionFactoryImpl, which becomes the object that getObject
      // returns.
      ObjectImpl reference = (ObjectImpl)
                             factory_poa.create_reference_with_id(id, this._all_interfaces(factory_poa, id)[0]);

      self = new TransactionFactoryImpl(this, reference._get_delegate());
   }


   public Control create(int time_out)
   {
      // A timeout of 0 is replaced by 60 before the transaction is built; every other value,
      // negative ones included, passes through unchanged.
      if (time_out == 0) {
         time_out = 60;
      }
      TransactionImpl tx = new TransactionImpl(this, time_out, listener);

      // Registering before the control reference is returned means the locators can already
      // resolve it when the caller first uses it.
      register(tx);

      return tx.ctrl.getObject();
   }

   private synchronized void register(TransactionImpl tx)
   {
      // A second transaction with the same tid bytes would replace the earlier entry.
      txMap.put(new TransactionKey(tx.otid), tx.ctrl);
   }

   private synchronized ControlServant getControlServant(TransactionKey k)
   {
      return (ControlServant)txMap.get(k);
   }

   /**
    * After removal, the locators throw OBJECT_NOT_EXIST for this transaction's control,
    * coordinator and terminator references.
    */
   synchronized void forget(TransactionImpl tx)
   {
      txMap.remove(new TransactionKey(tx.otid));
   }


   /**
    * Only transactions registered with this factory can be recreated, and an unknown otid raises
    * INVALID_TRANSACTION. Matching uses only the tid bytes; formatID and bqual_length are not
    * compared.
    */
   public synchronized Control recreate(PropagationContext ctx)
   {
      ControlServant ctl = (ControlServant)txMap.get(new TransactionKey(ctx.current.otid));
      if (ctl == null) {
         throw new INVALID_TRANSACTION();
      } else {
         return ctl.getObject();
      }
   }

   /**
    * Wraps the tid bytes so that HashMap compares keys by their content rather than by array
    * identity. The array is stored without copying, so it must not change while it is used as a
    * key.
    */
   static class TransactionKey {
      byte[] data;
      TransactionKey(otid_t otid) {
         data = otid.tid;
      }
      TransactionKey(byte[] tid) {
         data = tid;
      }

      public boolean equals(Object other) {
         try {
            // A key of another class makes the cast fail, and equals then returns false.
            return Arrays.equals(data, ((TransactionKey)other).data);
         } catch (ClassCastException ex) {
            return false;
         }
      }

      public int hashCode() {
         // Shift-and-xor over the bytes, so equal arrays give equal hashes. For bytes {1, 2}:
         // (0<<1)^1 = 1, then (1<<1)^2 = 0. Each byte is sign-extended, so a negative byte sets
         // all high bits, and bytes more than 32 positions back are shifted out.
         int val = 0;
         for (int i = 0; i < data.length; i++) {
            val = val << 1 ^ data[i];
         }
         return val;
      }

   }

   void setup_poas()
   {
      // Every child POA gets the same policies. USE_SERVANT_MANAGER with NON_RETAIN makes the POA
      // consult the ServantLocator on each request, USER_ID lets references carry the transaction
      // key, and ORB_CTRL_MODEL leaves threading to the ORB.
      ArrayList polal = new ArrayList();

      polal.add(jts_poa.create_request_processing_policy(RequestProcessingPolicyValue.USE_SERVANT_MANAGER));
      polal.add(jts_poa.create_servant_retention_policy(ServantRetentionPolicyValue.NON_RETAIN));
      polal.add(jts_poa.create_id_assignment_policy(IdAssignmentPolicyValue.USER_ID));
      polal.add(jts_poa.create_thread_policy(ThreadPolicyValue.ORB_CTRL_MODEL));


      // The OTS policy with ADAPTS is added when the ORB accepts it. On PolicyError only a warning
      // is logged and the POAs are created without that policy.
      try {
         Any any = orb.create_any();
         org.omg.CosTransactions.OTSPolicyValueHelper.insert(any, ADAPTS.value);
         polal.add(orb.create_policy(OTS_POLICY_TYPE.value, any));
      } catch (org.omg.CORBA.PolicyError ex) {
         log.warn("cannot create OTSPolicy", ex);
      }

      Policy[] policies = new Policy[polal.size()];
      polal.toArray(policies);

      // All four POAs share the parent's POAManager, so their activation state follows it. Each
      // POA gets its own locator bound to this factory.
      try {
         control_poa = jts_poa.create_POA("control", jts_poa.the_POAManager(), policies);
         control_poa.set_servant_manager(new ControlServantLocator(this));

         coordinator_poa = jts_poa.create_POA("coordinator", jts_poa.the_POAManager(), policies);
         coordinator_poa.set_servant_manager(new CoordinatorServantLocator(this));

         terminator_poa = jts_poa.create_POA("terminator", jts_poa.the_POAManager(), policies);
         terminator_poa.set_servant_manager(new TerminatorServantLocator(this));

         factory_poa = jts_poa.create_POA("factory", jts_poa.the_POAManager(), policies);
         factory_poa.set_servant_manager(new FactoryServantLocator(this));

      } catch (WrongPolicy ex) {
         log.error("cannot create adapter", ex);
      } catch (AdapterAlreadyExists ex) {
         log.error("cannot create adapter", ex);
      } catch (InvalidPolicy ex) {
         log.error("cannot create adapter", ex);
      }
   }

   /**
    * Resolves each request on a control reference by looking up txMap with the object id. The
    * cookie is not used and postinvoke does nothing, because no servant is retained.
    */
   static class ControlServantLocator extends org.omg.CORBA.LocalObject implements ServantLocator
   {
      final TransactionFactoryServant factory;
      ControlServantLocator(TransactionFactoryServant factory)
      {
         this.factory = factory;
      }

      public void postinvoke(byte[] oid,
                             POA adapter,
                             String operation,
                             Object the_cookie,
                             Servant the_servant) {}
      public Servant preinvoke(byte[] oid,
                               POA adapter,
                               String operation,
                               org.omg.PortableServer.ServantLocatorPackage.CookieHolder the_cookie)
            throws org.omg.PortableServer.ForwardRequest
      {

         Servant s = factory.getControlServant(new TransactionKey(oid));
         // An id not in txMap, for example one already forgotten, gives OBJECT_NOT_EXIST.
         if (s == null)
            throw new org.omg.CORBA.OBJECT_NOT_EXIST();
         return s;
      }
   }

   /**
    * Uses the same txMap lookup as the control locator, but returns the coordinator servant held
    * by the transaction's ControlServant.
    */
   static class CoordinatorServantLocator extends org.omg.CORBA.LocalObject implements ServantLocator
   {
      final TransactionFactoryServant factory;

      CoordinatorServantLocator(TransactionFactoryServant factory) {this.factory = factory;}


      public void postinvoke(byte[] oid,
                             POA adapter,
                             String operation,
                             Object the_cookie,
                             Servant the_servant) {}

      public Servant preinvoke(byte[] oid,
                               POA adapter,
                               String operation,
                               org.omg.PortableServer.ServantLocatorPackage.CookieHolder the_cookie)
            throws org.omg.PortableServer.ForwardRequest
      {
         ControlServant s = factory.getControlServant(new TransactionKey(oid));
         if (s == null)
            throw new org.omg.CORBA.OBJECT_NOT_EXIST();
         return s.get_coordinator_servant();
      }

   }

   /**
    * Uses the same txMap lookup, returning the terminator servant held by the transaction's
    * ControlServant.
    */
   static class TerminatorServantLocator extends org.omg.CORBA.LocalObject implements ServantLocator
   {
      final TransactionFactoryServant factory;

      TerminatorServantLocator(TransactionFactoryServant factory) {this.factory = factory;}


      public void postinvoke(byte[] oid,
                             POA adapter,
                             String operation,
                             Object the_cookie,
                             Servant the_servant) {}

      public Servant preinvoke(byte[] oid,
                               POA adapter,
                               String operation,
                               org.omg.PortableServer.ServantLocatorPackage.CookieHolder the_cookie)
            throws org.omg.PortableServer.ForwardRequest
      {
         ControlServant s = factory.getControlServant(new TransactionKey(oid));
         if (s == null)
            throw new org.omg.CORBA.OBJECT_NOT_EXIST();
         return s.get_terminator_servant();
      }

   }

   /**
    * Every request on the factory POA is served by this factory, whatever the object id.
    */
   static class FactoryServantLocator extends org.omg.CORBA.LocalObject implements ServantLocator
   {
      final TransactionFactoryServant factory;

      FactoryServantLocator(TransactionFactoryServant factory) {this.factory = factory;}


      public void postinvoke(byte[] oid,
                             POA adapter,
                             String operation,
                             Object the_cookie,
                             Servant the_servant) {}

      public Servant preinvoke(byte[] oid,
                               POA adapter,
                               String operation,
                               org.omg.PortableServer.ServantLocatorPackage.CookieHolder the_cookie)
            throws org.omg.PortableServer.ForwardRequest
      {
         return factory;
      }

   }

   /**
    * Builds a reference without activating a servant. The id is the servant's byte key, which the
    * control locator maps back through txMap when a request arrives.
    */
   ObjectImpl export_control(ControlServant servant)
   {
      byte[] oid = servant.getByteArrayKey();
      String ids[] = ((ControlPOA)servant)._all_interfaces(control_poa, oid);

      return (ObjectImpl)control_poa.create_reference_with_id(oid, ids[0]);
   }

   /**
    * Works like export_control, but the reference is created in coordinator_poa, so its requests
    * go through CoordinatorServantLocator.
    */
   ObjectImpl export_coordinator(CoordinatorServant servant)
   {
      byte[] oid = servant.getByteArrayKey();
      String ids[] = ((CoordinatorPOA)servant)._all_interfaces(control_poa, oid);

      return (ObjectImpl)coordinator_poa.create_reference_with_id(oid, ids[0]);
   }

   /**
    * The reference is created in terminator_poa, so its requests go through
    * TerminatorServantLocator.
    */
   ObjectImpl export_terminator(TerminatorServant servant)
   {
      byte[] oid = servant.getByteArrayKey();
      String ids[] = ((TerminatorPOA)servant)._all_interfaces(control_poa, oid);

      return (ObjectImpl)terminator_poa.create_reference_with_id(oid, ids[0]);
   }
   

   /**
    * Uses the same lazy, cached lookup as getThreadPool; on TooManyListenersException it logs the
    * error and returns null.
    */
   public RecoveryManager getRecoveryManager()
   {
      if (rm == null) {
         try {
            rm = (RecoveryManager)((BeanContextServices)getBeanContext()).getService(this, this, RecoveryManager.class, null, this);
         } catch (TooManyListenersException ex) {
            log.error("cannot lookup recovery manager");
            return null;
         }
      }
      return rm;
   }

}
