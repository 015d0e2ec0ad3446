/*
 * Local Coordinator stub that passes status, naming, hashing, registration and context queries to
 * its CoordinatorServant. Only top-level transactions are modelled: parent and top-level status
 * both equal the transaction's own status, each relation test reduces to sameness, and
 * subtransactions are refused. Like ControlImpl, it gets a delegate lazily by exporting the
 * servant.
 */
package com.obnefen.eas.jts;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA_2_3.portable.ObjectImpl;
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

final class CoordinatorImpl extends ObjectImpl implements Coordinator {
  CoordinatorImpl(CoordinatorServant s) { servant=s; }
  public String toString() { return servant.toString(); }
  public Status get_status() { return servant.get_status(); }
  public Status get_parent_status()  { return get_status(); }
  public Status get_top_level_status() { return get_status(); }

  /**
   * The same transaction means tc is this very object or an equivalent reference; with no nesting,
   * the related, ancestor and descendant checks reuse this test.
   */
  public boolean is_same_transaction(Coordinator tc) {
      if (this == tc)
          return true;

      if (_is_equivalent(tc))
          return true;

      return false;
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
  /**
   * Always true, because create_subtransaction never makes a child.
   */
  public boolean is_top_level_transaction() { return true; }


  public int hash_transaction() { return servant.hash_transaction(); }
  /**
   * Equal to hash_transaction, since each transaction is its own top level.
   */
  public int hash_top_level_tran() { return hash_transaction(); }

  public RecoveryCoordinator register_resource(Resource rr) throws Inactive {
    return servant.register_resource(rr);
  }
  public void register_synchronization(Synchronization sync) throws Inactive {
    servant.register_synchronization(sync);
  }
  public void register_subtran_aware(SubtransactionAwareResource rr) throws NotSubtransaction {
    servant.register_subtran_aware(rr);
  }
  public void rollback_only() throws Inactive {
    servant.rollback_only();
  }
  public String get_transaction_name() { return servant.get_transaction_name(); }
  /**
   * Thrown here without consulting the servant.
   */
  public Control create_subtransaction() throws SubtransactionsUnavailable {
    throw new SubtransactionsUnavailable();
  }
  public PropagationContext get_txcontext()   { return servant.get_txcontext(); }
  public String[] _ids() { return ((CoordinatorPOA)servant)._all_interfaces(null,null); }
  /**
   * On BAD_OPERATION (no delegate yet), the servant is exported through the factory and the
   * exported reference's delegate is stored, so later calls return it directly.
   */
  public Delegate _get_delegate() {
    try { return super._get_delegate(); }
    catch (BAD_OPERATION bo) {
      org.omg.CORBA.portable.ObjectImpl oi = servant.get_exported();
      _set_delegate(oi._get_delegate());
      return oi._get_delegate();
    }
  }

  CoordinatorServant servant;
}
