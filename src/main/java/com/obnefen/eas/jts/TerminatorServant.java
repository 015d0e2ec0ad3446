/*
 * Serves the Terminator operations for one transaction by forwarding commit and rollback to its
 * TransactionImpl. It also makes a single TerminatorImpl wrapper on demand and has the
 * transaction's factory export a reference keyed by the transaction's byte key.
 */
package com.obnefen.eas.jts;

import org.omg.CORBA.INVALID_TRANSACTION;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CosTransactions.HeuristicHazard;
import org.omg.CosTransactions.HeuristicMixed;
import org.omg.CosTransactions.Terminator;
import org.omg.CosTransactions.TerminatorPOA;

class TerminatorServant extends TerminatorPOA
{
   public Terminator getObject() {
      // The wrapper is created on the first call, stored in self and returned again on later
      // calls.
      if (self == null) {
         self = new TerminatorImpl(this);
      }
      return self;
   }


   TerminatorServant(TransactionImpl i)
   {
      _trans = i;
   }

   public void commit(boolean report_heuristics)
      throws HeuristicMixed, HeuristicHazard
   {
      _trans.commit(report_heuristics);
   }

   public void rollback()
   {
      _trans.rollback();
   }

   final TransactionImpl _trans;
   private TerminatorImpl self;

   byte[] getByteArrayKey()
   {
      return _trans.getByteArrayKey();
   }

   ObjectImpl get_exported()
   {
      // Both the transaction and its factory are needed to build the reference; if either is
      // missing, INVALID_TRANSACTION is raised.
      if (_trans == null || _trans.getFactory() == null) {
         throw new INVALID_TRANSACTION("transaction is nonexistent");
      } else {
         return _trans.getFactory().export_terminator(this);
      }
   }
}
