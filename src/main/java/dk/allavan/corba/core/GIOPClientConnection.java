/*
 * Base for a client connection that sends GIOP requests over one transport and matches replies to
 * waiting invocations. send frames the request via prepareForSending, registers reply-expecting
 * invocations in pendingResponses by request id, and writes the buffer. process_message, fed by
 * read_next_giop_message, removes the matching invocation and hands it the reply status and body.
 * Failures go through exception, which ignores a target state not above the current one, detaches
 * the connection from the thread's reference and wakes pending invocations that expect a result.
 * Subclasses supply receive, which decides how replies are awaited.
 */
package dk.allavan.corba.core;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Category;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TRANSIENT;
import org.omg.GIOP.MsgType_1_1;
import org.omg.GIOP.ReplyStatusType_1_2;
import org.omg.GIOP.ReplyStatusType_1_2Holder;
import org.omg.IOP.IOR;
import org.omg.IOP.IORHelper;
import org.omg.IOP.ServiceContext;
import org.omg.IOP.ServiceContextListHolder;
import org.omg.SendingContext.CodeBase;

public abstract class GIOPClientConnection implements ClientConnection {
    
    static Category log = Category.getInstance(GIOPClientConnection.class.getName());

    ORB orb;
    GIOPClient.ConnectionReference reference;
    Transport transport;
    long timeoutSeconds;
    /**
     * Absolute deadline in milliseconds since the epoch, set by updateTime.
     */
    long abs_timeout;
    GIOPMessageReader reader;
    /**
     * Set on the first send; GIOPClient checks it so the calling context runtime goes only into
     * the first message.
     */
    boolean messageSent;
    boolean messageReceived;

    /**
     * Highest GIOP minor version sent so far; CloseConnection and MessageError are only written
     * when it is at least 2.
     */
    int giop_minor;
    /**
     * Cached from the first reply that yields a non-null runtime.
     */
    CodeBase serversSendingContextRunTime;

    /**
     * Maps request id (Integer) to the invocation awaiting its reply; every access synchronizes on
     * the map itself.
     */
    Map pendingResponses = new HashMap();

    /**
     * States are ordered by value; exception() ignores a target state that is not numerically
     * higher than the current one.
     */
    static final int STATE_ACTIVE = 0;
    static final int STATE_CLOSING = 1;
    static final int STATE_ERROR = 2;
    static final int STATE_CLOSED = 3;
    /**
     * Volatile so threads that read it without locking, such as isClosed and send, see changes
     * made by others.
     */
    volatile int state;
    boolean receivedOrderlyClose  = false;

    /**
     * First failure cause; later ones don't replace it.
     */
    SystemException exception;

    GIOPClientConnection(ORB orb, 
			 GIOPClient.ConnectionReference reference,
			 Transport transport, 
			 long timeout) {
	this.orb = orb;
	this.reference = reference;
	this.transport = transport;
	// Seconds: a timeout of 0 becomes 20, while 5 stays 5 and negative values pass through
	// unchanged.
	this.timeoutSeconds = (timeout == 0) ? 20 : timeout;
	this.reader = new GIOPMessageReader(orb);
	this.state = STATE_ACTIVE;
    }

    public boolean isClosed() {
	// Also closed when the transport reports closed, even while state is still ACTIVE.
	if (state != STATE_ACTIVE || transport.isClosed()) {
	    return true;
	}
	return false;
    }

    /**
     * Returns false and does nothing when already at or beyond newState. CLOSING sends
     * CloseConnection, and ERROR sends MessageError and falls through to also close the transport.
     * Every branch clears the thread's reference and wakes waiting invocations. Both send helpers
     * themselves call exception(STATE_CLOSED) before the branch continues.
     */
    boolean exception(int newState, SystemException ex) {
	if (state >= newState) {
	    return false;
	}
	if (exception == null) {
	    exception = ex;
	}

	switch (newState) {
	case STATE_CLOSING: {
	    // send close and expect close in return
	    // transport connected but no longer reusable
	    sendCloseConnection();
	    // Clearing the reference makes the next getConnection on that thread open a fresh
	    // connection.
	    reference.set(null);
	    state = newState;
	    finishClientInvocations();
	    break;
	}
	case STATE_ERROR: {
	    // send message error and don't expect anything in return
	    sendMessageError();
	    reference.set(null);
	    state = newState;
	    finishClientInvocations();
	    /* FALLTHRU */
	}
	case STATE_CLOSED: {
	    // close transport
	    transport.close();
	    reference.set(null);
	    state = newState;
	    finishClientInvocations();
	    break;
	}
	default: {
	    break;
	}
	}
	state = newState;
	return true;
    }

    /**
     * Copies the pending invocations under the map lock, then notifies them outside it, so the map
     * lock is never held while taking a receiveLock. Invocations stay in the map.
     */
    public void finishClientInvocations() {

	ClientInvocation[] invocations;

	synchronized (pendingResponses) {
	    Collection responses = pendingResponses.values();
	    invocations = new ClientInvocation[responses.size()];
	    responses.toArray(invocations);
	}

	for (int i = 0; i < invocations.length; i ++) {
	    ClientInvocation inv = invocations[i];
	    // send marks an invocation as expecting a result only after a full write; unmarked ones
	    // are skipped.
	    if (!inv.isExpectingResult()) {
		continue;
	    }
	    synchronized (inv.receiveLock) {
		inv.receiveLock.notify();
	    }
	}
    }

    /**
     * The body was written after the 12 header bytes, so position() is the body size. The header
     * is written at offset 0 with that size, and the limit covers header plus body: a 40-byte body
     * gives limit 52.
     */
    protected ByteBuffer prepareForSending(ClientInvocation inv) 
	    throws InvocationFailureException {
	
	OutputStream out = inv.out;
	ByteBuffer buf = out.buf;
	SelectedProfile pi = inv.selectedProfile;

	try {
	    int size = buf.position();
	    buf.arrayOffset(0);

	    buf.absolutePosition(0);
	    GIOPMessageWriter writer = new GIOPMessageWriter(orb, out, pi);
	    writer.writeMessageHeader(MsgType_1_1.Request, false, size);

	    buf.absolutePosition(0);
	    buf.limit(size + 12);
	    
	} catch (SystemException ex) {
	    inv.setFailureException(ex);
	    throw new InvocationFailureException(ex, CompletionStatus.COMPLETED_NO);
	}
	// Records the highest minor version used, which gates the close and error messages.
	if (pi.minor > giop_minor) {
	    giop_minor = pi.minor;
	}
	return buf;
    }

    protected void updateTime() {
	// For example, 20 seconds from a clock of 10000 ms gives a deadline of 30000.
	abs_timeout = System.currentTimeMillis() + 1000 * timeoutSeconds;
    }

    protected long getWait() {
	// Remaining milliseconds; negative once the deadline has passed.
	return abs_timeout - System.currentTimeMillis();
    }

    boolean messageSent() {
	return messageSent;
    }

    /**
     * send either returns true or throws, so the fatal branch only covers an unexpected false; the
     * reply is then awaited through the subclass receive with poll true.
     */
    public boolean sendReceive(ClientInvocation inv) 
	    throws InvocationFailureException {
	updateTime();
	boolean did_send = send(inv);
	if (!did_send) {
	    orb.__fatal(new INTERNAL());
	}
	return receive(inv, true);
    }


    /**
     * Only GIOP 1.2 or later gets a MessageError. Send failures are swallowed, and for any version
     * the connection is then closed through exception(STATE_CLOSED).
     */
    protected void sendMessageError() {

	if (giop_minor >= 2) {
	    log.debug("sending message error");

	    if (transport.isClosed()) {
		return;
	    }

	    // Header-only message: 12 bytes announcing a body size of 0.
	    byte[] data = new byte[12];
	    ByteBuffer buf = new ByteBuffer(data, 0, 0);
	    
	    OutputStream out = new OutputStream(buf, orb, null);
	    SelectedProfile pi = new SelectedProfile();
	    pi.major = 1;
	    pi.minor = giop_minor;

	    GIOPMessageWriter writer = new GIOPMessageWriter(orb, out, pi);
	    writer.writeMessageHeader(MsgType_1_1.MessageError, false, 0);
	    buf.arrayOffset(0);
	    buf.absolutePosition(0);

	    try {
		transport.send(buf, true);
	    } catch (org.omg.CORBA.TRANSIENT ex) {
	    } catch (org.omg.CORBA.COMM_FAILURE ex) {
    	    }
	}
	try {
	    exception(STATE_CLOSED, null);
	} catch (SystemException ex) {
	    log.debug("error closing exception (after message error)", ex);
	}
    }

    protected void sendCloseConnection() {

	if (giop_minor >= 2) {

	    log.debug("sending close connection");
	    byte[] data = new byte[12];
	    ByteBuffer buf = new ByteBuffer(data, 0, 0);
 	    
	    OutputStream out = new OutputStream(buf, orb, null);
	    SelectedProfile pi = new SelectedProfile();
	    pi.major = 1;
	    pi.minor = giop_minor;
	
	    GIOPMessageWriter writer = new GIOPMessageWriter(orb, out, pi);
	    writer.writeMessageHeader(MsgType_1_1.CloseConnection, false, 0);
	    // Rewinds to the start of the header before sending.
	    buf.off = 0;
	    buf.pos = 0;

	    try {
		transport.send(buf, true);
	    } catch (org.omg.CORBA.TRANSIENT ex) {
	    } catch (org.omg.CORBA.COMM_FAILURE ex) {
	    }
	}	
	try {
	    exception(STATE_CLOSED, null);
	} catch (SystemException ex) {
	    log.debug("error closing exception (after message error)", ex);
	}
    }

    CodeBase getSendingContextRuntime(ClientInvocation inv, 
				      ServiceContext[] scl) {

	// Looked up again on each reply until a non-null runtime is found.
	if (serversSendingContextRunTime == null) {
	    messageReceived = true;
	    serversSendingContextRunTime = Util.getSendingContextRuntime(scl, orb);
	}
	return serversSendingContextRunTime;
    }

    /**
     * Reads messages into reader until consumeBuffer reports a complete one. Any transport or
     * parse failure moves the connection to ERROR and returns false.
     */
    protected boolean read_next_giop_message(boolean block) {
	boolean complete = false;

	while (!complete) {
	    
	    byte[] head = new byte[12];
	    ByteBuffer buf = new ByteBuffer(head, 0, 12);

	    try {
		if (block) {
		    transport.receive(buf, true);
		} else {
		    // Non-blocking reads wait only for the time left before the deadline, in whole
		    // seconds: 2500 ms left gives 2.
		    transport.receive_timeout(buf, (int) (getWait() / 1000));
		}
	    } catch (COMM_FAILURE ex) {
		exception(STATE_ERROR, ex);
		return false;
	    }
    	    
	    buf.absolutePosition(0);
	    try {
		reader.extractHeader(buf);
		if (buf.pos != 12) {
		    orb.__fatal("position must be 12");
		}
		// The buffer is sized from the body length in the header before the body is read.
		buf.grow(reader.size());
	    } catch (SystemException ex) {
		log.error("cannot read message header", ex);
		exception(STATE_ERROR, ex);
		return false;
	    }
	    if (buf.absolutePosition() != 12) {
		orb.__fatal("position must be 12");
	    }

	    // Header-only messages skip the second read and go straight to the reader.
	    if (reader.size() != 0) {
		try {
		    transport.receive(buf, block);
		} catch (COMM_FAILURE ex) {
		    exception(STATE_ERROR, ex);
		    return false;
		}
		// Positions the buffer at the body start, just after the 12-byte header.
		buf.off = 12;
		buf.pos = 12;
	    }
		
	    try {
		complete = reader.consumeBuffer(buf);
	    } catch (SystemException ex) {
		log.error("cannot consume buffer", ex);
		exception(STATE_ERROR, ex);
		return false;
	    }
	}
	return true;
    }

    /**
     * Refuses with TRANSIENT, COMPLETED_NO, unless ACTIVE. Every failure after that closes the
     * connection and is rethrown as COMPLETED_NO.
     */
    public boolean send(ClientInvocation inv) 
	    throws InvocationFailureException {

	if (log.isDebugEnabled()) {
	    log.debug("sending message...");
	}

	// check exception state
	if (state != STATE_ACTIVE) {
	    SystemException ex = new TRANSIENT("connection closed", 0,
					       CompletionStatus.COMPLETED_NO);
	    inv.setFailureException(ex);
	    throw new InvocationFailureException(ex, 
						 CompletionStatus.COMPLETED_NO);
	}
	updateTime();

	ByteBuffer buf = prepareForSending(inv);
	if (buf == null) {
	    throw new INTERNAL("failed to prepare message for delivery", 
			       0, CompletionStatus.COMPLETED_NO);
	}
	// Registration happens before the write, so a reply that arrives quickly can already find its
	// invocation.
	if (inv.response_expected) {
	    Integer req = new Integer(inv.request_id);
	    synchronized (pendingResponses) {
		pendingResponses.put(req, inv);
	    }
	}
	
	// Set before the write, so even a failed send counts as this connection's first message.
	messageSent = true;

	try {
	    transport.send(buf, true);
	    if (log.isDebugEnabled()) {
		log.debug("did send message");
	    }
	} catch (org.omg.CORBA.COMM_FAILURE ex) {
	    if (log.isDebugEnabled()) {
		log.debug("cannot send (1)...");
	    }
	    exception(STATE_CLOSED, ex);
	    throw new InvocationFailureException(ex, 
						 CompletionStatus.COMPLETED_NO);
    	} catch (org.omg.CORBA.TRANSIENT ex) {
	    if (log.isDebugEnabled()) {
		log.debug("cannot send (2)...");
	    }
	    exception(STATE_CLOSED, ex);
	    throw new InvocationFailureException(ex, 
						 CompletionStatus.COMPLETED_NO);
    	}
	// After a partial write the stream position is unknown to the peer, so the connection is
	// closed rather than reused.
	if (buf.hasRemaining()) {
	    // sent partial message
	    if (log.isDebugEnabled()) {
		log.debug("cannot send (3)...");
	    }
	    SystemException ex = new TRANSIENT("sent part of the message", 
					       0,
					       CompletionStatus.COMPLETED_NO);
	    exception(STATE_CLOSED, ex);
	    throw new InvocationFailureException(ex,
						 CompletionStatus.COMPLETED_NO);
	}
	if (inv.response_expected) {
	    inv.setExpectingResult();
	}
	return true;
    }
    


    /**
     * Null means reading failed or the message produced no invocation.
     */
    protected ClientInvocation get_next_response(boolean block) {
	if (!read_next_giop_message(block)) {
	    return null;
	}
	return process_message();
    }

    protected ClientInvocation process_message() {

	ClientInvocation inv = null;
	int request_id;

	// These types are not valid replies for a client connection and move it to ERROR.
	switch (reader.type.value()) {
	case MsgType_1_1._Request:
	case MsgType_1_1._CancelRequest:
	case MsgType_1_1._LocateRequest:
	case MsgType_1_1._LocateReply:
	case MsgType_1_1._MessageError: {
	    exception(STATE_ERROR, new COMM_FAILURE());
	    return null;
	}
	case MsgType_1_1._Reply: {
	    // set status in invocation

	    request_id = 0;
	    ReplyStatusType_1_2Holder status = new ReplyStatusType_1_2Holder();
	    ServiceContextListHolder scl = new ServiceContextListHolder();
	    try {
		request_id = reader.readReplyHeader(status, scl);
	    } catch (SystemException ex) {
		log.error("cannot read reply header", ex);
		exception(STATE_ERROR, ex);
		return null;
	    }
	    synchronized (pendingResponses) {
		// Removal lets each reply complete its invocation at most once; an unknown or repeated id
		// finds nothing.
		inv = (ClientInvocation) pendingResponses.remove(new Integer(request_id));
	    }
	    if (inv == null) {
		log.error("unknown request id for response: " + request_id);
		// An unknown id leads to MessageError, which also closes the connection.
		sendMessageError();
		return null;
	    }
	    inv.waitUntilSent(true);

	    inv.setReplySCL(scl.value);

	    InputStream in = reader.in;
	    CodeBase ctx = getSendingContextRuntime(inv, scl.value);
	    if (ctx != null) {
		in.__setSendingContextRuntime(ctx);
	    }

	    // Each status hands the reply stream to the invocation in the matching form; the two
	    // forward kinds differ only in the permanent flag.
	    switch (status.value.value()) {
	    case ReplyStatusType_1_2._NO_EXCEPTION: {
		inv.setNoException(in);
		break;
	    }
	    case ReplyStatusType_1_2._USER_EXCEPTION: {
		inv.setUserException(in);
		break;
	    }
	    case ReplyStatusType_1_2._SYSTEM_EXCEPTION: {
		SystemException ex = Util.unmarshalSystemException(in);
		inv.setSystemException(ex);
		break;
	    }
	    case ReplyStatusType_1_2._LOCATION_FORWARD: {
		IOR ior = IORHelper.read(in);
		inv.setLocationForward(ior, false);
		break;
	    }
	    case ReplyStatusType_1_2._LOCATION_FORWARD_PERM: {
		IOR ior = IORHelper.read(in);
		inv.setLocationForward(ior, true);
		break;
	    }
	    case ReplyStatusType_1_2._NEEDS_ADDRESSING_MODE: {
		orb.__fatal("not implemented");
		break;
	    }
	    default: {
		orb.__fatal("should not happen");
		break;
	    }
	    }
	    break;
	}
	case MsgType_1_1._CloseConnection: {
		reader.getClass();

		log.debug("RECEIVED CLOSE");

		// A close from the server fails all waiting calls with TRANSIENT, COMPLETED_NO.
		exception(STATE_CLOSED, 
			  new TRANSIENT("server closed connection", 0, 
					CompletionStatus.COMPLETED_NO));
		return null;
	}
	case MsgType_1_1._Fragment: {
	    orb.__fatal("not defragmented");
	    break;
	}
	}

	// Types not matched above reach here with inv still null.
	if (inv == null) {
	    log.error("no invocation");
	}
		    
	return inv;
    }
    
    public String toString() {
	return
	    new StringBuffer(this.getClass().getName())
	    .append("::").
	    append(transport).toString();
    }

    /**
     * Implemented by the threaded and NIO subclasses; sendReceive always passes poll true.
     */
    public abstract boolean receive(ClientInvocation inv, boolean poll) 
	    throws InvocationFailureException;

}
