/*
 * Stand-in for the OMG CosTSInteroperation::OTSPolicyComponent struct, missing from both OMG API
 * jars. IDL-to-Java mapping of
 *   struct OTSPolicyComponent { CosTransactions::OTSPolicyValue opv; };
 * the data of IOR component tag 31 (TAG_OTS_POLICY), as jts.RequestInterceptorImpl writes and reads it.
 */
package org.omg.CosTSInteroperation;

public final class OTSPolicyComponent implements org.omg.CORBA.portable.IDLEntity {
    public short opv = (short) 0;

    public OTSPolicyComponent() {
    }

    public OTSPolicyComponent(short _opv) {
        opv = _opv;
    }
}
