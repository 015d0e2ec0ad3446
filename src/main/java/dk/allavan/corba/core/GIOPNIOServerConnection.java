/*
 * Serves one accepted transport as a GIOP server connection driven by selector callbacks: receive
 * queues a 12-byte header read, ReadMessageHeader parses the header and grows the buffer for the
 * body, ReadMessageBody feeds the body to the shared GIOPMessageReader, and processRequest
 * dispatches on the message type. A Request runs as a task on the ORB, where it may wait while the
 * acceptor holds, is turned into a ServerInvocation by the adapter, and replies through the
 * prepare and send methods here. For a Request the next header read is queued only in the task's
 * finally block, so the reader is not refilled while the request is handled. invocations and
 * conn_state coordinate closing: with invocations in progress a close becomes a half-close, and
 * the last finishing task sends CloseConnection.
 */
package dk.allavan.corba.core;

import javax.rmi.CORBA.ValueHandler;

import org.apache.log4j.Category;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BooleanHolder;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.StringHolder;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.GIOP.KeyAddr;
import org.omg.GIOP.LocateStatusType_1_2;
import org.omg.GIOP.MsgType_1_1;
import org.omg.GIOP.ReplyStatusType_1_2;
import org.omg.GIOP.TargetAddressHolder;
import org.omg.IOP.IOR;
import org.omg.IOP.IORHelper;
import org.omg.IOP.ServiceContext;
import org.omg.IOP.ServiceContextListHolder;
import org.omg.SendingContext.CodeBase;
import org.omg.SendingContext.RunTime;

class GIOPNIOServerConnection
        extends GIOPServerConnection {

    static Category log = Category.getInstance(GIOPNIOServerConnection.class.getName());

    /**
     * The same numbers as the acceptor's states, and they are compared with getAcceptorState as
     * well as with conn_state.
     */
    final static int STATE_HOLDING = 0, // no new requests will be executed
            STATE_ACTIVE = 1, // new requests are executed
            STATE_CLOSING = 2, // still active requests, no new will be accepted
            STATE_ERROR = 3, // error has happened
            STATE_CLOSED = 4; // acceptor is closed

    GIOPServerAcceptor acceptor;
    Transport transport;
    ORB orb;
    GIOPMessageReader reader;
    /**
     * Chosen again for each message until the first invocation starts, then reused for the life of
     * the connection.
     */
    CharConverter converter = null;

    /**
     * Set when the client's service contexts carried a sending context runtime; addRuntimeContext
     * clears it after adding the server's context to one reply.
     */
    boolean clientDidSendRuntimeContext = false;

    volatile int conn_state;
    /**
     * Count of invocations in progress; while nonzero, a close request only shuts down input and
     * sets STATE_CLOSING.
     */
    volatile int invocations = 0;
    /**
     * Stays -1 until the first message is processed, then holds the highest minor version seen; it
     * decides whether MessageError and CloseConnection messages are sent.
     */
    int giop_minor = -1;
    CodeBase clientsSendingContextRuntime;
    ServiceContext serverSendingContext;

    boolean firstMessage = true;

    /**
     * Timeout passed with every selector read, taken from the server.timeout property with a
     * default of 120000.
     */
    private int receive_timeout;

    String name;

    GIOPNIOServerConnection(GIOPServerAcceptor acc, Transport trans) {
        this.orb = acc.getORB();
        this.acceptor = acc;
        this.transport = trans;
        reader = new GIOPMessageReader(orb);
        conn_state = STATE_ACTIVE;
        name = "GIOPConnection[NIO] " + transport.toString();
        receive_timeout = orb.__getIntProperty("server.timeout", 120000);
        // Registering lets the acceptor close this connection from its own close; no reading
        // starts until run is called.
        acc.registerConnection(this);
    }


    int getAcceptorState() {
        return acceptor.getState();
    }


    public void run() {
        // receive only queues a read, so run returns at once; ThreadDeath is rethrown and any
        // other throwable is only logged.
        try {
            receive();
        }
        catch (ThreadDeath ex) {
            throw ex;
        }
        catch (Throwable ex) {
            log.error("unhandled", ex);
        }
    }

    void close() {
        // Repeated calls do nothing, so the acceptor is unregistered and the transport closed only
        // once.
        if (conn_state == STATE_CLOSED)
            return;

        conn_state = STATE_CLOSED;
        acceptor.unregisterConnection(this);
        transport.close();
    }


    /**
     * One instance of each handler is reused for every message on this connection.
     */
    ConnectionHandler readHeader = new ReadMessageHeader();
    ConnectionHandler readBody = new ReadMessageBody();

    class ReadMessageHeader implements ConnectionHandler {

        public boolean connectionAvailable(Transport trans) {
            log.error("ReadMessageHeader.connectionAvailable should not happen");
            return false;
        }

        public void outputDone(Transport trans, ByteBuffer buf) {
            log.error("ReadMessageHeader.connectionAvailable should not happen");
        }

        public void inputAvailable(Transport transport, ByteBuffer buf) {
            // Fewer than 12 bytes means a full GIOP header never arrived, so the connection is
            // closed without sending MessageError.
            if (buf.position() < 12) {
                // not enough bytes read
                sendCloseConnection(); // close the connection when something goes wrong
                return;
            }
            // The read left the position at the end, so it is rewound before the header is parsed.
            buf.absolutePosition(0);
            try {
                reader.extractHeader(buf);
                if (buf.pos != 12) orb.__fatal("position must be 12");
                // The buffer is enlarged so the selector can read the body size reported by the
                // header after the 12 header bytes.
                buf.grow(reader.size());

            }
            catch (SystemException ex) {
                log.error("receive", ex);
                sendMessageError();
                sendCloseConnection();
                return;
            }

            if (buf.pos != 12) orb.__fatal("position must be 12");

            // A body size of zero, as in a header-only CloseConnection, skips the selector and
            // calls the body handler directly.
            if (reader.size() != 0)
                ConnectionSelector.get().read(transport, buf, receive_timeout, readBody);
            else
                readBody.inputAvailable(transport, buf);
        }

        public void connectionException(SystemException ex) {
            sendCloseConnection();
        }

    }

    class ReadMessageBody implements ConnectionHandler {
        public boolean connectionAvailable(Transport trans) {
            log.error("ReadMessageBody.connectionAvailable should not happen");
            return false;
        }

        public void outputDone(Transport trans, ByteBuffer buf) {
            log.error("ReadMessageHeader.connectionAvailable should not happen");
        }

        public void inputAvailable(Transport transport, ByteBuffer buf) {
            // Both offset and position are set past the header so the reader consumes the body
            // bytes only.
            buf.off = 12;
            buf.pos = 12;
            try {
                boolean complete = reader.consumeBuffer(buf);
                // An incomplete message queues another header read for the next part; a
                // SystemException from the reader ends in MessageError and close.
                if (complete)
                    processRequest();
                else
                    receive();

            }
            catch (SystemException e) {
                sendMessageError();
                sendCloseConnection();
            }

        }

        public void connectionException(SystemException ex) {
            sendMessageError();
            sendCloseConnection();
        }
    }

    void processRequest() {
        // Once the acceptor is closed, no more messages are handled and the connection closes.
        if (getAcceptorState() == STATE_CLOSED) {
            sendCloseConnection();
            return;
        }

        // Keeping the highest minor version means a later 1.2 message enables MessageError and
        // CloseConnection even if the first message was 1.0.
        if (reader.giop_minor > giop_minor)
            giop_minor = reader.giop_minor;

        boolean isRequest = false;
        switch (reader.type.value()) {
            case MsgType_1_1._Request:
                // Requests are taken in holding as well as active state; the task waits for
                // holding to end. In any other state the request is dropped, and the next header
                // read is still queued below.
                if (getAcceptorState() == STATE_ACTIVE
                        || getAcceptorState() == STATE_HOLDING) {
                    isRequest = true;
                }
                else if (log.isDebugEnabled())
                    log.debug("IGNORING REQUEST");
                break;
            case MsgType_1_1._LocateRequest:
                // LocateRequest is answered only when active; otherwise it is dropped and reading
                // continues.
                if (getAcceptorState() == STATE_ACTIVE)
                    executeLocateRequest(reader);
                break;
            case MsgType_1_1._CloseConnection:
            case MsgType_1_1._MessageError: {
                reader.getClass();

                if (log.isDebugEnabled()) {
                    String s = "server received CloseConnection message";
                    log.debug(s);
                }
                // Invocations still running: input is shut down and conn_state set to
                // STATE_CLOSING, so the last finishing task sends CloseConnection.
                if (invocations != 0) // there are still active requests running
                {
                    if (log.isDebugEnabled())
                        log.debug("message invocation still active -- performing half-close");

                    conn_state = STATE_CLOSING;
                    transport.shutdownInput();
                    return;
                }

                try {
                    if (log.isDebugEnabled())
                        log.debug("closing socket");

                    close();
                }
                catch (Exception ex) {
                    log.debug("ignoring exception", ex);
                }
                finally {
                    conn_state = STATE_CLOSED;
                }

            }
            // Neither branch queues another header read, so this connection reads nothing further.
            return;
            case MsgType_1_1._Fragment:
                // The INTERNAL reaches ReadMessageBody's catch, which sends MessageError and
                // closes the connection.
                throw new INTERNAL();
            case MsgType_1_1._Reply:
            case MsgType_1_1._LocateReply:
                // illegal -- sending connection is messed up --
                // reciving reply when none requested
                sendMessageError();
                sendCloseConnection();
                return;
        }
        if (isRequest) {
            orb.__run(new Task() {
                public void run() {
                    String oldThreadName = Thread.currentThread().getName();
                    boolean invocation_active = false;
                    try {
                        // The thread is named after this connection while the request runs and
                        // gets its old name back in the finally block.
                        Thread.currentThread().setName(name);

                        // should I execute the request
                        if (getAcceptorState() == STATE_HOLDING) //wait
                        {
                            if (log.isDebugEnabled())
                                log.debug("HOLDING BACK REQUEST");

                            // waitWhileState throws INTERNAL if the acceptor is closed; the
                            // re-check below drops the request for any other non-active state.
                            acceptor.waitWhileState(STATE_HOLDING);
                            if (getAcceptorState() != STATE_ACTIVE) return;
                        }
                        // construct server invocation
                        ServerInvocation inv = constructServerInvocation(reader);
                        // null means the request header could not be read or the target was not a
                        // key address; the finally block still queues the next read.
                        if (inv == null) return;

                        //increment invocation
                        acceptor.incrementActiveInvocations();
                        synchronized (this) {
                            invocations++;
                            invocation_active = true;
                        }

                        // From here on getCharConverter keeps the converter chosen so far.
                        firstMessage = false;
                        inv.invoke();

                    }
                    finally {
                        // if active request decrement
                        if (invocation_active) {
                            acceptor.decrementActiveInvocations();
                            synchronized (this) {
                                invocations--;
                            }
                        }
                        try {
                            // This is the end of a half-close: the last invocation has finished
                            // after a close request came in.
                            if (invocations == 0 && conn_state == STATE_CLOSING) {
                                log.debug("FINAL HALF-CLOSE");
                                sendCloseConnection();
                            }
                        }
                        finally {
                            // The next header read is queued even when the request was dropped or
                            // threw, so the connection keeps reading.
                            receive();
                            Thread.currentThread().setName(oldThreadName);
                        }

                    }

                }
            });
        }
        else {
            receive();
        }
    }


    public void receive() {
        // A fresh 12-byte buffer per message, sized for the GIOP header only; ReadMessageHeader
        // enlarges it for the body.
        ByteBuffer buf = new ByteBuffer(new byte[12], 0, 12);
        ConnectionSelector.get().read(transport, buf, receive_timeout, readHeader);
    }

    /**
     * Answers every key-addressed LocateRequest with OBJECT_HERE without looking at the object
     * key; other address forms throw NO_IMPLEMENT to the caller.
     */
    void executeLocateRequest(GIOPMessageReader reader) {

        if (getAcceptorState() != STATE_ACTIVE)
            throw new INTERNAL();

        // read the locate request
        TargetAddressHolder target_address = new TargetAddressHolder();
        int request_id;
        try {
            request_id = reader.readLocateRequest(target_address);
            if (target_address.value.discriminator() != KeyAddr.value)
                throw new NO_IMPLEMENT("Cannot handle non-keyaddr targets");
        }
        catch (SystemException ex) {
            log.error("localteRequest", ex);
            throw ex;
        }

        if (log.isDebugEnabled()) {
            log.debug("terminator::locateReply");
        }

        SelectedProfile profile = new SelectedProfile();
        profile.minor = reader.giop_minor;
        profile.major = reader.giop_major;
        byte[] data = new byte[128];
        // Writing starts at offset 12, leaving room to write the header afterwards in front of the
        // body.
        ByteBuffer buf = new ByteBuffer(data, 12, 0);
        OutputStream out = new OutputStream(buf, orb,
                getCharConverter(null, profile.major, profile.minor));
        GIOPMessageWriter writer = new GIOPMessageWriter(orb, out, profile);
        writer.writeLocateReply(request_id, LocateStatusType_1_2.OBJECT_HERE);
        // The body size is read before the offset is moved back by 12, and the header is then
        // written into the reserved space with that size.
        int size = buf.position();
        buf.offset(-12);
        buf.pos = buf.off;
        try {
            writer.writeMessageHeader(MsgType_1_1.LocateReply, false, size);
        }
        catch (SystemException ex) {
            log.error("cannot write message header", ex);
            return;
        }
        // Position 0 makes the send start at the header.
        buf.pos = 0;
        transport.send(buf, true);
    }

    ServerInvocation constructServerInvocation(GIOPMessageReader reader) {
        if (getAcceptorState() != STATE_ACTIVE)
            throw new INTERNAL();

        // read the request header
        BooleanHolder response_expected = new BooleanHolder();
        StringHolder operation = new StringHolder();
        ServiceContextListHolder scl = new ServiceContextListHolder();
        TargetAddressHolder target_address = new TargetAddressHolder();
        int request_id;
        try {
            request_id = reader.readRequestHeader(response_expected,
                    target_address, operation, scl);
            // This INTERNAL is caught just below, so a non-key target gives null instead of an
            // exception.
            if (target_address.value.discriminator() != KeyAddr.value)
                throw new INTERNAL("Cannot handle non-keyaddr targets");
        }
        catch (SystemException ex) {
            log.error("constructServerInvocation", ex);
            return null;
        }
        SelectedProfile pi = new SelectedProfile();
        pi.major = reader.giop_major;
        pi.minor = reader.giop_minor;
        pi.key = target_address.value.object_key();
        InputStream in = reader.input();

        in.__setCharConverter(getCharConverter(scl.value, pi.major, pi.minor));
        in.__setSendingContextRuntime(getSendingContextRuntime(operation.value, scl.value));

        // The connection is given as the reply target only when the client expects a response;
        // otherwise the invocation gets null.
        ServerInvocation inv = acceptor.getAdapter().
                createServerInvocation(response_expected.value ? this : null,
                        pi, request_id, operation.value, in, scl.value);

        return inv;

    }

    CodeBase getSendingContextRuntime(String operation, ServiceContext[] scl) {
        // Looked up until one message supplies a runtime context; once found it is cached and
        // later messages do not change it.
        if (clientsSendingContextRuntime == null) {
            clientsSendingContextRuntime = Util.getSendingContextRuntime(scl, orb);
            clientDidSendRuntimeContext = (clientsSendingContextRuntime != null);
        }

        return clientsSendingContextRuntime;
    }

    CharConverter getCharConverter(ServiceContext[] scl, int giop_major, int giop_minor) {
        // Once firstMessage is false the earlier converter is returned and the arguments are
        // ignored.
        if (firstMessage)
            converter = CharConverter.getConverter(scl, giop_major, giop_minor);
        return converter;
    }

    private void sendMessageError() {
        if (log.isDebugEnabled()) {
            log.debug("terminator::sendMessageError");
        }
        // MessageError is only sent for GIOP 1.2 and later; for older or not yet known versions
        // nothing is sent.
        if (giop_minor >= 2) {
            // does not use fragments, so only 12 bytes
            byte[] data = new byte[12];
            // A 12-byte header with a body size of 0 is the whole message.
            ByteBuffer buf = new ByteBuffer(data, 0, 0);
            OutputStream out = new OutputStream(buf, orb, null);
            SelectedProfile pi = new SelectedProfile();
            pi.major = 1;
            pi.minor = giop_minor;

            GIOPMessageWriter writer = new GIOPMessageWriter(orb, out, pi);
            writer.writeMessageHeader(MsgType_1_1.MessageError, false, 0);
            buf.off = 0;
            buf.pos = 0;
            transport.send(buf, true);
        }
    }

    final void sendCloseConnection() {
        if (log.isDebugEnabled()) {
            log.debug("terminator::sendCloseConnection");
        }
        // With invocations in progress only input is shut down; the last finishing task calls this
        // again to complete the close.
        if (invocations != 0) {
            log.debug("cannot close while invocations are active");
            conn_state = STATE_CLOSING;
            try {
                transport.shutdownInput();
            }
            catch (UnsupportedOperationException e) {
                log.error("cannot shut down input on " + transport);
            }
            return;
        }

        // -1 means no message has been processed yet, and a CloseConnection is still attempted in
        // that case.
        if (giop_minor >= 2 || giop_minor == -1) {
            // send close connection message if we can
            log.debug("sending CloseConnection message");
            try {
                byte[] data = new byte[12];
                ByteBuffer buf = new ByteBuffer(data, 0, 0);
                OutputStream out = new OutputStream(buf, orb, null);
                SelectedProfile pi = new SelectedProfile();
                pi.major = 1;
                pi.minor = giop_minor;

                GIOPMessageWriter writer = new GIOPMessageWriter(orb, out, pi);
                writer.writeMessageHeader(MsgType_1_1.CloseConnection, false, 0);
                buf.off = 0;
                buf.pos = 0;
                transport.send(buf, true);
            }
            catch (Exception ex) {
                if (log.isDebugEnabled())
                    log.debug("failed to send CloseConnection messagge", ex);
            }

        }
        else log.debug("GIOP 1." + giop_minor + " -- skip CloseConnection message");

        // The connection is closed whether or not the CloseConnection message was sent.
        close();
    }

    private void prepareReply(ServerInvocation inv, ServiceContext[] scl,
                              ReplyStatusType_1_2 reply_status) {
        if (log.isDebugEnabled()) {
            log.debug("terminator::prepareReply");
        }
        // The output reserves 12 bytes so sendReply can later write the header in front of the
        // reply body.
        OutputStream out = inv.createOutput(12);
        GIOPMessageWriter writer = new GIOPMessageWriter(orb, out,
                inv.selectedProfile);
        try {
            scl = addRuntimeContext(scl);
            writer.writeReplyHeader(inv.request_id, reply_status, scl);
        }
        catch (SystemException ex) {
            // A failure to marshal the reply header is passed to the ORB's fatal handler.
            orb.__fatal(ex);
        }

    }

    private ServiceContext[] addRuntimeContext(ServiceContext[] scl) {
        if (!clientDidSendRuntimeContext) return scl;

        // Cleared first, so only one reply after the client's runtime context gets the server's
        // context, even when it is already present or cannot be built.
        clientDidSendRuntimeContext = false;

        // here I know the client sent runtime context
        if (scl == null) scl = new ServiceContext[0];

        // check if context has already been added maybe by sub-class
        for (int i = 0; i < scl.length; i++)
            if (scl[i].context_id == Util.SENDING_CONTEXT_RUNTIME) return scl;

        // context not added -- add it
        ServiceContext rt = getServerCallingContextRuntime();
        if (rt == null) return scl;
        // For example, a list of 2 contexts without a runtime entry becomes a new array of 3 with
        // the server's context last; a null list becomes a list of one.
        ServiceContext[] scl2 = new ServiceContext[scl.length + 1];
        System.arraycopy(scl, 0, scl2, 0, scl.length);
        scl2[scl.length] = rt;
        return scl2;
    }

    protected ServiceContext getServerCallingContextRuntime() {
        // Built once and cached; a null result is not cached, so it is tried again on a later
        // reply.
        if (serverSendingContext != null) return serverSendingContext;
        ValueHandler valueHandler = javax.rmi.CORBA.Util.createValueHandler();
        RunTime runtimeCodebase = valueHandler.getRunTimeCodeBase();
        if (runtimeCodebase == null)
            return null;
        try {
            if (runtimeCodebase instanceof ObjectImpl) {
                ObjectImpl obj = (ObjectImpl) runtimeCodebase;
                // A stub with no delegate throws BAD_OPERATION here, and then no context is sent.
                obj._get_delegate();
            }
        }
        catch (BAD_OPERATION operation) {
            //if runtimeCodebase is a stub, it might not be inited, in which case we ignore
            return null;
        }
        //construct service context
        ByteBuffer buf = new ByteBuffer(128);
        OutputStream out = new OutputStream(buf, orb, null);
        // The endian flag comes first, as in an encapsulation, followed by the codebase object
        // reference.
        out.__writeEndian();
        out.write_Object(runtimeCodebase);
        serverSendingContext =
                new ServiceContext(Util.SENDING_CONTEXT_RUNTIME,
                        out.__getByteArray());
        return serverSendingContext;
    }

    public void prepareReply(ServerInvocation inv, ServiceContext[] scl) {
        prepareReply(inv, scl, ReplyStatusType_1_2.NO_EXCEPTION);
    }

    /**
     * Expects the body written after prepareReply; the header with the body size goes into the 12
     * bytes reserved by createOutput.
     */
    public void sendReply(ServerInvocation inv) {
        if (log.isDebugEnabled()) {
            log.debug("terminator::sendReply");
        }
        OutputStream out = inv.out;
        GIOPMessageWriter writer = new GIOPMessageWriter(orb, out,
                inv.selectedProfile);

        ByteBuffer buf = out.buf;
        int size = buf.position();
        // Moves back over the reserved header space; size was read before this move.
        buf.offset(-12);
        buf.pos = buf.off;
        try {
            writer.writeMessageHeader(MsgType_1_1.Reply, false, size);
        }
        catch (SystemException ex) {
            log.error("cannot write message header", ex);
            return;
        }
        // Position 0 makes the send start at the header.
        buf.pos = 0;
        transport.send(buf, true);
    }

    public void prepareUserException(ServerInvocation inv,
                                     ServiceContext[] scl) {
        if (log.isDebugEnabled()) {
            log.debug("terminator::prepareUserException");
        }
        prepareReply(inv, scl, ReplyStatusType_1_2.USER_EXCEPTION);

    }

    public void sendUserException(ServerInvocation inv) {
        if (log.isDebugEnabled())
            log.debug("terminator::sendUserException");
        sendReply(inv);
    }

    /**
     * Sends a complete reply in one call: header with SYSTEM_EXCEPTION status, the marshalled
     * exception, then sendReply.
     */
    public void systemException(ServerInvocation inv,
                                SystemException ex, ServiceContext[] scl) {
        if (log.isDebugEnabled())
            log.debug("terminator::systemException", ex);
        prepareReply(inv, scl, ReplyStatusType_1_2.SYSTEM_EXCEPTION);
        try {
            Util.marshalSystemException(inv.out, ex);
        }
        catch (SystemException exx) {
            orb.__fatal(exx);
        }
        sendReply(inv);
    }

    public void forward(ServerInvocation inv, IOR ior,
                        boolean isPermanent, ServiceContext[] scl) {
        if (log.isDebugEnabled())
            log.debug("terminator::forward");

        // isPermanent picks LOCATION_FORWARD_PERM, otherwise LOCATION_FORWARD; the body is the new
        // IOR.
        prepareReply(inv, scl,
                isPermanent ? ReplyStatusType_1_2.LOCATION_FORWARD_PERM
                        : ReplyStatusType_1_2.LOCATION_FORWARD);
        IORHelper.write(inv.out, ior);
        sendReply(inv);
    }

    public String toString() {
        return this.getClass().getName() + "::" + transport;
    }

}
