/*
 * Local Control stub that passes get_terminator and get_coordinator straight to its
 * ControlServant, and gets a remote delegate only when one is first needed.
 */
package com.obnefen.eas.jts;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CosTransactions.Control;
import org.omg.CosTransactions.ControlPOA;
import org.omg.CosTransactions.Coordinator;
import org.omg.CosTransactions.Terminator;
import org.omg.CosTransactions.Unavailable;

final class ControlImpl extends ObjectImpl implements Control {
  ControlImpl(ControlServant s) { servant = s; }
  public Terminator get_terminator() throws Unavailable { return servant.get_terminator(); }
  public Coordinator  get_coordinator()  throws Unavailable { return servant.get_coordinator();  }
  public String[] _ids() { return ((ControlPOA)servant)._all_interfaces(null,null); }
  /**
   * With no delegate set, the superclass throws BAD_OPERATION; the servant is then exported and
   * its delegate copied here, so later calls skip the export.
   */
  public Delegate _get_delegate() {
    try { return super._get_delegate(); }
    catch (BAD_OPERATION bo) {
      ObjectImpl oi = servant.get_exported();
      _set_delegate(oi._get_delegate());
      return oi._get_delegate();
    }
  }
  ControlServant servant;
}
