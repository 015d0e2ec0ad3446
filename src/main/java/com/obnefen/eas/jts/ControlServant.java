/*
 * Control servant backed by a TransactionImpl. It hands out the transaction's terminator and
 * coordinator objects and reports Unavailable when either is null. It can also export itself
 * through the transaction's factory on demand.
 */
package com.obnefen.eas.jts;

import org.omg.CORBA.INVALID_TRANSACTION;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CosTransactions.Control;
import org.omg.CosTransactions.ControlPOA;
import org.omg.CosTransactions.Coordinator;
import org.omg.CosTransactions.Terminator;
import org.omg.CosTransactions.Unavailable;

final class ControlServant extends ControlPOA {
  private TransactionImpl _trans;
  private ControlImpl self;
  /**
   * Created on first call and cached, so every later call returns the same ControlImpl.
   */
  public Control getObject() { if (self==null) self = new ControlImpl(this); return self; }

  ControlServant(TransactionImpl t) { _trans=t; }

  public Terminator get_terminator() throws Unavailable {
    if (_trans.term==null) throw new Unavailable();
    return _trans.term.getObject();
  }
  public Coordinator  get_coordinator()  throws Unavailable {
    if (_trans.coor==null) throw new Unavailable();
    return _trans.coor.getObject();
  }
  CoordinatorServant get_coordinator_servant() { return _trans.coor; }
  TerminatorServant get_terminator_servant() { return _trans.term; }
  byte[] getByteArrayKey() { return _trans.getByteArrayKey(); }
  ObjectImpl get_exported() {
    // Without a transaction or a factory there is nothing to export through, so
    // INVALID_TRANSACTION is raised instead.
    if (_trans==null || _trans.getFactory()==null)
      throw new INVALID_TRANSACTION("transaction is nonexistent");
    return _trans.getFactory().export_control(this);
  }

}
