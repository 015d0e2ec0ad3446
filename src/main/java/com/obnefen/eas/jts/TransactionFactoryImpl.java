/*
 * Client-facing TransactionFactory object that takes the ORB delegate of a reference created by
 * the servant and passes create and recreate straight to that TransactionFactoryServant in the
 * same process.
 */
package com.obnefen.eas.jts;

import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA_2_3.portable.ObjectImpl;
import org.omg.CosTransactions.Control;
import org.omg.CosTransactions.PropagationContext;
import org.omg.CosTransactions.TransactionFactory;
import org.omg.CosTransactions.TransactionFactoryPOA;

/*
 * This is the exposed TransactionFactory interface.
 */

public final class TransactionFactoryImpl extends ObjectImpl
   implements TransactionFactory
{

   TransactionFactoryImpl(TransactionFactoryServant servant,
                          Delegate delegate)
   {
      // Setting the delegate lets this object act as a CORBA reference with the identity issued by
      // the factory POA.
      super._set_delegate(delegate);
      this.servant = servant;
   }

   public Control create(int time_out)
   {
      return servant.create(time_out);
   }

   public Control recreate(PropagationContext ctx)
   {
      return servant.recreate(ctx);
   }


   public String[] _ids()
   {
      // Repository ids come from the servant's POA skeleton, with null given for the POA and the
      // object id.
      return ((TransactionFactoryPOA)servant)._all_interfaces(null, null);
   }

   TransactionFactoryServant servant;

}
