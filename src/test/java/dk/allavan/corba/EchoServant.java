package dk.allavan.corba;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;

/**
 * Skeleton and implementation of Echo: call returns s + sum(seq) + the id of the Pair in the any,
 * doubles d, answers ll &gt; 0, appends "!" to w, and gives back p with id + 1, the name in upper
 * case and the values reversed, plus the any's typecode; fail raises Failed("no " + code, code).
 */
public class EchoServant extends Servant implements InvokeHandler
{
    public String[] _all_interfaces(POA poa, byte[] oid)
    {
        return new String[] { Echo.ID };
    }

    public OutputStream _invoke(String op, InputStream in, ResponseHandler rh)
    {
        if (op.equals("call")) {
            short s = in.read_short();
            long ll = in.read_longlong();
            double d = in.read_double();
            String str = in.read_string();
            String w = in.read_wstring();
            int[] seq = new int[in.read_ulong()];
            in.read_long_array(seq, 0, seq.length);
            Pair p = Pair.read(in);
            Any a = in.read_any();
            int result = s + str.length() + Pair.read(a.create_input_stream()).id;
            for (int i = 0; i < seq.length; i++)
                result += seq[i];
            double[] reversed = new double[p.values.length];
            for (int i = 0; i < reversed.length; i++)
                reversed[i] = p.values[reversed.length - 1 - i];
            OutputStream out = rh.createReply();
            out.write_long(result);
            out.write_double(d * 2);
            out.write_boolean(ll > 0);
            out.write_wstring(w + "!");
            Pair.write(out, new Pair(p.id + 1, p.name.toUpperCase(), reversed));
            out.write_TypeCode(a.type());
            return out;
        }
        if (op.equals("fail")) {
            int code = in.read_long();
            OutputStream out = rh.createExceptionReply();
            Failed.write(out, new Failed("no " + code, code));
            return out;
        }
        throw new BAD_OPERATION(op);
    }
}
