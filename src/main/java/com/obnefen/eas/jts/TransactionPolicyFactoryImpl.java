/*
 * Policy factory that turns a policy type and an Any value into a TransactionPolicyImpl.
 */
package com.obnefen.eas.jts;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_POLICY_TYPE;
import org.omg.CORBA.BAD_POLICY_VALUE;
import org.omg.CORBA.Policy;
import org.omg.CORBA.PolicyError;
import org.omg.CosTransactions.TransactionPolicyValueHelper;

public class TransactionPolicyFactoryImpl extends org.omg.CORBA.LocalObject
   implements org.omg.PortableInterceptor.PolicyFactory
{

   public TransactionPolicyFactoryImpl() {}

   public Policy create_policy(int type, Any value)
         throws PolicyError
   {
      // 36 is the TransactionPolicy policy type
      if (type != 36)
         throw new PolicyError("TransactionPolicy", BAD_POLICY_TYPE.value);
      // Only type 36 passes the check above; any other type raises PolicyError with
      // BAD_POLICY_TYPE. An Any that holds no TransactionPolicyValue makes extract throw
      // BAD_OPERATION, which is reported as BAD_POLICY_VALUE.
      try {
         short val = TransactionPolicyValueHelper.extract(value);
         return new TransactionPolicyImpl(val);
      } catch (org.omg.CORBA.BAD_OPERATION ex) {
         throw new PolicyError("TransactionPolicy", BAD_POLICY_VALUE.value);
      }
   }

}
