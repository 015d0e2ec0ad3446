/*
 * Converts PortNumberPolicy references to and from CORBA Any values and portable streams, and
 * supplies the TypeCode and repository id that describe them. Every call that yields a
 * PortNumberPolicy, extract and read alike, goes through narrow. So a null reference comes back as
 * null, and a reference of any other type raises BAD_PARAM.
 */
package com.obnefen.eas.api.corba;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
   <p>Helper class for policy instances.</p>
   <p>Allows convertion (widening) between policy instances
      and generic CORBA objects.
   </p>
 */
public class PortNumberPolicyHelper
{
    public static void insert(Any any, PortNumberPolicy s)
    {
        any.insert_Object(s);
    }

    public static PortNumberPolicy extract(Any any)
    {
        return narrow(any.extract_Object());
    }

    public static TypeCode type()
    {
        // A new interface TypeCode is built on each call from a default ORB.init(), pairing id()
        // with the name PortNumberPolicy; no instance is cached.
        return ORB.init()
            .create_interface_tc(id(), "PortNumberPolicy");
    }

    public static String id()
    {
        return "IDL:com/obnefen/eas/api/corba/PortNumberPolicy:1.0";
    }

    public static PortNumberPolicy read(InputStream in)
    {
        return narrow(in.read_Object());
    }

    public static void write(OutputStream _out, PortNumberPolicy s)
    {
        _out.write_Object(s);
    }

    public static PortNumberPolicy narrow(org.omg.CORBA.Object obj)
    {
        if (obj == null)
            return null;

        // Narrowing is only a Java instanceof check with no remote query. A reference passes only
        // if its class already implements PortNumberPolicy.
        if (obj instanceof PortNumberPolicy)
        {
            return (PortNumberPolicy)obj;
        }
        else
        {
            throw new BAD_PARAM("Narrow failed, not a com.obnefen.eas.api.corba.PortNumberPolicy");
        }
    }

    public void write_Object (OutputStream _out, Object obj)
    {
        throw new RuntimeException(" not implemented");
    }
    
    public Object read_Object(InputStream in)
    {
        throw new RuntimeException(" not implemented");
    }
    
    public String get_id()
    {
        return id();
    }
    
    public TypeCode get_type()
    {
        return type();
    }

}
