/*
 * Models the Failed user exception and marshals it as repository id, then reason, then code, the
 * same order read expects when it takes it back.
 */
package dk.allavan.corba;

import org.omg.CORBA.UserException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * exception Failed { string reason; long code; }, with its helper methods.
 */
public class Failed extends UserException
{
    static final String ID = "IDL:dk/allavan/corba/Failed:1.0";

    public String reason;
    public int code;

    public Failed(String reason, int code)
    {
        super(ID);
        this.reason = reason;
        this.code = code;
    }

    /**
     * Expects the stream to sit at the repository id that write puts first; that id is read and
     * dropped, since the class to build is already known.
     */
    static Failed read(InputStream in)
    {
        in.read_string(); // repository id
        return new Failed(in.read_string(), in.read_long());
    }

    static void write(OutputStream out, Failed f)
    {
        out.write_string(ID);
        out.write_string(f.reason);
        out.write_long(f.code);
    }
}
