/*
 * Marshals the port-number policy value, a plain int, as an alias of the IDL long type. insert and
 * extract carry it through an Any, and read and write carry it through portable streams.
 */
package com.obnefen.eas.api.corba;

import org.omg.CORBA.Any;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

public class PortNumberPolicyValueHelper
{
    /**
     * Built once when the class loads, from a default ORB, with the long primitive as the aliased
     * type. type() and get_type() both return this one shared instance rather than a new one per
     * call.
     */
    private static TypeCode _type = ORB.init()
        .create_alias_tc(id(),
                         "PortNumberPolicyValue",
                         ORB.init().get_primitive_tc(TCKind.tk_long));

    public static void insert(Any any, int s)
    {
        any.insert_long(s);
    }

    public static int extract(Any any)
    {
        return any.extract_long();
    }

    public static TypeCode type()
    {
        return _type;
    }

    public String get_id()
    {
        return id();
    }

    public TypeCode get_type()
    {
        return type();
    }

    public void write_Object(OutputStream out, Object obj)
    {
        throw new RuntimeException(" not implemented");
    }

    public Object read_Object(InputStream in)
    {
        throw new RuntimeException(" not implemented");
    }

    public static String id()
    {
        return "IDL:com/obnefen/eas/api/corba/PortNumberPolicyValue:1.0";
    }

    public static int read(InputStream _in)
    {
        return _in.read_long();
    }

    public static void write(OutputStream _out, int _s)
    {
        _out.write_long(_s);
    }
}
