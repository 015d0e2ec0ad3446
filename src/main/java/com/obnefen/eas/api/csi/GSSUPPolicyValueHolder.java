package com.obnefen.eas.api.csi;

import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.Streamable;

/**
   <p>Auxiliary class for convertion betwen 
      java objects and their CORBA counter parts
      (stream I/O mechanism).
   </p>
   <p>Aslo used for instantiation purposes.</p>
 */
public final class GSSUPPolicyValueHolder implements Streamable
{
    public GSSUPPolicyValue value;
    
    /// Constructs a GSSUPPolicyValueHolder. CORBA-required methods.
    public GSSUPPolicyValueHolder ()       
    {}

    /// Constructs a GSSUPPolicyValueHolder. CORBA-required methods.
    public GSSUPPolicyValueHolder(GSSUPPolicyValue initial)     
    {
        value = initial;
    }

    public TypeCode _type()
    {
        return GSSUPPolicyValueHelper.type();
    }

    /**
     * Reading and writing are left to GSSUPPolicyValueHelper, so the stream layout and type code
     * are defined there.
     */
    public void _read(InputStream _in)
    {
        value = GSSUPPolicyValueHelper.read(_in);
    }
    
    public void _write(OutputStream _out)
    {
        GSSUPPolicyValueHelper.write(_out,value);
    }

}
