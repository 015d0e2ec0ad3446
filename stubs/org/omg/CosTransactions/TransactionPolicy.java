/*
 * Stand-in for the OMG CosTransactions::TransactionPolicy interface (OTS 1.1 policy type 36),
 * missing from both OMG API jars. IDL-to-Java mapping form; see TransactionPolicyOperations.
 */
package org.omg.CosTransactions;

public interface TransactionPolicy
    extends TransactionPolicyOperations, org.omg.CORBA.Policy, org.omg.CORBA.portable.IDLEntity {
}
