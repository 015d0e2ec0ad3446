/*
 * Per-thread transaction demarcation for CORBA clients and servers. Each thread keeps a State with
 * its propagation context and a Control. begin gets a new transaction from a lazily located
 * TransactionFactory; commit and rollback go to the context's terminator and then clear the
 * context, while status, name and rollback-only go to its coordinator. suspend, resume and the
 * interceptor callbacks move the context into and out of the thread. As a local object, it rejects
 * operations that need a remote reference.
 */
package com.obnefen.eas.jts;

import java.util.Properties;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.DomainManager;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.INVALID_TRANSACTION;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.ORB;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.Policy;
import org.omg.CORBA.Request;
import org.omg.CORBA.SetOverrideType;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.Delegate;
import org.omg.CosTransactions.Control;
import org.omg.CosTransactions.ControlOperations;
import org.omg.CosTransactions.ControlPOA;
import org.omg.CosTransactions.Coordinator;
import org.omg.CosTransactions.CoordinatorOperations;
import org.omg.CosTransactions.Current;
import org.omg.CosTransactions.HeuristicHazard;
import org.omg.CosTransactions.HeuristicMixed;
import org.omg.CosTransactions.Inactive;
import org.omg.CosTransactions.InvalidControl;
import org.omg.CosTransactions.NoTransaction;
import org.omg.CosTransactions.PropagationContext;
import org.omg.CosTransactions.PropagationContextHolder;
import org.omg.CosTransactions.Status;
import org.omg.CosTransactions.SubtransactionsUnavailable;
import org.omg.CosTransactions.Terminator;
import org.omg.CosTransactions.TerminatorOperations;
import org.omg.CosTransactions.TransactionFactory;
import org.omg.CosTransactions.TransactionFactoryHelper;
import org.omg.CosTransactions.TransactionFactoryOperations;
import org.omg.CosTransactions.Unavailable;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.ServerRequestInfo;

class CurrentImpl extends org.omg.CORBA.LocalObject implements Current {
  /**
   * Property key, looked up first in the constructor's Properties and then in the system
   * properties.
   */
  public static String TRANSACTION_FACTORY_NAME="obnefen.jts.TransactionFactory";
  public static String DEFAULT_TRANSACTION_FACTORY_URL="corbaname:rir:#com/obnefen/TransactionFactory";
  ORB _orb;
  String _factory_name;
  TransactionFactory _factory;
  /**
   * Precedence is the props argument, then the system property, then
   * DEFAULT_TRANSACTION_FACTORY_URL; a null props skips the first step.
   */
  CurrentImpl(ORB orb, Properties props) {
    _factory_name=null;
    if (props!=null)
	_factory_name=props.getProperty(TRANSACTION_FACTORY_NAME);
    if (_factory_name==null) {
      _factory_name=java.lang.System.getProperty(TRANSACTION_FACTORY_NAME,DEFAULT_TRANSACTION_FACTORY_URL);
    }
    _orb=orb;
  }
  /**
   * Resolves once and caches the result. It tries the configured name through string_to_object,
   * then the initial reference "TransactionFactory", and raises INITIALIZE if both yield nothing.
   * BAD_PARAM and InvalidName are swallowed so that the next source is tried.
   */
  private TransactionFactory _get_factory() {
    if (_factory==null) {
      org.omg.CORBA.Object fact=null;
      try {
	if (_factory_name!=null)
	  fact = _orb.string_to_object(_factory_name);
      } catch (BAD_PARAM bp) { }
      if (fact==null) 
      	try { 
	  fact = _orb.resolve_initial_references("TransactionFactory"); 
        } catch (InvalidName in) { }
      
      if (fact==null) 
	throw new INITIALIZE("Cannot locate TransactionFactory");
      // Only a successful narrow is cached, so a failure here is retried on the next call.
      _factory = TransactionFactoryHelper.narrow(fact);
    }
    return _factory;
  }

  /**
   * Per-thread record; control may be null while context is set, and get_control then builds one
   * from the context.
   */
  private static class State {
    State() { }
    Control control;
    PropagationContext context;
  }
  /**
   * Both are per thread, so a timeout set in one thread does not affect begin in another.
   */
  private ThreadLocal _timeout=new ThreadLocal();
  private ThreadLocal _state=new ThreadLocal();
  /**
   * Only one level is allowed: a thread that already has a context gets
   * SubtransactionsUnavailable. The State is changed only after the factory, coordinator and
   * context calls all succeed, so a failure leaves the thread as it was.
   */
  public void begin() throws SubtransactionsUnavailable {
    State state = (State) _state.get();
    if (state!=null && state.context!=null)
      throw new SubtransactionsUnavailable();
    Control ctrl; 
    PropagationContext ctx;
    try {
      TransactionFactoryOperations fact = (TransactionFactoryOperations)_get_factory();
      // Uses this thread's timeout, which is 0 if set_timeout was never called.
      ctrl = fact.create(_get_timeout());
      CoordinatorOperations coor = (CoordinatorOperations)
	  ((ControlOperations)ctrl).get_coordinator();
      ctx = coor.get_txcontext();
    } catch (Unavailable una) {
      throw new UNKNOWN("unable to create transaction");
    }
    if (state==null) {
      state = new State();
      _state.set(state);
    }
    state.control=ctrl;
    state.context=ctx;
  }

  /**
   * The context is cleared in finally, so the thread is left without a transaction whether commit
   * returns or throws, for example with a heuristic outcome.
   */
  public void commit(boolean report_heuristics)
    throws NoTransaction, HeuristicMixed, HeuristicHazard {
    PropagationContext ctx = _get_context();
    if (ctx==null) throw new NoTransaction();
    Terminator term = ctx.current.term;
    TerminatorOperations terminator_ops = (TerminatorOperations)term;
    try {
      terminator_ops.commit(report_heuristics);
    } finally { _set_context(null); }
  }

  /**
   * As with commit, the context is cleared even if the terminator's rollback throws.
   */
  public void rollback()
    throws NoTransaction {
    PropagationContext ctx = _get_context();
    if (ctx==null) throw new NoTransaction();
    Terminator term = ctx.current.term;
    TerminatorOperations terminator_ops = (TerminatorOperations)term;
    try {
      terminator_ops.rollback();
    } finally { _set_context(null); }
  }

  /**
   * Unlike commit and rollback, this keeps the context set; Inactive from the coordinator becomes
   * INVALID_TRANSACTION.
   */
  public void rollback_only()
    throws NoTransaction {
    PropagationContext ctx = _get_context();
    if (ctx==null) throw new NoTransaction();
    Coordinator coord = ctx.current.coord;
    CoordinatorOperations coordinator_ops = (CoordinatorOperations)coord;
    try {
      coordinator_ops.rollback_only();
    } catch (Inactive i) {
      throw new INVALID_TRANSACTION(i.getMessage());
    }
  }


  public Status get_status() {
    PropagationContext ctx = _get_context();
    // A thread with no context reports StatusNoTransaction instead of throwing.
    if (ctx==null) return Status.StatusNoTransaction;
    Coordinator coord = ctx.current.coord;
    CoordinatorOperations coordinator_ops = (CoordinatorOperations)coord;
    return coordinator_ops.get_status();
  }

  public String get_transaction_name() {
    PropagationContext ctx = _get_context();
    if (ctx==null) return "";
    Coordinator coord = ctx.current.coord;
    CoordinatorOperations coordinator_ops = (CoordinatorOperations)coord;
    return coordinator_ops.get_transaction_name();
  }

  private int _get_timeout() {
    Integer timeout = (Integer) _timeout.get();
    if (timeout==null) return 0;
    return timeout.intValue();
  }

  public int get_timeout() {
    return _get_timeout();
  }

  public void set_timeout(int seconds) {
    // Zero is accepted and stored; only negative values raise BAD_PARAM.
    if (seconds<0) throw new BAD_PARAM("negative timeout");
    _timeout.set(new Integer(seconds));
  }

  /**
   * Returns null if this thread has no context. When the context arrived by resume or an
   * interceptor, the cached control is null, so a ControlCtx is built from the context and cached
   * until the context changes.
   */
  public Control get_control() {
    State state = (State) _state.get();
    if (state==null || state.context==null) return null;
    Control ctrl = state.control;
    if (ctrl==null) {
      ControlCtx impl = new ControlCtx(state.context);
      // _this(_orb) yields a reference for the new servant, and that reference is what gets
      // cached.
      ctrl = impl._this(_orb);
      state.control=ctrl;
    }
    return ctrl;
  }

  // Control that exposes the terminator and coordinator of a propagation context
  private static class ControlCtx extends ControlPOA  {
    /**
     * Keeps the context it was given; later replacement of the thread's context does not change
     * it.
     */
    private PropagationContext _ctx;
    ControlCtx(PropagationContext ctx) { _ctx=ctx; }
    public Terminator get_terminator() { return _ctx.current.term; }
    public Coordinator get_coordinator() { return _ctx.current.coord; }
  }

  /**
   * Creates the thread's State on first use. If the new context is equal to the current one by
   * Util.equal, it returns early so the cached control survives. Otherwise the control is reset to
   * null so that get_control rebuilds it.
   */
  private void _set_context(PropagationContext ctx) {
    State state = (State) _state.get();
    if (state==null) {
      state = new State();
      _state.set(state);
    }
    else
    if (Util.equal(state.context, ctx)) return;
    state.context=ctx;
    state.control=null;
  }


  /**
   * Each call wraps the current context in a new ControlCtx and leaves the thread with no
   * context. Returns null when the thread has no context.
   */
  public Control suspend() {
    PropagationContext ctx = _get_context();
    if (ctx==null) return null;
    ControlCtx impl = new ControlCtx(ctx);
    Control ctrl = impl._this(_orb);
    // After this, get_status reports StatusNoTransaction and commit throws NoTransaction until
    // resume or begin.
    _set_context(null);
    return ctrl;
  }

  /**
   * The thread adopts the context obtained from the control's coordinator; a null control leaves
   * it with no context. Unavailable is reported as InvalidControl.
   */
  public void resume(Control ctrl) throws InvalidControl {
    if (ctrl==null) {
      _set_context(null);
      return;
    }
    try {
      // Only the coordinator's get_txcontext result is kept, not the control itself, so a later
      // get_control builds a ControlCtx.
      CoordinatorOperations coor = (CoordinatorOperations)
	  ((ControlOperations)ctrl).get_coordinator();
      PropagationContext ctx = coor.get_txcontext();
      _set_context(ctx);
    } catch (Unavailable una) {
      throw new InvalidControl("cannot resume transaction: "+una);
    }
    return;
  }

  /**
   * Null both when the thread has never had a State and when its context was cleared.
   */
  private PropagationContext _get_context() {
    State state = (State) _state.get();
    if (state==null) return null;
    return state.context;
  }

  /**
   * Client side: the outgoing request carries this thread's context, or null if it has none.
   */
  public void sending_request(ClientRequestInfo ri, 
			      PropagationContextHolder ctx_holder) {
    ctx_holder.value = _get_context();
  }

  /**
   * The context from the reply replaces the thread's own, even when it is null.
   */
  public void received_reply(ClientRequestInfo ri, 
			     PropagationContext ctx) {
    _set_context(ctx);
  }

  /**
   * Server side: the incoming context becomes the serving thread's context, so Current calls made
   * while serving see the caller's transaction.
   */
  public void received_request(ServerRequestInfo ri, 
			       PropagationContext ctx) {
    _set_context(ctx);
  }

  /**
   * The reply carries whatever context the thread holds after serving, for example null after a
   * commit.
   */
  public void sending_reply(ServerRequestInfo ri, 
			    PropagationContextHolder ctx_holder) {
    ctx_holder.value = _get_context();
  }


  // Locality-constrained object: operations that need a remote reference are rejected
  private void illegalLocalObjectOperation() { throw new BAD_OPERATION("Invalid operation for locality-constrained object"); }

  public final Delegate _get_delegate() { illegalLocalObjectOperation(); return null; }
  public final void _set_delegate(Delegate delegate) { illegalLocalObjectOperation(); }
  public String[] _ids() { illegalLocalObjectOperation(); return null; }
  public final org.omg.CORBA.InterfaceDef _get_interface() { illegalLocalObjectOperation(); return null; }
  public final org.omg.CORBA.Object _get_interface_def() { throw new NO_IMPLEMENT(); }
  /**
   * No reference counting: _duplicate returns this, and _release does nothing.
   */
  public final org.omg.CORBA.Object _duplicate() { return this; }
  public final void _release() {}
  public final boolean _is_a(String repositoryIdentifier) { illegalLocalObjectOperation(); return false; }
  public final boolean _is_equivalent(org.omg.CORBA.Object that) {
    if (this == that) return true;
    return false;
  }
  public final boolean _non_existent() { return false; }
  /**
   * A hashCode of 10 with maximum 3 gives 10 % 4 = 2.
   */
  public final int _hash(int maximum) { return hashCode() % (maximum+1); }
  public final Request _request(String operation) { illegalLocalObjectOperation(); return null; }
  public final Request _create_request(Context context, String operation, NVList parameterList, NamedValue returnValue) { illegalLocalObjectOperation(); return null; }
  public final Request _create_request(Context context, String operation, NVList parameterList, NamedValue returnValue, ExceptionList exceptions, ContextList contexts) { illegalLocalObjectOperation(); return null; }
  public final Policy _get_policy(int policy_type) { illegalLocalObjectOperation(); return null; }
  public final org.omg.CORBA.Object _set_policy_override(Policy[] policies, SetOverrideType set_add) { illegalLocalObjectOperation(); return null; }
  public final DomainManager[] _get_domain_managers() { illegalLocalObjectOperation(); return null; }

}
