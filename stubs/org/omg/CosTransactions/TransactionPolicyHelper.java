/*
 * Stand-in for the OMG CosTransactions::TransactionPolicy helper, missing from both OMG API jars.
 * Only narrow, which jts.RequestInterceptorImpl calls. Transaction policies are local objects
 * (jts.TransactionPolicyImpl), so narrowing is a type check.
 */
package org.omg.CosTransactions;

abstract public class TransactionPolicyHelper {

    private static String _id = "IDL:omg.org/CosTransactions/TransactionPolicy:1.0";

    public static String id() {
        return _id;
    }

    public static TransactionPolicy narrow(org.omg.CORBA.Object obj) {
        if (obj == null)
            return null;
        if (obj instanceof TransactionPolicy)
            return (TransactionPolicy) obj;
        throw new org.omg.CORBA.BAD_PARAM("not a " + id());
    }
}
