/*
 * Turns inbound connector messages into component calls. createEndpoint returns a dynamic proxy
 * that implements MessageEndpoint and the listener interface, and it routes every call to a
 * MessageEndpointHandler. The handler keeps a state string per endpoint. It allows either
 * beforeDelivery, one listener call and afterDelivery, or a single listener call with no bracket,
 * and release ends the endpoint. Each listener call runs on an EndpointInvocationBlock. With
 * container managed transactions it begins a transaction and enlists the XAResource; otherwise it
 * suspends the caller's transaction. It then swaps the context class loader, and
 * finishedMarshallingReturnValue undoes these steps. The component itself is called through a
 * fresh block that the shared factory builds for the stored object id.
 */
package com.obnefen.eas.connector.kernlet;

import com.obnefen.eas.api.comm.DefaultInvocationBlock;
import com.obnefen.eas.api.comm.InvocationBlock;
import com.obnefen.eas.api.comm.InvocationBlockFactory;
import com.obnefen.eas.api.comm.ObjectID;
import com.obnefen.eas.api.metamodel.MessageListener;
import com.obnefen.eas.api.service.ComponentTransactionManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.EJBException;
import javax.resource.ResourceException;
import javax.resource.spi.UnavailableException;
import javax.resource.spi.endpoint.MessageEndpoint;
import javax.resource.spi.endpoint.MessageEndpointFactory;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAResource;

import org.apache.log4j.Category;

/** Creates proxy message endpoints that deliver message listener calls
  * through invocation blocks, with optional container managed transactions.
  */
public class DefaultEndpointFactory
    implements MessageEndpointFactory
{
    static final Category log = Category.getInstance(DefaultEndpointFactory.class);
    private InboundMessagingProviderImpl provider;
    private ObjectID objectid;
    private InvocationBlockFactory factory;
    /**
     * Picks the transaction path in prepareInvocation: begin and enlist when true, suspend the
     * caller's transaction when false. isDeliveryTransacted returns false whenever it is unset.
     */
    private boolean endpointNeedsCMT;
    /**
     * Cleared by deactivated and never set again. createEndpoint and every proxy call check it, so
     * endpoints created earlier also stop accepting calls.
     */
    boolean epf_active;
    private MessageListener messageListener;
    private Class messageListenerClass;
    private ComponentTransactionManager txManager;
    /**
     * Selectors keyed by Method, filled lazily by getSelector and read only by
     * isDeliveryTransacted.
     */
    private Map selectorMap = new HashMap();
    /**
     * Synchronized so concurrent callers do not race on the HashMap. The first call for a method
     * asks the factory and later calls return the stored value; a null selector is cached too,
     * because containsKey is tested rather than the value.
     */
    private synchronized Object getSelector(Method m) {
        if(!selectorMap.containsKey(m)) {
            selectorMap.put(m,factory.getSelector(m.getDeclaringClass(),m));
        }
        return selectorMap.get(m);
    }
    
    public DefaultEndpointFactory(InboundMessagingProviderImpl provider,ObjectID id,InvocationBlockFactory factory,
                                  ComponentTransactionManager txManager,MessageListener messageListener,boolean managedTransactions) {
        this.provider = provider;
        objectid = id;
        this.factory = factory;
        this.messageListener = messageListener;
        this.txManager = txManager;
        endpointNeedsCMT = managedTransactions;
        epf_active = true;
        // The listener type is fixed here and serves both as the proxy's second interface and as
        // the only source of methods that validateListenerMethod allows.
        messageListenerClass = messageListener.getMessageListenerType();
    }
        
    public MessageEndpoint createEndpoint(XAResource xaresource)
        throws UnavailableException
    {
        if(!epf_active) {
            throw new UnavailableException("endpoint factory is not active");
        }
        // Each endpoint gets its own handler and state, bound to the given XAResource, which may
        // be null. With null, no transaction is begun for it even under container managed
        // transactions.
        InvocationHandler handler = new MessageEndpointHandler(xaresource);
        // The proxy class is defined in the calling thread's context class loader, which must see
        // both MessageEndpoint and the listener type.
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        return (MessageEndpoint) Proxy.newProxyInstance(cl, new Class[] {MessageEndpoint.class, messageListenerClass}, handler);
    }
  
    /**
     * Reference Method objects that MessageEndpointHandler.invoke uses to recognise lifecycle and
     * Object methods. Once a received Method matches by equals, invoke stores it here, so these
     * static fields are shared and rewritten across all handlers.
     */
    static Method beforeDeliveryMethod,afterDeliveryMethod, releaseMethod, equalsMethod, hashCodeMethod;
    static {
      try {
          beforeDeliveryMethod = MessageEndpoint.class.getDeclaredMethod("beforeDelivery", new Class[]{Method.class});
          afterDeliveryMethod = MessageEndpoint.class.getDeclaredMethod("afterDelivery", new Class[]{});
          releaseMethod = MessageEndpoint.class.getDeclaredMethod("release", new Class[]{});
          equalsMethod = Object.class.getDeclaredMethod("equals", new Class[] {Object.class});
          hashCodeMethod = Object.class.getDeclaredMethod("hashCode");
      }
      catch (Exception ex) {
          // Only the three MessageEndpoint references are cleared here. A null reference fails
          // both the identity and the equals test, so those calls fall through to listener method
          // validation.
          log.error("unable to resolve MessageEndpoint methods", ex);
          beforeDeliveryMethod = afterDeliveryMethod = releaseMethod = null;
      }
  }
    /**
     * Handles every call on one endpoint proxy. State moves from ready to beforeDelivery active,
     * beforeDelivery done, end point method done, after delivery active and back to ready, or on
     * to released. The constants are compared by identity, so only they may be assigned to state.
     */
    class MessageEndpointHandler
        implements InvocationHandler
    {
        private final XAResource res;
        private String state = STATE_READY;
        static final String
            STATE_READY = "ready",
            STATE_BEFORE_DELIVERY_ACTIVE = "beforeDelivery active",
            STATE_BEFORE_DELIVERY_DONE = "beforeDelivery done",
            STATE_INVOCATION_ACTIVE = "end point method active",
            STATE_INVOCATION_DONE = "end point method done",
            STATE_AFTER_DELIVERY_ACTIVE = "after delivery active",
            STATE_RELEASED = "end point released";
        /**
         * Block created by beforeDelivery and kept until afterDelivery or release finishes it.
         * doDelivery runs the bracketed listener call on it.
         */
        private EndpointInvocationBlock invocation;
        /** An EndpointInvocationBlock is used for both normal delivery as well as
  * for transacted delivery. Transaction handling and the context class loader
  * are set up when the invocation block is created, and restored when
  * finishedMarshallingReturnValue is called.
  */
    private class EndpointInvocationBlock
        extends DefaultInvocationBlock
    {
        final Object selector;
        final Method method;
        /**
        * Context class loader of the calling thread; it is replaced by the factory's
   * class loader during the invocation and restored afterwards.
   */
        ClassLoader savedClassLoader;
        /**
         * prepareInvocation runs from the constructor, so the transaction and class loader changes
         * are in place as soon as the block exists. The creator must call
         * finishedMarshallingReturnValue to undo them.
         */
        EndpointInvocationBlock(Method method) {
            super(new Object());
            this.method = method;
            selector = factory.getSelector(method.getDeclaringClass(),method);
            prepareInvocation();
        }
  
        protected void prepareInvocation()
        {
            super.prepareInvocation();
            // Per-call fields are reset so that finishing undoes only what this preparation did.
            startedTransaction = null;
            resourceEnlisted = false;
            savedClassLoader = null;
            savedTransaction = null;
            boolean hastransaction;
            try {
                hastransaction = ((TransactionManager)txManager).getTransaction()!=null;
            }
            catch (SystemException cantcheck) {
                // If the current transaction cannot be queried, the code treats it as absent, so
                // under container managed transactions a new one is begun.
                hastransaction = false;
            }
            /* Start transaction management */
            try {
                if(endpointNeedsCMT) {
                    // A transaction is begun only when the caller has none and an XAResource was
                    // supplied. With an existing transaction the call joins it, and nothing is
                    // started or enlisted here.
                    if(!hastransaction && res!=null) {
                        ((TransactionManager) txManager).begin();
                        Transaction tx = ((TransactionManager) txManager).getTransaction();
                        try {
                            // If enlisting returns false or throws, the finally block rolls back
                            // the new transaction and records a RollbackException. When enlisting
                            // threw, the outer catch then replaces that record with the thrown
                            // exception.
                            resourceEnlisted = tx.enlistResource(res);
                        }
                        finally {
                            if(!resourceEnlisted) {
                                tx.rollback();
                                systemException = new RollbackException("Unable to enlist XAResource "+res.getClass().getName()+"; rolling back transaction.");
                            }
                            else
                                startedTransaction = tx;
                        }
                    }
                }
                else { // CLT transactions
                    if(hastransaction) {
                        // Without container managed transactions, the caller's transaction is
                        // suspended for the call and resumed when the block is finished.
                        savedTransaction = ((TransactionManager) txManager).suspend();
                    }
                }
            }
            catch (Exception e) {
                // Setup errors are recorded rather than thrown, so construction completes and the
                // callers inspect the block afterwards.
                systemException = e;
            }

            // The class loader is swapped even when transaction setup failed, so finishing can
            // always restore it.
            savedClassLoader = Thread.currentThread().getContextClassLoader();
            
            /* Always set the classloader */
            Thread.currentThread().setContextClassLoader(factory.getClassLoader());
        }
    
        /**
         * Undoes prepareInvocation in order: the class loader first, then delist and commit of a
         * transaction begun here, then resume of a suspended one. Each failure overwrites
         * systemException, so only the last one is kept.
         */
        public void finishedMarshallingReturnValue()
        {
            Thread.currentThread().setContextClassLoader(savedClassLoader);
            if(startedTransaction!=null) {
                if(resourceEnlisted) {
                    try {
                        // The delist flag follows the status: TMFAIL when the transaction is
                        // marked rollback-only, as release does, and TMSUCCESS otherwise.
                        startedTransaction.delistResource(res,startedTransaction.getStatus()==Status.STATUS_MARKED_ROLLBACK? XAResource.TMFAIL : XAResource.TMSUCCESS);
                    }
                    catch (IllegalStateException e) {
                        systemException = e;
                    }
                    catch (SystemException e) {
                        systemException = e;
                    }
                }
                try {
                    // Commit is attempted even when delist failed. Under JTA, committing a
                    // rollback-only transaction rolls it back and throws, and that exception is
                    // recorded.
                    startedTransaction.commit();
                }
                catch (Exception e) {
                    systemException = e;
                }
            }
            if(savedTransaction!=null) {
                try {
                    ((TransactionManager) txManager).resume(savedTransaction);
                }
                catch (Exception e) {
                    systemException = e;
                }
            }
            super.finishedMarshallingReturnValue();
        }

        /**
         * The caller's transaction, suspended in prepareInvocation and resumed by
         * finishedMarshallingReturnValue.
         */
        Transaction savedTransaction;
        
        /**
         * Set only when this block began the transaction. Only this transaction is committed on
         * finishing, and getTransaction exposes it to release.
         */
        Transaction startedTransaction;

        /**
         * True only after res was enlisted in startedTransaction; it decides whether finishing
         * delists res.
         */
        boolean resourceEnlisted;

        InvocationBlock endpointInvocation;
        
        public Object invoke(Object params[])
        {
            return doInvocation(params);
        }
  
        protected ComponentTransactionManager getComponentTransactionManager()
        {
            return txManager;
        }
    
        /**
         * The instance argument is ignored. Each call builds a fresh block for objectid.
         * ib.failed() is examined whether invoke threw or returned, so a failure the block only
         * recorded is copied here too.
         */
        protected Object handleInvocation(Object instance, Object params[])
        {
            // Runs inside this block's transaction and class loader setup. The component call uses
            // a block that the factory builds for objectid and this block's selector.
            InvocationBlock ib = factory.createInvocationBlock(objectid,selector);
            Object o = null;
            try {
                o = ib.invoke(params);
            }
            catch (Throwable e) {
                userException = e;
            }
            finally {
                // Finished in every case, so the inner block's cleanup runs even when invoke
                // threw.
                ib.finishedMarshallingReturnValue();
            }
            if(ib.failed()) {
                userException = ib.getUserException();
                systemException = ib.getSystemException();
            }
            return o;
        }
  
        /**
         * Returns null when the call joined an existing transaction or ran without one, so release
         * then has nothing to mark rollback-only.
         */
        public Transaction getTransaction() {
            return startedTransaction;
        }
    }

        MessageEndpointHandler(XAResource res) {
            this.res = res;
        }

        /**
         * Dispatches by Method. Lifecycle and Object methods are handled here, and any other
         * method must be a listener method. A released endpoint or an inactive factory refuses
         * every call, equals and hashCode included.
         */
        public Object invoke(Object v, Method method, Object params[])
            throws Throwable
        {
            if(state==STATE_RELEASED)
                throw new javax.resource.spi.IllegalStateException("end point has been released");
            if(!epf_active)
                throw new javax.resource.spi.IllegalStateException("MessageEndpointFactory is not active");

            /* The equals and hashCode methods of java.lang.Object are never redirected to the endpoint;
              * they are answered by the proxy itself using identity.
              */
            if(method == beforeDeliveryMethod || method.equals(beforeDeliveryMethod)) {
                beforeDeliveryMethod = method;
                // Allowed only from ready, so a second beforeDelivery before afterDelivery is
                // refused.
                if(state!=STATE_READY)
                    throw new javax.resource.spi.IllegalStateException("bad state for operation: "+state);
                try {
                    state = STATE_BEFORE_DELIVERY_ACTIVE;
                    doBeforeDelivery((Method) params[0]);
                    state = STATE_BEFORE_DELIVERY_DONE;
                }
                finally {
                    // If doBeforeDelivery threw, state returns to ready and the endpoint can be
                    // used again. On success it stays at beforeDelivery done.
                    if(state == STATE_BEFORE_DELIVERY_ACTIVE)
                        state = STATE_READY;
                }
                return null;
            }
            else if(method == afterDeliveryMethod || method.equals(afterDeliveryMethod)) {
                afterDeliveryMethod = method;
                // afterDelivery is accepted after beforeDelivery, whether or not a listener call
                // came in between.
                if(state == STATE_BEFORE_DELIVERY_DONE || state == STATE_INVOCATION_DONE){
                    try {
                        state = STATE_AFTER_DELIVERY_ACTIVE;
                        doAfterDelivery();
                    }
                    finally {
                        // doAfterDelivery never changes state, so state returns to ready here even
                        // when it threw.
                        if(state==STATE_AFTER_DELIVERY_ACTIVE)
                            state = STATE_READY;
                    }
                }
                else
                    throw new javax.resource.spi.IllegalStateException("bad state for operation: "+state);
                return null;
            }
            else if(method == releaseMethod || method.equals(releaseMethod)) {
                releaseMethod = method;
                doRelease();
                return null;
            }
            else if(method == equalsMethod || method.equals(equalsMethod)) {
                equalsMethod = method;
                // Proxies are equal only to themselves, and the identity hash keeps hashCode
                // consistent with that.
                return new Boolean(v == params[0]);
            }
            else if (method == hashCodeMethod || method.equals(hashCodeMethod)) {
                hashCodeMethod = method;
                return new Integer(System.identityHashCode(v));
            }
            else {
                // A method not declared on the listener type fails with NoSuchMethodException
                // before any state change.
                validateListenerMethod(method);
                // Without beforeDelivery, each listener call is a self-contained delivery with its
                // own block, and state stays ready.
                if(state == STATE_READY)  { // Normal
                    try {
                        return doNormalDelivery(method,params);
                    }
                    finally {
                        state = STATE_READY;
                    }
                }
                else if(state == STATE_BEFORE_DELIVERY_DONE) {
                    try {
                        // Only one listener call is allowed per bracket. The finally sets end
                        // point method done even on failure, so a second call reaches the
                        // exception below.
                        return doDelivery(params);
                    }
                    finally {
                        state = STATE_INVOCATION_DONE;
                    }
                }
                else
                    throw new javax.resource.spi.IllegalStateException("bad state for operation: "+state);
            }
        }
        private Object doDelivery(Object[] params)
            throws Throwable
        {
            // Runs on the block from beforeDelivery, whose transaction stays open until
            // afterDelivery or release.
            Object o = invocation.invoke(params);
            handleException(invocation);
            return o;
        }
        
        /**
         * Rethrows a failed block's outcome. The user exception is thrown as is, and a runtime
         * system exception is thrown unwrapped. Any other Exception is wrapped in an EJBException,
         * and any other Throwable is thrown as is. A failed block with neither exception returns
         * normally.
         */
        private void handleException(InvocationBlock ib) throws Throwable
        {
            if(ib.failed()) {
                if(ib.getUserException()!=null)
                    throw ib.getUserException();
                else {
                    Throwable sex = ib.getSystemException();
                    if(sex!=null) {
                        if(sex instanceof RuntimeException) // Runtime exceptions are thrown unwrapped
                            throw sex;
                        else if (sex instanceof Exception) {
                            EJBException ex = new EJBException((Exception) sex);
                            ex.initCause(sex);
                            throw ex;
                        }
                        else throw sex;        /** hm. Not an exception. So we just throw it. */
                    }
                }
            }
        }
            
        private Object doNormalDelivery(Method method,Object params[])
            throws Throwable
        {
            // Creating the block already prepares the transaction and class loader, so the finally
            // must finish it even when setup failed.
            EndpointInvocationBlock ib = new EndpointInvocationBlock(method);
            Object o;
            try {
                // Setup failures recorded during construction are thrown here, before the listener
                // is called.
                handleException(ib);
                o = ib.invoke(params);
            }
            finally {
                ib.finishedMarshallingReturnValue();
            }
            // Checked again after finishing, so failures from the call or from delist, commit or
            // resume reach the caller.
            handleException(ib);
            return o;
        }
        private void doRelease()
            throws ResourceException
        {
            // Release from ready simply ends the endpoint, and release during an active step is
            // refused. Inside a bracket, a transaction begun by the block is marked rollback-only
            // and the block is finished, which delists with TMFAIL and makes the commit roll back.
            if(state==STATE_READY)
                state = STATE_RELEASED;
            else if (state==STATE_AFTER_DELIVERY_ACTIVE || state == STATE_BEFORE_DELIVERY_ACTIVE || state==STATE_INVOCATION_ACTIVE)
                    throw new javax.resource.spi.IllegalStateException("concurrent operation");
            else if (state == STATE_BEFORE_DELIVERY_DONE || state == STATE_INVOCATION_DONE) {
                try {
                    Transaction tx = invocation.getTransaction();
                    if(tx!=null)
                        tx.setRollbackOnly();
                }
                catch (Exception e) {
                    throw new ResourceException(e);
                }
                finally {
                    // The endpoint is released and the block finished even when marking
                    // rollback-only failed.
                    state=STATE_RELEASED;
                    invocation.finishedMarshallingReturnValue();
                }
            }
        }
        
        private void doAfterDelivery()
            throws ResourceException
        {
            try {
                // The system exception from before finishing is kept so that one raised by
                // finishing can be told apart by identity.
                Throwable listenerFailure = invocation.getSystemException();
                /** If the transaction was set to rollback, the InvocationBlock.finishedMarshallingReturnValue will
                    * also perform a rollback.
                    */
                invocation.finishedMarshallingReturnValue();
                // A failed delist, commit or resume is reported; the listener call threw its own.
                if(invocation.getSystemException()!=listenerFailure)
                    throw new ResourceException(invocation.getSystemException());
            }
            finally {
                // The current WorkUnit, if any, is told about the block even when finishing
                // failed. The block is then dropped, so the next beforeDelivery builds a new one.
                WorkUnit wu = WorkUnit.getCurrent();
                if(null!=wu)
                    wu.afterDelivery(invocation);
                invocation = null;
            }
        }
        private void doBeforeDelivery(Method listenerMethod)
            throws NoSuchMethodException,ResourceException
        {
            // An undeclared method is refused before any transaction work, and invoke then resets
            // state to ready.
            validateListenerMethod(listenerMethod);
            invocation = new EndpointInvocationBlock(listenerMethod);
            // On setup failure the block is finished at once, which restores the class loader and
            // any suspended transaction, and the error surfaces as a ResourceException.
            if(invocation.failed()) {
                invocation.finishedMarshallingReturnValue();
                throw new ResourceException(invocation.getSystemException());
            }
            else {
                // Only a successfully prepared block is passed to the current WorkUnit's
                // beforeDelivery.
                WorkUnit wu = WorkUnit.getCurrent();
                if(null!=wu)
                    wu.beforeDelivery(invocation);
            }
        }
    }

    private void validateListenerMethod(Method method)
        throws NoSuchMethodException
    {
          /* Only allow calling methods that are declared on the message listener type. */
          /* Java Reflection has the annoying habit of referring to the same method
        * with different method objects. Weak. Very weak. So instead we must manually check.
        * Sigh.
        */
        boolean found = false;
        // Method.equals compares declaring class, name, parameter types and return type.
        // getDeclaredMethods omits inherited methods, so a method declared only on a
        // superinterface of the listener type is refused.
        Method methods[] = messageListenerClass.getDeclaredMethods();
        for(int i=0;i<methods.length;i++)
            if(method.equals(methods[i])) {
                found = true;
                break;
            }
        if(!found)
            throw new NoSuchMethodException(method.toString());
    }

    public boolean isDeliveryTransacted(Method listenerMethod)
        throws NoSuchMethodException
    {
        validateListenerMethod(listenerMethod);
        if(!endpointNeedsCMT)
            return false;
        // Asked only when container managed transactions are on. The factory decides per method,
        // using the cached selector.
        return factory.requiresTransaction(objectid,getSelector(listenerMethod));
    }

    /** Marks this MessageEndpointFactory as inactive; it cannot be activated again.
      */
    public void deactivated()
    {
        epf_active = false;
    }
}
