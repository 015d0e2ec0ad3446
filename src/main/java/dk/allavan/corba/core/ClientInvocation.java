/*
 * Tracks a single client-side CORBA request from marshalling through sending, reply and final
 * outcome. A caller gets an output stream from preMarshal and sends with sendReceiveRequest,
 * sendOnewayRequest, or sendRequest followed by receiveResponse or pollResponse; it then reads
 * results between preUnmarshal and postUnmarshal. The connection side reports progress through the
 * synchronized setters, which move the volatile state field and wake threads blocked in
 * waitUntilSent or waitUntilCompleted. After each step, checkForException turns a recorded system
 * exception, failure or location forward into a thrown exception, tagged with the completion
 * status that fits that step.
 */
package dk.allavan.corba.core;

import com.obnefen.eas.api.rmi.PortableRemoteObjectExt;
import com.obnefen.eas.api.rmi.PortableRemoteObjectState;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Category;
import org.apache.log4j.Level;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_RESPONSE;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TRANSIENT;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.UserException;
import org.omg.CORBA.portable.UnknownException;
import org.omg.IOP.IOR;
import org.omg.IOP.ServiceContext;

public class ClientInvocation
{
    /**
     * Besides normal logging, its debug flag decides whether decodeUnknownSystemException raises
     * the stream loggers to DEBUG.
     */
    static Category log = Category.getInstance(ClientInvocation.class);

    protected ORB orb;
    protected Client client;
    protected ClientConnection connection;
    protected SelectedProfile selectedProfile;
    protected Policies policies;
    protected int request_id;
    protected String operation;
    protected boolean response_expected;

    OutputStream out;
    InputStream in;

    /**
     * NOTSENT moves to EXPECTINGRESULT through setExpectingResult and then to one of the result
     * states; the wait loops treat only the first two as still pending.
     */
    protected static final int NOTSENT_STATE           = 0;
    protected static final int EXPECTINGRESULT_STATE   = 1;
    protected static final int NOEXCEPTION_STATE       = 2;
    protected static final int USEREXCEPTION_STATE     = 3;
    protected static final int SYSTEMEXCEPTION_STATE   = 4;
    protected static final int FAILUREEXCEPTION_STATE  = 5;
    protected static final int FORWARD_STATE           = 6;
    /**
     * Volatile so that the unsynchronized is... checks see updates made by the synchronized
     * setters on other threads.
     */
    protected volatile int state;
    /**
     * At most one exception is recorded; the setters that refuse a second one throw INTERNAL.
     */
    protected Exception exception;
    protected String exception_id;
    String exception_trace;
    protected IOR forwardIOR;
    protected ArrayList requestSCL;
    protected ArrayList replySCL;
    Object receiveLock = new Object();
    /**
     * Captured from PortableRemoteObjectExt when the invocation is built, and pushed again only
     * while the server exception is decoded.
     */
    PortableRemoteObjectState clientState;

    public ClientInvocation(ORB orb,
                            Client client,
                            SelectedProfile pi,
                            Policies policies,
                            String operation,
                            boolean response_expected)
    {
        this.orb = orb;
        this.client = client;
        this.selectedProfile = pi;
        this.policies = policies;
        this.operation = operation;
        this.response_expected = response_expected;
        this.state = NOTSENT_STATE;
        // Each invocation takes its own id from the client once, at construction.
        this.request_id = client.getNextRequestID();
        this.requestSCL = new ArrayList();
        this.replySCL = new ArrayList();
        this.clientState = PortableRemoteObjectExt.getState();
    }

    /**
     * Returns normally in NOTSENT, EXPECTINGRESULT, NOEXCEPTION and USEREXCEPTION; only the other
     * three states throw. The completed argument is used only for FAILUREEXCEPTION; a system
     * exception keeps its own status.
     */
    protected void checkForException(CompletionStatus completed) throws
        LocationForwardException, InvocationFailureException
    {
        switch (state)
        {
        case SYSTEMEXCEPTION_STATE:
            {
                // The server-side cause is taken from the reply service contexts first, so the
                // thrown exception can carry it.
                decodeUnknownSystemException();
                if (exception == null)
                    throw new INTERNAL("SystemException is missing");

                throw (SystemException)exception;
            }

        case FAILUREEXCEPTION_STATE:
            {
                if (exception == null)
                    throw new INTERNAL("SystemException is missing");
                throw new InvocationFailureException(
                    (SystemException)exception,
                    completed);
            }

        case FORWARD_STATE:
            {
                // The forward is always rethrown as non-permanent, because setLocationForward does
                // not store its permanent flag.
                throw new LocationForwardException(forwardIOR, false);
            }
        }
    }

    /**
     * The client both picks the connection and fills the holder with the stream. The check uses
     * COMPLETED_NO because nothing has gone out yet.
     */
    protected OutputStream preMarshal() throws LocationForwardException,
        InvocationFailureException
    {
        OutputStreamHolder outHolder = new OutputStreamHolder();
        connection =  client.startClientInvocation(this, outHolder);
        out = outHolder.value;
        checkForException(CompletionStatus.COMPLETED_NO);
        return out;
   }


    /**
     * A shared zero-length array is returned when there are no contexts, so no allocation is
     * needed for that case.
     */
    ServiceContext[] EMPTY_SCL = new ServiceContext[0];


    /**
     * Otherwise returns a new array, so changes a caller makes to it do not reach the list.
     */
    ServiceContext[] getRequestSCL()
    {
        if (requestSCL == null || requestSCL.size() == 0)
            return EMPTY_SCL;
        ServiceContext[] scl = new ServiceContext[requestSCL.size()];
        requestSCL.toArray(scl);
        return scl;
    }

    void addToRequestSCL(ServiceContext ctx)
    {
        // The list is recreated if it was cleared to null.
        if (requestSCL == null)
            requestSCL = new ArrayList();
        if (ctx == null)
            orb.__fatal("null service context");
        requestSCL.add(ctx);
    }

    /**
     * Replaces any earlier reply list. A null array throws NullPointerException on length.
     */
    void setReplySCL(ServiceContext[] scl)
    {
        replySCL = new ArrayList(scl.length);
        for (int i = 0; i < scl.length; i++)
        {
            replySCL.add(scl[i]);
        }
    }

    /**
     * An empty hook that subclasses may override.
     */
    protected void postMarshal() throws LocationForwardException,
        InvocationFailureException
    {
    }

    /**
     * Needs a two-way call. A closed connection is reported as TRANSIENT with COMPLETED_NO,
     * wrapped in a failure, before anything is sent. sendReceive must report the call finished;
     * the outcome is checked with COMPLETED_YES because a reply arrived.
     */
    void sendReceiveRequest() throws LocationForwardException,
        InvocationFailureException
    {
        if (!response_expected)
            throw new INTERNAL();

        if (connection.isClosed())
            throw new InvocationFailureException(new TRANSIENT(
                "connection closed before request could be sent", 0,
                CompletionStatus.COMPLETED_NO), CompletionStatus.COMPLETED_NO);

        boolean finished = connection.sendReceive(this);
        if (!finished)
            throw new INTERNAL();
        checkForException(CompletionStatus.COMPLETED_YES);
        // When no exception was thrown, a reply stream must have been stored by a setter.
        if (response_expected && in == null)
            throw new INTERNAL("Result/UserException is missing");
    }

    /**
     * There is no reply to wait for. If send reports the call finished, any recorded failure is
     * checked with COMPLETED_MAYBE, since the server may or may not have run the call.
     */
    void sendOnewayRequest() throws LocationForwardException,
        InvocationFailureException
    {
        if (response_expected)
            throw new INTERNAL();
        boolean finished = connection.send(this);
        if (finished)
            checkForException(CompletionStatus.COMPLETED_MAYBE);
    }

    /**
     * Sends a two-way call without waiting; the reply is fetched later by receiveResponse or
     * pollResponse.
     */
    void sendRequest() throws LocationForwardException,
        InvocationFailureException
    {
        if (!response_expected)
            throw new INTERNAL();
        boolean finished = connection.send(this);
        if (finished)
            checkForException(CompletionStatus.COMPLETED_MAYBE);
    }

    void receiveResponse() throws LocationForwardException,
        InvocationFailureException
    {
        if (!response_expected)
            throw new INTERNAL();
        // Passing true blocks until the reply is handled, so a false return here means the
        // connection broke that contract.
        boolean finished = connection.receive(this, true);
        if (!finished)
            throw new INTERNAL();
        checkForException(CompletionStatus.COMPLETED_MAYBE);
    }

    /**
     * Does not block. It returns true only once a result state is reached; for example, if receive
     * finishes but state is still EXPECTINGRESULT, it returns false.
     */
    boolean pollResponse() throws LocationForwardException,
        InvocationFailureException
    {
        if (!response_expected)
            throw new INTERNAL();
        boolean finished = connection.receive(this, false);
        if (finished)
        {
            checkForException(CompletionStatus.COMPLETED_MAYBE);
            if (state != EXPECTINGRESULT_STATE)
                return true;
            else return false;
        }
        else
            return false;
    }

    protected InputStream preUnmarshal() throws LocationForwardException,
        InvocationFailureException
    {
        return in;
    }

    /**
     * Records the unmarshalling error as a failure, and checkForException then throws
     * InvocationFailureException. If an exception was already recorded, setFailureException throws
     * INTERNAL instead.
     */
    void unmarshalEx(SystemException ex) throws
        LocationForwardException, InvocationFailureException
    {
        setFailureException(ex);
        checkForException(CompletionStatus.COMPLETED_YES);
        throw new INTERNAL();
    }

    /**
     * A user exception state with no exception object and no id means the stub did not decode it.
     * The id is peeked from the stream and turned into an UNKNOWN system exception, which
     * checkForException then throws. With an id set but no object, the method returns normally.
     */
    protected void postUnmarshal() throws LocationForwardException,
        InvocationFailureException
    {
        if (state == USEREXCEPTION_STATE && exception == null)
        {
            if (exception_id == null)
            {
                exception_id = unmarshalExceptionId();
                setSystemException(new UNKNOWN(
                    "unknown user exception: " + exception_id, 0,
                    CompletionStatus.COMPLETED_YES));
            }
        }
        checkForException(CompletionStatus.COMPLETED_YES);
    }

    protected String unmarshalExceptionId()
    {
        if (state != USEREXCEPTION_STATE)
            throw new INTERNAL();
        // The position is restored after reading the id, so the stub can still read the whole
        // exception from the start.
        int keep = in.__position();
        String id = in.read_string();
        in.__position(keep);
        return id;
    }

    boolean isNotSent()
    {
        if (state == NOTSENT_STATE)
            return true;
        else return false;
    }

    boolean isExpectingResult()
    {
        if (state == EXPECTINGRESULT_STATE)
            return true;
        else return false;
    }

    boolean isNoException()
    {
        if (state == NOEXCEPTION_STATE)
            return true;
        else return false;
    }

    boolean isUserException()
    {
        if (state == USEREXCEPTION_STATE)
            return true;
        else return false;
    }

    boolean isFailureException()
    {
        if (state == FAILUREEXCEPTION_STATE)
            return true;
        else return false;
    }

    /**
     * Each setter changes state under the monitor and calls notifyAll, so the wait loops re-check
     * their condition.
     */
    synchronized void setExpectingResult()
    {
        state = EXPECTINGRESULT_STATE;
        notifyAll();
    }

    /**
     * A null stream marks a one-way call as done: state is left unchanged and only waiters are
     * woken. A stream gets the ORB and the char converter for the selected profile before it is
     * published.
     */
    synchronized void setNoException(InputStream in)
    {
        if (in == null)
        {
            if (response_expected)
                throw new INTERNAL();
        }
        else
        {
            if (!response_expected)
                throw new INTERNAL();

            in.__setORB(orb);
            in.__setCharConverter(client.getCharConverter(selectedProfile));
            this.in = in;
            state = NOEXCEPTION_STATE;
        }
        notifyAll();
    }

    /**
     * Stores the raw exception reply for the stub to decode.
     */
    synchronized void setUserException(InputStream in)
    {
        if (in == null || !response_expected)
            throw new INTERNAL();

        in.__setORB(orb);
        in.__setCharConverter(client.getCharConverter(selectedProfile));
        this.in = in;
        state = USEREXCEPTION_STATE;
        notifyAll();
    }

    /**
     * Stores an already-decoded exception with its id; only one exception may ever be recorded.
     */
    synchronized void setUserException(UserException ex, String exception_id)
    {
        if (!response_expected || exception != null)
            throw new INTERNAL();
        exception = ex;
        this.exception_id = exception_id;
        state = USEREXCEPTION_STATE;
        notifyAll();
    }

    synchronized void setUserException(UserException ex)
    {
        if (!response_expected || exception != null)
            throw new INTERNAL();
        exception = ex;
        state = USEREXCEPTION_STATE;
        notifyAll();
    }

    /**
     * Records only the id, and unlike the other overloads does not check for an earlier exception.
     */
    synchronized void setUserException(String exception_id)
    {
        if (!response_expected)
            throw new INTERNAL();
        this.exception_id = exception_id;
        state = USEREXCEPTION_STATE;
        notifyAll();
    }

    /**
     * When debug logging is on, the stream, converter and value reader loggers are raised to DEBUG
     * for the decode and restored in finally. An UNKNOWN is replaced by an UnknownException
     * wrapping the server throwable. Any other system exception gets it as its cause, but only if
     * it has none; an IllegalStateException from initCause is ignored.
     */
    protected void decodeUnknownSystemException()
    {
        Throwable serverEx = null;
        Level old = InputStream.log.getLevel();
        Level old_c = CharConverter.log.getLevel();
        Level old_r = ValueReader.log.getLevel();
        try
        {
            PortableRemoteObjectExt.pushState(clientState);

            // trace the unmarshalling of the server exception while debugging
            if (log.isDebugEnabled())
            {
                InputStream.log.setLevel(Level.DEBUG);
                CharConverter.log.setLevel(Level.DEBUG);
                ValueReader.log.setLevel(Level.DEBUG);
            }
            serverEx = Util.getUnknownExceptionFromServiceContext(
                replySCL, orb);
        }
        catch (Exception mex)
        {
            // A foreign exception that cannot be unmarshalled (MARSHAL, or the IOException of the
            // value handler) is logged, and the original system exception is raised unchanged.
            log.error("cannot unmarshal foreign exception", mex);
        }
        finally
        {
            PortableRemoteObjectExt.popState();

            if (log.isDebugEnabled())
            {
                InputStream.log.setLevel(old);
                CharConverter.log.setLevel(old_c);
                ValueReader.log.setLevel(old_r);
            }
        }

        if (serverEx != null)
        {
            if (exception instanceof UNKNOWN)
                exception = new UnknownException(serverEx);
            else
            {
                if (exception.getCause() == null)
                {
                    try
                    {
                        exception.initCause(serverEx);
                    }
                    catch (IllegalStateException ex) {}
                }
            }
        }
    }

    /**
     * Requires a two-way call, a non-null exception and no earlier one.
     */
    protected synchronized void setSystemException(SystemException ex)
    {
        if (!response_expected || ex == null || exception != null)
            throw new INTERNAL();
        exception = ex;
        state = SYSTEMEXCEPTION_STATE;
        notifyAll();
    }

    /**
     * Unlike setSystemException, this is allowed for one-way calls as well.
     */
    synchronized void setFailureException(SystemException ex)
    {
        if (exception != null)
            throw new INTERNAL();

        state = FAILUREEXCEPTION_STATE;
        exception = ex;
        notifyAll();
    }

    /**
     * Only one forward is accepted per invocation.
     */
    synchronized void setLocationForward(IOR ior, boolean permanent)
    {
        if (!response_expected)
            throw new INTERNAL("no response expected");
        if (forwardIOR != null)
            throw new INTERNAL("forward IOR already set");
        state = FORWARD_STATE;
        forwardIOR = ior;
        notifyAll();
    }

    /**
     * The timeout comes from the policies, with 0 meaning wait forever. The remaining time is the
     * timeout minus the time already spent; for example, 5000 with 3000 spent gives a 2000 wait.
     * If state is the same after the wait, NO_RESPONSE with COMPLETED_MAYBE is thrown. Interrupts
     * are ignored and the loop continues. Returns false when it does not block, or when it left
     * NOTSENT only to EXPECTINGRESULT.
     */
    synchronized boolean waitUntilSent(boolean block)
    {
        long time = policies.getRequestTimeout();
        long start = System.currentTimeMillis();

        while (state == NOTSENT_STATE)
        {
            if (!block)
                return false;
            try
            {
                if (time == 0)
                    wait();
                else
                {
                    long now = System.currentTimeMillis();
                    long wait = time - (now - start);
                    int save_state = state;
                    if (wait > 0)
                    {
                        wait(wait);
                    }
                    if (state == save_state)
                        throw new NO_RESPONSE("timeout", 0,
                                              CompletionStatus.COMPLETED_MAYBE);
                }
            }
            catch (InterruptedException e)
            {
            }
        }
        if (state != EXPECTINGRESULT_STATE)
            return true;
        else
            return false;
    }

    /**
     * Same timing as waitUntilSent, but it waits through both pending states and returns true once
     * any result state is reached.
     */
    synchronized boolean waitUntilCompleted(boolean block)
    {
        long time = policies.getRequestTimeout();
        long start = System.currentTimeMillis();

        while ((state == NOTSENT_STATE) || (state == EXPECTINGRESULT_STATE))
        {
            if (!block)
                return false;
            try
            {
                if (time == 0)
                    wait();
                else
                {
                    long now = System.currentTimeMillis();
                    long wait = time - (now - start);
                    int save_state = state;
                    if (wait > 0)
                    {
                        wait(wait);
                    }
                    if (state == save_state)
                        throw new NO_RESPONSE("timeout", 0,
                                              CompletionStatus.COMPLETED_MAYBE);
                }
            }
            catch (InterruptedException e)
            {
            }
        }
        return true;
    }

    public String getOperation()
    {
        return operation;
    }

    public int getRequestID()
    {
        return request_id;
    }

    public boolean isResponseExpected()
    {
        return response_expected;
    }

    public Policies getPolicies()
    {
        return policies;
    }

    public SelectedProfile getSelectedProfile()
    {
        return selectedProfile;
    }

    /**
     * Returns the live list, so additions show up in getRequestSCL.
     */
    public List getRequestSCLReference()
    {
        return requestSCL;
    }

    /**
     * Returns the live reply list that setReplySCL last built and decodeUnknownSystemException
     * reads.
     */
    public List getReplySCLReference()
    {
        return replySCL;
    }
}
