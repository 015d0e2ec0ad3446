/*
 * Converts GSSUPPolicyValue structs to and from CORBA streams and Anys, and builds their TypeCode.
 * read and write must keep the same member order, mode before domain, because the stream carries
 * no field names. insert writes the value out and reads it back into the Any under this type code.
 */
package com.obnefen.eas.api.csi;

import org.omg.CORBA.Any;
import org.omg.CORBA.ORB;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.Security.RequiresSupportsHelper;

/**
   <p>Helper class of the GSSUPPolicyValue struct {RequiresSupports mode; string domain}:
      type code, Any conversion and stream I/O.
   </p>
 */
public class GSSUPPolicyValueHelper
{
    /**
     * Built lazily by type() on its first call and reused afterwards.
     */
    private static TypeCode typeCode;

    public static void insert(Any any, GSSUPPolicyValue s)
    {
        org.omg.CORBA.portable.OutputStream out = any.create_output_stream();
        write(out, s);
        any.read_value(out.create_input_stream(), type());
    }

    public static GSSUPPolicyValue extract(Any any)
    {
        return read(any.create_input_stream());
    }

    /**
     * Synchronized so that concurrent first calls do not each build a type code.
     */
    public static synchronized TypeCode type()
    {
        if (typeCode == null) {
            // ORB.init() with no arguments returns the singleton ORB, which is enough to create
            // type codes.
            ORB orb = ORB.init();
            typeCode = orb.create_struct_tc(id(), "GSSUPPolicyValue", new StructMember[] {
                new StructMember("mode", RequiresSupportsHelper.type(), null),
                new StructMember("domain", orb.get_primitive_tc(TCKind.tk_string), null) });
        }
        return typeCode;
    }

    public static String id()
    {
        // This repository id names the struct in its type code and must match the one the peers
        // use.
        return "IDL:com/obnefen/eas/api/csi/GSSUPPolicyValue:1.0";
    }

    public static GSSUPPolicyValue read(InputStream in)
    {
        GSSUPPolicyValue result = new GSSUPPolicyValue();
        result.mode = RequiresSupportsHelper.read(in);
        result.domain = in.read_string();
        return result;
    }

    public static void write(OutputStream out, GSSUPPolicyValue s)
    {
        RequiresSupportsHelper.write(out, s.mode);
        out.write_string(s.domain);
    }
}
