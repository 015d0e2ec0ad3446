package com.obnefen.eas.jts;

import com.obnefen.util.corba.Porting;

import org.apache.log4j.Category;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.Policy;
import org.omg.CORBA.TSIdentification;
import org.omg.CORBA.WrongTransaction;
import org.omg.CosTSInteroperation.OTSPolicyComponentHelper;
import org.omg.CosTSInteroperation.TAG_OTS_POLICY;
import org.omg.CosTSInteroperation.TransactionPolicyComponentHelper;
import org.omg.CosTSPortability.Receiver;
import org.omg.CosTSPortability.ReceiverOperations;
import org.omg.CosTSPortability.Sender;
import org.omg.CosTSPortability.SenderOperations;
import org.omg.CosTransactions.OTS_POLICY_TYPE;
import org.omg.CosTransactions.PropagationContextHelper;
import org.omg.IOP.ServiceContext;
import org.omg.IOP.TAG_TRANSACTION_POLICY;
import org.omg.IOP.TransactionService;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableInterceptor.ServerRequestInfo;

/**
 * One local object serves as IOR, client and server interceptor and, through TSIdentification,
 * receives the Sender and Receiver. While sender is null the client side only checks policy; while
 * receiver is null the server side does nothing.
 */
public class RequestInterceptorImpl extends LocalObject
	implements TSIdentification,
		org.omg.CORBA.TSIdentificationOperations,
		org.omg.PortableInterceptor.ClientRequestInterceptor,
		org.omg.PortableInterceptor.ServerRequestInterceptor,
		org.omg.PortableInterceptor.IORInterceptor {

	static final Category log = Category.getInstance(RequestInterceptorImpl.class);

	Sender sender;
	Receiver receiver;
	org.omg.CORBA.ORB _orb;
	org.omg.CosTransactions.PropagationContext nullContext;


	RequestInterceptorImpl(org.omg.CORBA.ORB orb)
	{
		super();
		_orb = orb;
		// The Any holding false fills implementation_specific_data of nullContext: timeout 0, no
		// coordinator or terminator, an empty otid and no parents. isNullContext recognises it by
		// the two nulls.
		org.omg.CORBA.Any any = _orb.create_any();
		any.insert_boolean(false);

		/* "null" term */
		nullContext = new org.omg.CosTransactions.PropagationContext(0,
						new org.omg.CosTransactions.TransIdentity(null,
							null,new org.omg.CosTransactions.otid_t(0,0,new byte[0])),
						new org.omg.CosTransactions.TransIdentity[0],
						any);
	}

	public void destroy() { }

	/**
	 * Adds a tag 26 component when a transaction policy is in effect and a tag 31 component when
	 * an OTS policy is. Each is skipped when its policy is absent.
	 */
	public void establish_components(org.omg.PortableInterceptor.IORInfo info) {

		/* *** *** *** Transaction Policy Component *** *** *** */

		Policy policy = null;
		try {
			// 36 is the transaction policy type
			policy = info.get_effective_policy(36);
		} catch (org.omg.CORBA.INV_POLICY ex) {
			/* do nothing if no transaction policy */
		}
		if (policy != null) {
			org.omg.CosTransactions.TransactionPolicy tp = org.omg.CosTransactions.TransactionPolicyHelper.narrow(policy);
			org.omg.CosTSInteroperation.TransactionPolicyComponent
				cmp = new org.omg.CosTSInteroperation.TransactionPolicyComponent(tp.value());

			org.omg.CORBA.portable.OutputStream out = Porting.create_encapsulated_output_stream();
			TransactionPolicyComponentHelper.write(out, cmp);
			byte[] data = Porting.extract_data(out);
			org.omg.IOP.TaggedComponent component =
				new org.omg.IOP.TaggedComponent(TAG_TRANSACTION_POLICY.value,
								data);
			info.add_ior_component(component);
		}

		/* *** *** *** Org OTS Policy Component *** *** *** */

		try {
			policy = info.get_effective_policy(OTS_POLICY_TYPE.value);
		} catch (org.omg.CORBA.INV_POLICY ex) {
			// do nothing if no OTS policy
			return;
		}
		if (policy == null) return;

		org.omg.CosTransactions.OTSPolicy tp = org.omg.CosTransactions.OTSPolicyHelper.narrow(policy);
		org.omg.CosTSInteroperation.OTSPolicyComponent cmp = new org.omg.CosTSInteroperation.OTSPolicyComponent(tp.value());

		// Written as an encapsulation; get_transaction_policy reads the tag 31 component back with
		// open_encapsulated_input_stream.
		org.omg.CORBA.portable.OutputStream out = Porting.create_encapsulated_output_stream();
		OTSPolicyComponentHelper.write(out, cmp);
		byte[] data = Porting.extract_data(out);
		org.omg.IOP.TaggedComponent component =
			new org.omg.IOP.TaggedComponent(TAG_OTS_POLICY.value,
							data);
		info.add_ior_component(component);
	}

	/*
     * The identify_sender and identify_receiver operations are called by the
     * ORB after successful initialization. The parameter passed in, if any,
     * is used by the ORB to set the location that the interceptor uses when
     * invoking Transactional Objects.
     * The identify_sender and identify_receiver operations set the
     * appropriate Current variables, and are normal interceptor mechanisms to
     * identify interception points to interceptors. If the interceptor does
     * not implement TSIdentification, the Current variables are set to nil
     * object references.
     */

	/* called when ORB is initialized */
	public void identify_sender(Sender sender) {
		this.sender = sender;
	}

	/* called when ORB is initialized */
	public void identify_receiver(Receiver receiver) {
		this.receiver = receiver;
	}

	public String name() {
		return "TransactionService support";
	}

	/* *** *** *** private method for getting policy *** *** *** */

	static final int ADAPTS = 3;
	static final int FORBIDS = 2;
	static final int REQUIRES = 1;
	static final int IGNORES = 0;

	/**
	 * Returns ADAPTS for collocated targets. Without an OTS component it returns REQUIRES for a
	 * TransactionalObject and IGNORES otherwise. With one it returns the encoded value as is,
	 * without checking it is one of the four constants.
	 */
	private short get_transaction_policy(ClientRequestInfo ri, boolean isLocal) {
		/*
		v  If the target object has a portable interceptor and is not collocated,
		then perhaps the interceptor has a transaction policy component in the IOR,
		in which case it should be used rather than the default.
		*/

		if (isLocal) return ADAPTS;

		org.omg.IOP.TaggedComponent component = null;

		try {
			component = ri.get_effective_component(TAG_OTS_POLICY.value);
			if (log.isDebugEnabled()) log.debug("target has OTSPolicy component");
		} catch (org.omg.CORBA.BAD_PARAM ex) {
			/* if no such component */

			/*
			vi If the Portable Interceptor is present with no corresponding
			   transaction policy component in the IOR, then the Transactions=short_t
			   is initialized to Ignores only if the target object is not derived from
			   TransactionalObject; otherwise it is initialized to Requires.
			*/
			org.omg.CORBA.Object target = ri.effective_target();
			// A remote _is_a passes through send_request again, which returns before reaching this
			// lookup, so it does not recurse.
			if (target._is_a("IDL:omg.org/CosTransactions/TransactionalObject:1.0")) {
				return REQUIRES;
			} else {
				return IGNORES;
			}
		}

		byte[] data = component.component_data;

		org.omg.CORBA.portable.InputStream in = Porting.open_encapsulated_input_stream(data, 0, data.length, _orb);
		org.omg.CosTSInteroperation.OTSPolicyComponent val = org.omg.CosTSInteroperation.OTSPolicyComponentHelper.read(in);
		return val.opv;
	}

	/* *** *** *** Client-Side Interception Points *** *** *** */

	/*
	The send_request interception point happens before a client invokes any
	operation of an object reference. This enables the client-side ORB
	interceptor to determine the correct transaction context to send on behalf
	of the client process. The transaction policy may affect the ORB interceptor's
	inclusion of transaction context on the operation request by raising either
	the TRANSACTION_REQUIRED or INVALID_TRANSACTION exception.
	*/
	public void send_request(ClientRequestInfo ri) throws ForwardRequest {
		// get propagation context

		org.omg.CosTransactions.PropagationContext current = null;

		// Only ObjectImpl targets can be seen as collocated; anything else is treated as remote.
		org.omg.CORBA.Object target = ri.effective_target();
		boolean isLocal = false;

		if (target instanceof org.omg.CORBA.portable.ObjectImpl) {
			isLocal = ((org.omg.CORBA.portable.ObjectImpl)target)._is_local();
		}

		// The flag is pushed only when a reply is expected and before the early returns, so a
		// local or _is_a call still leaves an entry for receive_reply to pop.
		if (sender != null) {
			// only handle calls other than those using the local deleagate
			// you might think that this wouldn't happen, but it can e.g in
			// narrow, or _is_a().
			if (ri.response_expected()) CallStatus.pushIsLocal(isLocal);

			/* If local, token's have already been set. */
			if (isLocal) return;

			org.omg.CosTransactions.PropagationContextHolder pctx_holder =
				new org.omg.CosTransactions.PropagationContextHolder();

			((SenderOperations)sender).sending_request(ri.request_id(), pctx_holder);

			// A nil context from the Sender becomes nullContext so the checks below can read its
			// fields.
			current = pctx_holder.value;

			// apparently we can get a nil context, i.e. null
			if (current == null)
				current = nullContext;
		}

		// _is_a never carries a transaction context and skips the policy check.
		if ("_is_a".equals(ri.operation())) {
			if (log.isDebugEnabled()) log.debug("omitting txcontext for _is_a");
			return;
		}

		short policy = get_transaction_policy(ri, isLocal);

		if (log.isDebugEnabled()) log.debug("OTSPolicyValue = "+policy);

		// No context: REQUIRES raises TRANSACTION_REQUIRED and the others send nothing. With a
		// context: FORBIDS raises INVALID_TRANSACTION, IGNORES sends nothing, and ADAPTS and
		// REQUIRES send it. A value outside the four constants falls through to sending.
		if (current==null || isNullContext(current)) {
			switch (policy) {
				case IGNORES:
				case ADAPTS:
				case FORBIDS:
					return;
				case REQUIRES:
					throw new org.omg.CORBA.TRANSACTION_REQUIRED();
			}
		} else {
			switch (policy) {
				case IGNORES:
					return;
				case FORBIDS:
					throw new org.omg.CORBA.INVALID_TRANSACTION();
			}
		}

		if (log.isDebugEnabled()) log.debug("adding propagation context");

		// true replaces any context with the same id already on the request.
		ri.add_request_service_context(encodePropagationContext(current), true);
	}

     /*
     * The send_poll interception point happens when the ORB calls the request
     * object with Sync scope of SYNC_WITH_SERVER when polling for the reply.
     * This only takes place in situations when the ORB sends the poll before
     * the reply is received at the client. This interception point
     * provides a way to resend the request context if needed. An explicit
     * subcontract layer operation on the Sender is not necessary as the ORB
     * handles the management of the transaction associated with the request.
     */
	public void send_poll(ClientRequestInfo ri) {
	}

     /*
     * The receive_reply interception point happens after a client invokes an
     * operation and the response is sent from the server. It provides the
     * client transactional ORB with the appropriate service context from the
     * response. Information can include changes to the transaction context.
     * If there is an exception, the transaction may be changed to rollback
     * only, and the exception is then thrown to the client.
     */
	public void receive_reply(ClientRequestInfo ri) {
		/* if we passed the request on to a local implementation, there's no reason */
		/* look for a return context */

		if (sender==null) return;

		// Matches the push in send_request on this thread; an empty stack reads as remote. A
		// one-way call pushed nothing, so it pops nothing.
		boolean isLocal = ri.response_expected() && CallStatus.popIsLocal();

		if (isLocal) return;

		org.omg.IOP.ServiceContext sctx;

		// A reply without a transaction context means the Sender is not told about it at all.
		try {
			sctx = ri.get_reply_service_context(TransactionService.value);

			if (log.isDebugEnabled()) log.debug("response has tx context = "+sctx);
		} catch (org.omg.CORBA.BAD_PARAM ex) {
			/* if no such component */
			if (log.isDebugEnabled()) log.debug("response has no context");

			return;
		}

		org.omg.CosTransactions.PropagationContext pctx = null;
		if (sctx != null) {
			pctx = decodePropagationContext(sctx);
		}

		try	{
			((SenderOperations)sender).received_reply(ri.request_id(), pctx, null);
		} catch (WrongTransaction ex) {
			// WrongTransaction is a checked exception these interception points cannot throw, so
			// it leaves as an INTERNAL system exception.
			throw new org.omg.CORBA.INTERNAL("WrongTransaction " + ex);
		}
	}

     /*
     * The receive_exception interception point happens after a client begins
     * an operation and an exception is raised in the server. In this case,
     * the reply he is handled by the client ORB and then it calls
     * receive_exception. This point performs the same logic as
     * receive_reply.
     */
	public void receive_exception(ClientRequestInfo ri) throws ForwardRequest {
		receive_reply(ri);
	}

     /*
     * The receive_other interception point is similar to receive_exception
     * and receive_reply, except that multiple replies are involved. If the
     * associated reply status for the invocation is ForwardRequest,
     * send_request is called after this receive_other point. If the
     * associated reply status for the invocation is Location Forward, then
     * send_request is not called after receive_other. The same logic from the
     * receive_reply operation applies to this interception point.
     */
	public void receive_other(ClientRequestInfo ri) throws ForwardRequest {
		receive_reply(ri);
	}

	/* *** *** *** Server-Side Interception Points *** *** *** */

     /*
      * The receive_request_service_contexts interception point happens before
      * the servant maps to the object implementation that corresponds to the
      * particular object reference. This interception point provides a way for
      * the server process to intercept any service context information even if
      * the servant is unable to be instantiated. The response to the client
      * can include exceptions resulting from the service contexts.
      */
	public void receive_request_service_contexts(ServerRequestInfo ri)
		throws ForwardRequest {
		return;
	}

     /*
      * The receive_request interception point is primarily here to set the
      * transaction context contained in the request.  The effect on the
      * transactional server is the same as if the server called the received
      * operation. If this operation raises an exception, no operation is
      * performed in the server and a SYSTEM_EXCEPTION is returned to the
      * client.
      */
	public void receive_request(ServerRequestInfo ri) throws ForwardRequest {
		receive_request0(ri);
	}

	/**
	 * Peeks rather than pops: for a collocated call the entry belongs to the client side on this
	 * thread, which pops it at its reply. A request without a context still reaches the Receiver,
	 * with nullContext.
	 */
	public void receive_request0(ServerRequestInfo ri) throws ForwardRequest {
		if (log.isDebugEnabled()) log.debug("receive_request");

		if (receiver == null) return; //not for us

		boolean isLocal = false;

		if (sender!=null) isLocal = CallStatus.peekIsLocal();

		/* no need to override tokens, already set */
		if (isLocal) return;

		org.omg.IOP.ServiceContext sctx;

		try {
			sctx = ri.get_request_service_context(TransactionService.value);
		} catch (org.omg.CORBA.BAD_PARAM ex) {
			if (log.isDebugEnabled()) log.debug("no transaction context");

			((ReceiverOperations)receiver).received_request(ri.request_id(), nullContext);
			return;
		}

		org.omg.CosTransactions.PropagationContext pctx = null;
		if (sctx != null) {
			pctx = decodePropagationContext(sctx);
		}

		if (log.isDebugEnabled())
			log.debug("receive_request id="+ri.request_id() + "; ctx="+pctx);


		((ReceiverOperations)receiver).received_request(ri.request_id(), pctx);
	}

   	/**
   	 * A context counts as null only when both coordinator and terminator are null; ctx itself must
   	 * not be null.
   	 */
   	public static boolean isNullContext(org.omg.CosTransactions.PropagationContext ctx) {
		if (ctx.current.coord==null && ctx.current.term==null)
			return true;
		else
			return false;
	}

     /*
      * The send_reply interception point is where the server tells the Receiver
      * that the operation is complete. Before the response is returned to the
      * client as a service context and the operation completion or exception
      * status is returned.
      */
	public void send_reply(ServerRequestInfo ri) {
		send_reply0(ri);
	}

	/**
	 * Every non-local reply carries a transaction context, using the encoded null context when the
	 * Receiver has none.
	 */
	public void send_reply0(ServerRequestInfo ri) {
		if (receiver==null) return; /* not for us */

		boolean isLocal = false;

		if (sender!=null)
			isLocal = CallStatus.peekIsLocal();

		if (isLocal) {
			/* if the call is local, then there is no need for the returning thread
			   id's (well as long as the threads are the same...
			*/
			return;
		}

		org.omg.CosTransactions.PropagationContextHolder pctx_holder = new org.omg.CosTransactions.PropagationContextHolder();

		((ReceiverOperations)receiver).sending_reply(ri.request_id(), pctx_holder);

		if (pctx_holder.value==null || isNullContext(pctx_holder.value)) {
			ri.add_reply_service_context(getNullContextEncoded(), true);
		} else {
			ri.add_reply_service_context(encodePropagationContext(pctx_holder.value), true);
		}
	}

     /*
      * The send_exception interception point is used to return an exception
      * resulting from the invocation to the client. The transaction context
      * is returned by the server as a service context.
      */
	public void send_exception(ServerRequestInfo ri) throws ForwardRequest {
		send_reply(ri);
	}

     /*
      * The send_other interception point is similar to send_reply and
      * send_exception, except that multiple replies are involved. If the reply
      * status is a Location Forward, then this is the last interception point
      * invoked at the server. The same logic from the send_reply operation
      * applies to this interception point.
      */
	public void send_other(ServerRequestInfo ri) throws ForwardRequest {
		send_reply(ri);
	}

	/* ******************************************************************** */


	ServiceContext nullContextEncoded = null;

	/**
	 * Encoded lazily and reused. Without locking, two threads may both encode it, producing the
	 * same content.
	 */
	ServiceContext getNullContextEncoded() {
		if (nullContextEncoded == null)
			nullContextEncoded = encodePropagationContext(nullContext);
		return nullContextEncoded;
	}

	ServiceContext encodePropagationContext(org.omg.CosTransactions.PropagationContext ctx) {
		try {
			return encodePropagationContext0(ctx);
		} catch (org.omg.CORBA.INVALID_TRANSACTION ex) {
			/*
			 * This exception can happen if the current thread is
			 * associated with an already destroyed Control. In these
			 * cases we want to supply an empty subcontext to the
			 * server-side.
			 */
			log.warn("encoding non-existent transaction as null");
			return getNullContextEncoded();
		}
	}

	ServiceContext encodePropagationContext0(org.omg.CosTransactions.PropagationContext ctx) {
		org.omg.CORBA.portable.OutputStream out = Porting.create_encapsulated_output_stream();
		PropagationContextHelper.write(out, ctx);
		byte[] data = Porting.extract_data(out);
		return new ServiceContext(TransactionService.value, data);
	}

	/**
	 * The ORB is passed so object references inside the context can be unmarshalled.
	 */
	org.omg.CosTransactions.PropagationContext decodePropagationContext(ServiceContext txSC) {
		org.omg.CORBA.portable.InputStream in = Porting.open_encapsulated_input_stream(txSC.context_data,
											       0, txSC.context_data.length,
											       _orb);
		return PropagationContextHelper.read(in);
	}

	/* ******************************************************************** */

	static class CallStatus {

		boolean isLocal;
		CallStatus prev;

		CallStatus(boolean local, CallStatus previous) {
			isLocal = local;
			prev = previous;
		}

		/**
		 * Per-thread stack of isLocal flags, one per outgoing call awaiting a reply. Nested calls
		 * on the same thread push on top of the outer ones.
		 */
		static ThreadLocal status = new ThreadLocal();

		static void pushIsLocal(boolean isLocal) {
			CallStatus cs = new CallStatus(isLocal, (CallStatus)status.get());
			status.set(cs);
		}

		static boolean peekIsLocal() {
			CallStatus cs = (CallStatus)status.get();
			if (cs==null) return false;
			return cs.isLocal;
		}

		/**
		 * Popping an empty stack returns false and leaves it empty.
		 */
		static boolean popIsLocal() {
			CallStatus cs = (CallStatus)status.get();
			if (cs==null) return false;
			status.set(cs.prev);
			return cs.isLocal;
		}
	}
}
