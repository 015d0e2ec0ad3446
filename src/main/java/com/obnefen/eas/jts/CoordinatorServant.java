/*
 * Coordinator servant that answers every operation from one TransactionImpl. Status, name, hash
 * and propagation context come from it, and resource, synchronization and rollback-only requests
 * are passed to it. Nesting is not supported, so the relation checks reduce to reference
 * equivalence and the subtransaction calls throw. getObject supplies a cached local stub, and
 * get_exported asks the transaction's factory for a remote reference.
 */
package com.obnefen.eas.jts;

import org.omg.CORBA.INVALID_TRANSACTION;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CosTransactions.Control;
import org.omg.CosTransactions.Coordinator;
import org.omg.CosTransactions.CoordinatorPOA;
import org.omg.CosTransactions.Inactive;
import org.omg.CosTransactions.NotSubtransaction;
import org.omg.CosTransactions.PropagationContext;
import org.omg.CosTransactions.RecoveryCoordinator;
import org.omg.CosTransactions.Resource;
import org.omg.CosTransactions.Status;
import org.omg.CosTransactions.SubtransactionAwareResource;
import org.omg.CosTransactions.SubtransactionsUnavailable;
import org.omg.CosTransactions.Synchronization;
import org.omg.PortableServer.POA;

final class CoordinatorServant extends CoordinatorPOA {
  private CoordinatorImpl self;
  public String toString() { return "Coor::"+_trans.toString(); }
  /**
   * Cached so that repeated calls share one CoordinatorImpl.
   */
  public Coordinator getObject() { if (self==null) self = new CoordinatorImpl(this); return self; }
  TransactionImpl _trans;
  public POA getPOA()  { return _trans.getPOA(); }

  CoordinatorServant(TransactionImpl t) { _trans = t; }

  public Status get_status()  { return _trans.getStatus(); }
  public Status get_parent_status() { return get_status(); }
  public Status get_top_level_status() { return get_status(); }

  public boolean is_same_transaction(Coordinator tc) {
      // compare by object reference equivalence
      return ((org.omg.CORBA.Object)_this())._is_equivalent(tc);
  }

  public boolean is_related_transaction(Coordinator tc) {
      return is_same_transaction(tc);
  }
  public boolean is_ancestor_transaction(Coordinator tc)  {
      return is_same_transaction(tc);
  }
  public boolean is_descendant_transaction(Coordinator tc) {
      return is_same_transaction(tc);
  }
  public boolean is_top_level_transaction() { return true; }

  /**
   * Taken from the TransactionImpl's hashCode, so it matches for any servant built on the same
   * TransactionImpl object.
   */
  public int hash_transaction() { return _trans.hashCode(); }
  public int hash_top_level_tran() { return hash_transaction(); }

  public RecoveryCoordinator register_resource(Resource rr) throws Inactive {
    return _trans.registerResource(rr);
  }
  public void register_synchronization(Synchronization sync) throws Inactive {
    _trans.registerSynchronization(sync);
  }
  /**
   * Rejected, because no transaction here is a subtransaction.
   */
  public void register_subtran_aware(SubtransactionAwareResource rr) throws NotSubtransaction {
    throw new NotSubtransaction();
  }
  /**
   * Any Inactive raised here comes from TransactionImpl.setRollbackOnly.
   */
  public void rollback_only() throws Inactive {
    _trans.setRollbackOnly();
  }
  public String get_transaction_name() { return _trans.getTransactionName(); }
  public Control create_subtransaction() throws SubtransactionsUnavailable {
    throw new SubtransactionsUnavailable();
  }
  public PropagationContext get_txcontext()   { return _trans.getContext(); }

  byte [] getByteArrayKey() { return _trans.getByteArrayKey(); }
  /**
   * Same guard as ControlServant.get_exported: with no transaction or factory, INVALID_TRANSACTION
   * is raised instead of exporting.
   */
  ObjectImpl get_exported() {
    if (_trans==null || _trans.getFactory()==null)
      throw new INVALID_TRANSACTION("transaction is nonexistent");
    return _trans.getFactory().export_coordinator(this);
  }

}
