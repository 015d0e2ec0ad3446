/*
 * Stand-in for the OMG CosTSInteroperation::TransactionPolicyComponent struct, missing from both
 * OMG API jars. IDL-to-Java mapping of
 *   struct TransactionPolicyComponent { CosTransactions::TransactionPolicyValue tpv; };
 * the data of IOR component tag 26 (TAG_TRANSACTION_POLICY), as jts.RequestInterceptorImpl writes it.
 */
package org.omg.CosTSInteroperation;

public final class TransactionPolicyComponent implements org.omg.CORBA.portable.IDLEntity {
    public short tpv = (short) 0;

    public TransactionPolicyComponent() {
    }

    public TransactionPolicyComponent(short _tpv) {
        tpv = _tpv;
    }
}
