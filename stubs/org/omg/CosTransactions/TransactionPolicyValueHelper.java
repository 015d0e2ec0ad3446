/*
 * Stand-in for the OMG CosTransactions::TransactionPolicyValue helper (typedef unsigned short),
 * missing from both OMG API jars. Only extract and read, which jts.TransactionPolicyFactoryImpl
 * needs; same form as the OTSPolicyValueHelper of the glassfish OMG API jar.
 */
package org.omg.CosTransactions;

abstract public class TransactionPolicyValueHelper {

    public static short extract(org.omg.CORBA.Any a) {
        return read(a.create_input_stream());
    }

    public static short read(org.omg.CORBA.portable.InputStream istream) {
        return istream.read_ushort();
    }
}
