/*
 * Sends a dynamic invocation through the target stub's _request and _invoke pair, then fills the
 * caller's anys from the reply. invoke and send_oneway run call directly. send_deferred runs
 * invoke as an ORB task, and poll_response and get_response watch the done flag that invoke sets
 * under this object's monitor. Outcomes other than a normal reply are recorded in env: a listed
 * user exception as UnknownUserException, an unlisted one as UNKNOWN, and a system exception is
 * both stored and rethrown.
 */
package dk.allavan.corba.core;

import org.omg.CORBA.ARG_IN;
import org.omg.CORBA.ARG_INOUT;
import org.omg.CORBA.ARG_OUT;
import org.omg.CORBA.Any;
import org.omg.CORBA.Bounds;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.Environment;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.Request;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.UnknownUserException;
import org.omg.CORBA.WrongTransaction;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;

/**
 * A DII request: the in and inout arguments are marshalled from their anys in list order, the
 * result and then the out and inout arguments are read back into theirs. A user exception that
 * is in the exception list arrives in the environment as UnknownUserException.
 */
class RequestImpl extends Request
{
    private final ORB orb;
    private final ObjectImpl target;
    private final String operation;
    private Context ctx;
    private final NVList arguments;
    private final NamedValue result;
    private final ExceptionList exceptions;
    /**
     * Left null when none is given; unlike the arguments, result and exceptions, no default is
     * made for it.
     */
    private final ContextList contexts;
    private final Environment env = new EnvironmentImpl();
    /**
     * Guarded by this object's monitor; true once invoke has finished, whether normally or by
     * exception.
     */
    private boolean done;

    RequestImpl(ORB orb, ObjectImpl target, String operation)
    {
        this(orb, target, operation, null, null, null);
    }

    RequestImpl(ORB orb, ObjectImpl target, String operation, Context ctx, NVListImpl arguments, NamedValueImpl result)
    {
        this(orb, target, operation, ctx, arguments, result, null, null);
    }

    RequestImpl(ORB orb, ObjectImpl target, String operation, Context ctx, NVListImpl arguments,
            NamedValueImpl result, ExceptionListImpl exceptions, ContextList contexts)
    {
        this.orb = orb;
        this.target = target;
        this.operation = operation;
        this.ctx = ctx;
        // These defaults spare call and userException any null checks. An empty list means no
        // arguments, and the default result any is read only when its type is neither void nor
        // null.
        this.arguments = arguments != null ? arguments : new NVListImpl(orb, 0);
        this.result = result != null ? result : new NamedValueImpl("", orb.create_any(), ARG_OUT.value);
        this.exceptions = exceptions != null ? exceptions : new ExceptionListImpl();
        this.contexts = contexts;
    }

    public org.omg.CORBA.Object target() { return target; }
    public String operation() { return operation; }
    public NVList arguments() { return arguments; }
    public NamedValue result() { return result; }
    public Environment env() { return env; }
    public ExceptionList exceptions() { return exceptions; }
    public ContextList contexts() { return contexts; }
    public Context ctx() { return ctx; }
    public void ctx(Context c) { ctx = c; }

    /**
     * Each adder appends a named value with the given direction and returns its any for the caller
     * to fill; list order is the order on the wire.
     */
    public Any add_in_arg() { return arguments.add(ARG_IN.value).value(); }
    public Any add_named_in_arg(String name) { return arguments.add_item(name, ARG_IN.value).value(); }
    public Any add_inout_arg() { return arguments.add(ARG_INOUT.value).value(); }
    public Any add_named_inout_arg(String name) { return arguments.add_item(name, ARG_INOUT.value).value(); }
    public Any add_out_arg() { return arguments.add(ARG_OUT.value).value(); }
    public Any add_named_out_arg(String name) { return arguments.add_item(name, ARG_OUT.value).value(); }

    public void set_return_type(TypeCode tc)
    {
        // Sets the type on the result any in place; call reads the reply's result with this type.
        result.value().type(tc);
    }

    public Any return_value()
    {
        return result.value();
    }

    /**
     * System exceptions are put in the environment and thrown.
     */
    public void invoke()
    {
        // done is set in finally, so a get_response waiter wakes even when call throws a system
        // exception.
        try {
            call(true);
        } finally {
            synchronized (this) {
                done = true;
                notifyAll();
            }
        }
    }

    public void send_oneway()
    {
        // No reply is read, so out and inout anys keep their values, and done is not touched.
        call(false);
    }

    public void send_deferred()
    {
        // Cleared before the task is queued, so a poll right after send_deferred reports false
        // until that invoke ends.
        synchronized (this) {
            done = false;
        }
        orb.__run(new Task() {
            public void run() {
                invoke();
            }
        });
    }

    public synchronized boolean poll_response()
    {
        return done;
    }

    public synchronized void get_response() throws WrongTransaction
    {
        // Only waits for invoke to set done and goes back to waiting after an interrupt; it never
        // starts the request itself.
        while (!done) {
            try {
                wait();
            } catch (InterruptedException e) {
            }
        }
    }

    private void call(boolean response_expected)
    {
        // Cleared first, so env shows only the outcome of this call.
        env.clear();
        while (true) {
            InputStream in = null;
            try {
                // On RemarshalException the whole body runs again, building a fresh request stream
                // from the same anys.
                OutputStream out = target._request(operation, response_expected);
                for (int i = 0; i < arguments.count(); i++) {
                    NamedValue nv = arguments.item(i);
                    // Every argument except pure out ones is sent, which means in and inout, in
                    // list order.
                    if (nv.flags() != ARG_OUT.value)
                        nv.value().write_value(out);
                }
                in = target._invoke(out);
                // A oneway has no reply to read.
                if (!response_expected)
                    return;
                TypeCode rt = result.value().type();
                // The result comes first in the reply, followed by the out and inout arguments in
                // list order.
                if (rt.kind() != TCKind.tk_void && rt.kind() != TCKind.tk_null)
                    result.value().read_value(in, rt);
                for (int i = 0; i < arguments.count(); i++) {
                    NamedValue nv = arguments.item(i);
                    if (nv.flags() != ARG_IN.value)
                        nv.value().read_value(in, nv.value().type());
                }
                return;
            } catch (ApplicationException ex) {
                in = ex.getInputStream();
                // userException reads the exception body from the reply before finally releases
                // in.
                env.exception(userException(ex));
                return;
            } catch (RemarshalException ex) {
                // the target moved or the connection was replaced: send it again
            } catch (SystemException ex) {
                env.exception(ex);
                // Stored in env and also thrown to the caller of invoke or send_oneway.
                throw ex;
            } catch (Bounds ex) {
                // Bounds can only come from arguments.item, whose index here stays below count().
                orb.__fatal(ex);
            } finally {
                // Runs on every exit of each attempt, including a retry; in is null when no reply
                // was received.
                target._releaseReply(in);
            }
        }
    }

    private Exception userException(ApplicationException ex)
    {
        // The first listed typecode whose repository id matches the reply's is used to read the
        // exception body into an any.
        try {
            for (int i = 0; i < exceptions.count(); i++) {
                TypeCode tc = exceptions.item(i);
                if (tc.id().equals(ex.getId())) {
                    Any any = orb.create_any();
                    any.read_value(ex.getInputStream(), tc);
                    return new UnknownUserException(any);
                }
            }
        } catch (Bounds e) {
            orb.__fatal(e);
        } catch (BadKind e) {
            orb.__fatal(e);
        }
        // An id that is not in the list is not thrown; call stores this UNKNOWN in env.
        return new UNKNOWN("user exception " + ex.getId() + " not in the exception list");
    }
}
