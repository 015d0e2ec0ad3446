/*
 * Stand-in for the OMG CosTSInteroperation::TransactionPolicyComponent helper, missing from both
 * OMG API jars. Only write, which jts.RequestInterceptorImpl calls.
 */
package org.omg.CosTSInteroperation;

abstract public class TransactionPolicyComponentHelper {

    public static void write(org.omg.CORBA.portable.OutputStream ostream, TransactionPolicyComponent value) {
        ostream.write_ushort(value.tpv);
    }
}
