/*
 * Stand-in for part of the OMG CosTransactions module (the deprecated TransactionPolicy of OTS
 * 1.1), missing from both OMG API jars on the class path. Written by hand in the IDL-to-Java
 * mapping form from
 *   interface TransactionPolicy : CORBA::Policy { readonly attribute TransactionPolicyValue value; };
 * (TransactionPolicyValue is an unsigned short), as jts.TransactionPolicyImpl and
 * jts.RequestInterceptorImpl use it.
 */
package org.omg.CosTransactions;

public interface TransactionPolicyOperations extends org.omg.CORBA.PolicyOperations {
    short value();
}
