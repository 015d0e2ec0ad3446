/*
 * Marshals each operation by hand with ObjectImpl's portable stub calls. _request opens a request
 * that expects a reply, and the in and inout arguments are written in declaration order. _invoke
 * sends the request and returns the reply stream, from which the return value and the out and
 * inout results are read back in order. Both operations loop so that a RemarshalException sends
 * the request again, and every pass releases the reply in finally. An ApplicationException carries
 * a user exception: fail turns a Failed id into the Java exception, and any other id becomes
 * MARSHAL.
 */
package dk.allavan.corba;

import org.omg.CORBA.Any;
import org.omg.CORBA.BooleanHolder;
import org.omg.CORBA.DoubleHolder;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.StringHolder;
import org.omg.CORBA.TypeCodeHolder;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;

/**
 * Hand-written stub of the test interface
 * <pre>
 * interface Echo {
 *   long call(in short s, in long long ll, inout double d, out boolean flag, in string str,
 *             inout wstring w, in sequence&lt;long&gt; seq, inout Pair p, in any a, out TypeCode tc);
 *   void fail(in long code) raises (Failed);
 * };
 * </pre>
 */
public class Echo extends ObjectImpl
{
    static final String ID = "IDL:dk/allavan/corba/Echo:1.0";

    public String[] _ids()
    {
        // Lists only this interface's repository id.
        return new String[] { ID };
    }

    /**
     * Makes no remote type check; it puts obj's delegate under a new Echo stub, so obj must be an
     * ObjectImpl.
     */
    static Echo narrow(org.omg.CORBA.Object obj)
    {
        Echo stub = new Echo();
        stub._set_delegate(((ObjectImpl) obj)._get_delegate());
        return stub;
    }

    public int call(short s, long ll, DoubleHolder d, BooleanHolder flag, String str, StringHolder w, int[] seq,
            Pair[] p, Any a, TypeCodeHolder tc)
    {
        while (true) {
            InputStream in = null;
            try {
                OutputStream out = _request("call", true);
                // Only the inbound values are written: the out parameters flag and tc send
                // nothing, and the inout values d, w and p send their current values.
                out.write_short(s);
                out.write_longlong(ll);
                out.write_double(d.value);
                out.write_string(str);
                out.write_wstring(w.value);
                // A sequence is written as its unsigned length followed by the elements.
                out.write_ulong(seq.length);
                out.write_long_array(seq, 0, seq.length);
                // The inout struct is passed as a one-element array so the reply can replace p[0].
                Pair.write(out, p[0]);
                out.write_any(a);
                in = _invoke(out);
                // The reply is read in declaration order: the return value first, then d, flag, w,
                // p and tc.
                int result = in.read_long();
                d.value = in.read_double();
                flag.value = in.read_boolean();
                w.value = in.read_wstring();
                p[0] = Pair.read(in);
                tc.value = in.read_TypeCode();
                return result;
            } catch (ApplicationException ex) {
                throw new MARSHAL("unexpected " + ex.getId());
            } catch (RemarshalException ex) {
                // send again
            } finally {
                // in is still null if _request or _invoke threw; the release runs on every pass,
                // including passes that resend.
                _releaseReply(in);
            }
        }
    }

    public void fail(int code) throws Failed
    {
        while (true) {
            InputStream in = null;
            try {
                OutputStream out = _request("fail", true);
                out.write_long(code);
                in = _invoke(out);
                return;
            } catch (ApplicationException ex) {
                // The id decides the type; Failed is read from the stream that the
                // ApplicationException carries.
                if (ex.getId().equals(Failed.ID))
                    throw Failed.read(ex.getInputStream());
                throw new MARSHAL("unexpected " + ex.getId());
            } catch (RemarshalException ex) {
                // send again
            } finally {
                _releaseReply(in);
            }
        }
    }
}
