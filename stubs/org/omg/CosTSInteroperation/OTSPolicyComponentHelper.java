/*
 * Stand-in for the OMG CosTSInteroperation::OTSPolicyComponent helper, missing from both OMG API
 * jars. Only read and write, which jts.RequestInterceptorImpl calls.
 */
package org.omg.CosTSInteroperation;

abstract public class OTSPolicyComponentHelper {

    public static OTSPolicyComponent read(org.omg.CORBA.portable.InputStream istream) {
        OTSPolicyComponent value = new OTSPolicyComponent();
        value.opv = istream.read_ushort();
        return value;
    }

    public static void write(org.omg.CORBA.portable.OutputStream ostream, OTSPolicyComponent value) {
        ostream.write_ushort(value.opv);
    }
}
