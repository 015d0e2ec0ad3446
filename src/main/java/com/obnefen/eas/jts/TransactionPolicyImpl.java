/*
 * Local TransactionPolicy that holds one fixed short value and reports policy type 36, the type
 * TransactionPolicyFactoryImpl accepts.
 */
package com.obnefen.eas.jts;

import org.omg.CORBA.Policy;
import org.omg.CosTransactions.TransactionPolicy;

public class TransactionPolicyImpl extends org.omg.CORBA.LocalObject implements TransactionPolicy
{

   private final short value;

   TransactionPolicyImpl(short value)
   {
      this.value = value;
   }



   public short value()
   {
      return value;
   }

   public int policy_type()
   {
      return 36;
   }

   public Policy copy()
   {
      // Returning the same instance is enough, because the only field is final.
      return this;
   }

   public void destroy() {}

}
