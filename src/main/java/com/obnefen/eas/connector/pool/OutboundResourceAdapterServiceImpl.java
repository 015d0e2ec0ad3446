/*
 * Brokers outbound connections for one connector. allocateConnection reads the current
 * transaction, lets a pool strategy (chosen from the adapter's transaction support level) find or
 * create a managed connection controller, then wraps the adapter's user connection in a
 * ResourceHandleImpl that is enlisted and reported to the component transaction manager. Released
 * controllers are prepared for reuse and kept in the shared freeManagedConnections set, and
 * controllers that fail preparation are destroyed. Transactional strategies also remember, per
 * transaction, the shareable controllers bound to it, so later shareable requests in that
 * transaction with equal subject and request info get the same controller until the transaction
 * completes. The inner strategy classes work on the outer instance's set and txSupport.
 */
package com.obnefen.eas.connector.pool;

import com.obnefen.eas.api.comm.InvocationBlock;
import com.obnefen.eas.api.metamodel.Connector;
import com.obnefen.eas.api.metamodel.ResourceReference;
import com.obnefen.eas.api.service.ComponentTransactionManager;
import com.obnefen.eas.api.service.OutboundResourceAdapterService;
import com.obnefen.eas.connector.kernlet.ManagedConnectionFactoryController;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import javax.resource.ResourceException;
import javax.resource.spi.ApplicationServerInternalException;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.security.auth.Subject;
import javax.transaction.RollbackException;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

import org.apache.log4j.Category;

/**
 * Implementation of the OutboundResourceAdapterService interface.
 */

public class OutboundResourceAdapterServiceImpl implements OutboundResourceAdapterService
{
    /**
     * Debug messages are built only after isDebugEnabled, so the StringBuffer work is skipped when
     * debug is off.
     */
    private static final Category         log                            = Category.getInstance(OutboundResourceAdapterServiceImpl.class);

    /**
     * Source of the connector metadata, connection definition, managed connection factory and
     * connection factories.
     */
    private ManagedConnectionFactoryController controller;
    /**
     * The Connector definition
     */
    Connector connector;

    /**
     * Holds AbstractManagedConnectionController objects released to the pool and ready for reuse;
     * every read and write synchronizes on the set itself, because strategies add and remove from
     * any calling thread.
     */
    private Set                           freeManagedConnections;                                               
    /**
     * Cast to TransactionManager to read the current transaction, and told about each new resource
     * handle.
     */
    private ComponentTransactionManager            txManager;
    /**
     * Cached once in the constructor; decides both the pool strategy and which controller subclass
     * is built for new connections.
     */
    private String                                 txSupport;

    /**
     * Set once in the constructor and shared with every ResourceHandleImpl this service creates.
     */
    private PoolStrategy 					poolStrategy;

    /**
     * constructor
     */
    public OutboundResourceAdapterServiceImpl(ManagedConnectionFactoryController controller,ComponentTransactionManager txManager) 
    {
        
        this.controller = controller;
        this.connector = controller.getConnector();
        this.freeManagedConnections = new HashSet();        
        this.txManager = txManager;

        // Must follow the connector assignment above, since getTransactionSupportLevel reads
        // connector.
        txSupport = getTransactionSupportLevel();
        
        // The XA and local strategies both inherit everything from TxPoolStrategy, so they behave
        // the same here; only the no-transaction strategy never shares controllers.
        if (TX_SUPPORT_XA_TRANSACTION.equals(txSupport))
            poolStrategy = new XAPoolStrategy();
        else if (TX_SUPPORT_LOCAL_TRANSACTION.equals(txSupport))
            poolStrategy = new LocalTxPoolStrategy();
        else if (TX_SUPPORT_NO_TRANSACTION.equals(txSupport))
            poolStrategy = new NoTxPoolStrategy();
    }
    
    

    /**
     * Reads the level from the connector's outbound resource adapter on each call; the constructor
     * keeps its result in txSupport.
     */
    public String getTransactionSupportLevel()
    {
        return connector.getOutboundResourceAdapter().getTransactionSupportLevel();        
    }


    public Class getConnectionFactoryInterface() 
    {
        return controller.getConnectionDefinition().getConnectionFactoryInterface();
    }


    /**
     * Both methods hand the controller to the strategy; with the shown strategies, release
     * prepares it for reuse and pools it, while destroy always destroys it.
     */
    protected void releaseToPool(AbstractManagedConnectionController mcc)
    {
        poolStrategy.releaseToPool(mcc);
    }
    
    protected void destroyFromPool(AbstractManagedConnectionController mcc)
    {
        poolStrategy.destroyFromPool(mcc);
    }

    /**
     * The same manager passed to the constructor.
     */
    protected ComponentTransactionManager getComponentTXManager()
    {
        return txManager;
    }

    /**
     * Delegates to the controller, which builds the factory for the given resource reference.
     */
    public Object createConnectionFactory(ResourceReference ref) throws ResourceException 
    {
        if (log.isDebugEnabled())
            log.debug("createConnectionFactory");
        
        return this.controller.createConnectionFactory(ref);
    }

    public ManagedConnectionFactory getManagedConnectionFactory()
    {
        return this.controller.getManagedConnectionFactory();
    }

    /**
     * Returns the adapter's connection object, already wrapped in a handle, enlisted in the
     * current transaction and registered with the component transaction manager.
     */
    public Object allocateConnection(ManagedConnectionFactory mcf,
            ConnectionRequestInfo cri,
            Subject subject,
            ResourceReference ref) throws ResourceException
    {
        if (log.isDebugEnabled())
            log.debug(new StringBuffer("allocateConnection: ")
                .append("managedConnectionFactory=")
                .append(mcf)
                .append(", connectionRequestInfo=")
                .append(cri)
                .toString());

        // Read once so that the strategy lookup and the enlistment use the same transaction; tx is
        // null when none is active.
        Transaction tx = currentTransaction();
                
        // Only the exact string "Shareable" counts: a null scope, "Unshareable" or "shareable" in
        // lower case all make the request unshareable.
        boolean isShareable = "Shareable".equals(ref.getSharingScope());
        AbstractManagedConnectionController mcc = null;
        Object connection = null;
        try
        {
            // With a transaction and a shareable request, a transactional strategy may return a
            // controller that already serves this transaction; otherwise a free pooled controller
            // with equal subject and request info, or a new one.
            mcc = poolStrategy.createOrReuseManagedConnectionController(tx, mcf, cri, subject, isShareable);
            
            // If this throws, connection stays null and the finally block below decides whether
            // mcc is destroyed.
            connection = createUserConnection(tx, mcc, subject, cri, mcf, isShareable); 
            return connection;
        }
        catch (ResourceException e)
        {
            // Logged only at debug level and rethrown unchanged.
            if (log.isDebugEnabled())
                log.debug("allocateConnection(): FAILED", e);
            
            throw e;
        }
        catch (RuntimeException e)
        {    
            if (log.isDebugEnabled())
                log.debug("allocateConnection(): FAILED", e);
            
            throw e;
        }
        finally
        {
            // A controller this request created or took from the pool is destroyed when no
            // connection came of it; one that the transaction shares stays with the transaction.
            if (connection == null && mcc != null && !(mcc.isTransactional() && tx != null && isShareable))
                destroyFromPool(mcc);
        }
    }

    /**
     * Template for the strategies: createOrReuse first asks the subclass for a controller to share
     * and only on a miss creates one, which itself prefers a matching free controller over a new
     * managed connection.
     */
    abstract class BasePoolStategy implements PoolStrategy
    {

        public AbstractManagedConnectionController 
            createOrReuseManagedConnectionController(
                    Transaction tx,
                    ManagedConnectionFactory mcf,
                    ConnectionRequestInfo cri,
                    Subject subject,
                    boolean isShareable) throws ResourceException {

            
            // Null means the subclass has nothing to share for this request.
            AbstractManagedConnectionController mcc = 
                findExistingManagedConnectionController(tx, mcf, cri, subject, isShareable);
            
            if (mcc == null)
                mcc = createManagedConnectionController(tx, mcf, cri, subject, isShareable);    
          
            return mcc;
        }
        
        /**
         * Builds the controller subclass matching txSupport around either a reused free controller
         * or a managed connection newly created from mcf.
         */
        AbstractManagedConnectionController createManagedConnectionController(
                Transaction tx,
                ManagedConnectionFactory mcf,
                ConnectionRequestInfo cri,
                Subject subject,
                boolean isShareable) throws ResourceException 
        {            
            // A connection released to the pool with the same subject and request info is taken
            // before a new one is allocated.
            synchronized (freeManagedConnections)
            {
                for (Iterator i = freeManagedConnections.iterator(); i.hasNext();)
                {
                    AbstractManagedConnectionController free = (AbstractManagedConnectionController) i.next();
                    if (PoolUtil.subjectEquals(free.getSubject(), subject) &&
                        PoolUtil.criEquals(free.getConnectorRequestInfo(), cri))
                    {
                        // Removing through the iterator while holding the set's lock gives each
                        // free controller to exactly one caller.
                        i.remove();
                        return free;
                    }
                }
            }

            // Reached only when no free controller matched; adapter errors surface as
            // ResourceException to the caller.
            ManagedConnection managedConnection = PoolUtil.allocateNewManagedConnection(mcf, cri, subject);
            
            AbstractManagedConnectionController result = null;
            
            // Mirrors the strategy choice in the constructor, so an XA service builds XA
            // controllers, and so on.
            if (TX_SUPPORT_XA_TRANSACTION.equals(txSupport))
                result = new XAManagedConnectionController(OutboundResourceAdapterServiceImpl.this,
                                                     managedConnection);            
            else if (TX_SUPPORT_LOCAL_TRANSACTION.equals(txSupport))
                result = new LocalTxManagedConnectionController(OutboundResourceAdapterServiceImpl.this,
                                                          managedConnection);
            else if (TX_SUPPORT_NO_TRANSACTION.equals(txSupport))
                result = new NoTxManagedConnectionController(OutboundResourceAdapterServiceImpl.this,
                                                       managedConnection);
            
            // Subject and request info are stored so that the free-set scan above and the
            // shareable lookup can match later requests against this controller.
            if (result != null)
            {
                result.setSubject(subject);
                result.setConnectionRequestInfo(cri);
            }
            
            return result;
        }

        
        /**
         * Hook for subclasses; returning null makes createOrReuse fall back to
         * createManagedConnectionController.
         */
        protected abstract AbstractManagedConnectionController
            findExistingManagedConnectionController(
                    Transaction tx,
                    ManagedConnectionFactory mcf,
                    ConnectionRequestInfo cri,
                    Subject subject,
                    boolean isShareable) throws ResourceException;


        /**
         * Redeclared from PoolStrategy so each concrete strategy must supply its own version.
         */
        public abstract void activateResourceHandle(ResourceHandleImpl rh, Transaction tx) 
        throws ResourceException, SystemException, RollbackException;

        public abstract void deactivateResourceHandle(ResourceHandleImpl rh, Transaction tx, boolean suspend) 
        throws ResourceException, SystemException, RollbackException;


        public abstract void releaseToPool(AbstractManagedConnectionController mcc);
        
        public abstract void destroyFromPool(AbstractManagedConnectionController mcc);

        
    }
    
    /**
     * Strategy without transactions: nothing is ever shared, so each request gets a free matching
     * controller or a new one, and activation and deactivation only log.
     */
    class NoTxPoolStrategy extends BasePoolStategy
    {
        public void activateResourceHandle(ResourceHandleImpl rh, Transaction tx) 
        throws ResourceException
        {
            if (log.isDebugEnabled())
                log.debug(new StringBuffer("activateResourceHandle(); rh=")
                    .append(rh)
                    .append(", tx=")
                    .append(tx)
                    .toString());            
            
            // Nothing to do
        }
        
        public void deactivateResourceHandle(ResourceHandleImpl rh, Transaction tx, boolean suspend) 
        throws ResourceException
        {
            if (log.isDebugEnabled())
                log.debug(new StringBuffer("deactivateResourceHandle(); rh=")
                    .append(rh)
                    .append(", tx=")
                    .append(tx)
                    .append(", suspend=")
                    .append(suspend)
                    .toString());            
            
            // Nothing to do
        } 
        
        
        public void releaseToPool(AbstractManagedConnectionController mcc)
        {
            if (log.isDebugEnabled())
                log.debug(new StringBuffer("NoTX->releaseToPool(): managedConnectionController=")
                    .append(mcc)
                    .toString());
            
            try
            {
                // Preparation comes before adding, so every controller in the free set has already
                // been reset; if it throws, the controller is destroyed instead of pooled.
                mcc.prepareForReuse();
                synchronized (freeManagedConnections)
                {
                    freeManagedConnections.add(mcc);
                }
            }
            catch (Exception e)
            {
                log.warn("NoTxPool.releaseToPool() failed to prepare managed connection for reuse", e);
                
                mcc.destroy();
            }
        }
        
        /**
         * Destroys the controller; it is not added to the free set.
         */
        public void destroyFromPool(AbstractManagedConnectionController mcc)
        {
            mcc.destroy();
        }
        
        protected AbstractManagedConnectionController
            findExistingManagedConnectionController(
                    Transaction tx,
                    ManagedConnectionFactory mcf,
                    ConnectionRequestInfo cri,
                    Subject subject,
                    boolean isShareable) throws ResourceException
        {
            // No sharing without transactions, so every request goes to
            // createManagedConnectionController.
            return null;
        }
    }
    
    /**
     * Strategy for XA and local transactions: keeps the shareable controllers of each live
     * transaction so requests in that transaction can share one managed connection.
     */
    class TxPoolStrategy extends BasePoolStategy
    {
        /**
         * Maps Transaction to an ArrayList of shareable controllers; locks are always taken map
         * first, then list.
         */
        Hashtable tx2shareablemcc = new Hashtable();

        /**
         * Makes sure the handle runs on a controller suited to tx and enlists that controller.
         */
        public void activateResourceHandle(ResourceHandleImpl rh, Transaction tx) 
        throws SystemException, RollbackException, ResourceException
        {
            if (log.isDebugEnabled())
                log.debug(new StringBuffer("TX-activateResourceHandle(); rh=")
                    .append(rh)
                    .append(", tx=")
                    .append(tx)
                    .toString());                        
            
            AbstractManagedConnectionController mcc = rh.getManagedConnectionController();
            // An unshareable handle, or one whose controller no longer has it associated, gets a
            // controller through createOrReuse; for an unshareable handle that lookup skips
            // sharing and takes a free or new controller.
            if (!rh.isShareable() || !mcc.isAssociated(rh))
            {
                AbstractManagedConnectionController newMcc =
                    createOrReuseManagedConnectionController(tx,
                                                             rh.getManagedConnectionFactory(),
                                                             rh.getConnectorRequestInfo(),
                                                             rh.getSubject(),
                                                             rh.isShareable());
                
                // When createOrReuse returns the handle's own controller (found in the
                // transaction's list), no re-association is needed.
                if (newMcc != mcc)
                {
                    newMcc.associateUserHandle(rh);
                    mcc = newMcc;                    
                }
            }
            else if (tx != null) 
            {
                // A shareable handle still on its controller makes that controller shareable for
                // tx, so later requests in tx can find it.
                registerSharableConnectionController(tx, mcc);
            }

            // Runs on every path, with the controller the handle now uses; tx may be null here.
            mcc.enlist(tx);
        }

        public void deactivateResourceHandle(ResourceHandleImpl rh, Transaction tx, boolean suspend) 
        throws SystemException, RollbackException, ResourceException
        {
            if (log.isDebugEnabled())
                log.debug(new StringBuffer("deactivateResourceHandle(); rh=")
                    .append(rh)
                    .append(", tx=")
                    .append(tx)
                    .append(", suspend=")
                    .append(suspend)
                    .toString());            
            
            // Delists the handle's current controller; suspend is passed through unchanged.
            rh.getManagedConnectionController().delist(tx, suspend);
        }


        /**
         * Same as the no-transaction strategy: reset, then pool; on failure, destroy.
         */
        public void releaseToPool(AbstractManagedConnectionController mcc)
        {
            if (log.isDebugEnabled())
                log.debug(new StringBuffer("TX->releaseToPool(): managedConnectionController=")
                    .append(mcc)
                    .toString());
            
            try
            {
                mcc.prepareForReuse();
                synchronized (freeManagedConnections)
                {
                    freeManagedConnections.add(mcc);
                }
            }
            catch (Exception e)
            {
                log.warn("TxPoolStrategy.releaseToPool() failed to prepare managed connection for reuse", e);
                
                mcc.destroy();
            }
        }
        
        /**
         * Always destroys; a destroyed controller is never added to the free set.
         */
        public void destroyFromPool(AbstractManagedConnectionController mcc)
        {
            if (log.isDebugEnabled())
                log.debug(new StringBuffer("TX->destroyFromPool(): managedConnectionController=")
                    .append(mcc)
                    .toString());
            
            mcc.destroy();
        }
        
        /**
         * After the base class creates or takes a free controller, a shareable request inside a
         * transaction registers it, so the next shareable request in that transaction with equal
         * subject and request info finds it.
         */
        AbstractManagedConnectionController createManagedConnectionController(
                Transaction tx,
                ManagedConnectionFactory mcf,
                ConnectionRequestInfo cri,
                Subject subject,
                boolean isShareable) throws ResourceException 
        {        
            AbstractManagedConnectionController mcc = 
                super.createManagedConnectionController(tx, mcf, cri, subject, isShareable);
            
            if (isShareable && tx != null)
                registerSharableConnectionController(tx, mcc);
            
            return mcc;
        }
        
        /**
         * The first controller registered for a transaction creates its list and registers a
         * single TxSync; later ones only append to the list.
         */
        void registerSharableConnectionController(
                Transaction tx,
                AbstractManagedConnectionController mcc) throws ResourceException 
        {
            synchronized (tx2shareablemcc)
            {
                ArrayList mccList = (ArrayList) tx2shareablemcc.get(tx);

                if (mccList == null)
                {
                    mccList = new ArrayList();
                    tx2shareablemcc.put(tx, mccList);
                    try
                    {
                        tx.registerSynchronization(new TxSync(tx));
                    }
                    catch (Exception e)
                    {
                        // The entry is removed so the next call creates the list and tries
                        // registration again; the new ResourceException carries only the original
                        // message.
                        tx2shareablemcc.remove(tx);
                        throw new ResourceException(new StringBuffer("Unable to register Transaction Synchronization: ").append(e.getMessage()).toString());
                    }
                }

                // The list lock is taken inside the map lock, the same order
                // findShareableConnectionController uses.
                synchronized (mccList)
                {
                    mccList.add(mcc);
                }
            }
        }
        
        protected AbstractManagedConnectionController
            findExistingManagedConnectionController(
                    Transaction tx,
                    ManagedConnectionFactory mcf,
                    ConnectionRequestInfo cri,
                    Subject subject,
                    boolean isShareable) throws ResourceException
        {                  
            // Both a transaction and a shareable request are needed before any sharing is tried.
            if (tx == null)
                return null;
            
            if (!isShareable)
                return null;
            
            return findShareableConnectionController(tx, cri, subject);
        }
            
        /**
         * Reads the transaction's list under the map lock, then scans it under the list lock and
         * returns the first controller with equal subject and request info. For example, with
         * controllers A (cri X) and B (cri Y) registered, a request with cri Y gets B, and one
         * with cri Z gets null.
         */
        protected AbstractManagedConnectionController
            findShareableConnectionController(
                    Transaction tx, 
                    ConnectionRequestInfo cri, 
                    Subject subject) 
        {
            
            ArrayList   mccList = null;
            synchronized (tx2shareablemcc) 
            {
                mccList = (ArrayList) tx2shareablemcc.get(tx);
            }
            
            if (mccList == null )
                return null;
            
            synchronized (mccList)
            {               
                for (Iterator i = mccList.iterator(); i.hasNext();) 
                {
                    AbstractManagedConnectionController mcc = (AbstractManagedConnectionController) i.next();
                    
                    if (PoolUtil.subjectEquals(mcc.getSubject(), subject) &&
                        PoolUtil.criEquals(mcc.getConnectorRequestInfo(), cri)) 
                    {
                        return mcc;
                    }
                }
            }
            
            return null;
        }



        /**
         * Removes the transaction's list of shareable controllers once the transaction ends,
         * whatever its status, so no later request can share them; the controllers themselves are
         * not touched here.
         */
        class TxSync implements Synchronization 
        {        
            Transaction tx;

            TxSync(Transaction tx) 
            {
                this.tx = tx;
            }

            /**
             * Work is done only after completion, not before.
             */
            public void beforeCompletion()
            {
                // nothing to do.
            }
            
            public void afterCompletion(int status)
            {
                tx2shareablemcc.remove(tx);
            }
        }
    }
    
    /**
     * Adds nothing to TxPoolStrategy.
     */
    class LocalTxPoolStrategy extends TxPoolStrategy
    {
        
    }
    
    /**
     * Adds nothing to TxPoolStrategy.
     */
    class XAPoolStrategy extends TxPoolStrategy
    {
        
    }
    
    /**
     * Reads the invocation block bound to the current thread and returns its instance key; with no
     * block, or a null key, it logs a warning with a stack trace and returns null. The Throwable
     * is only for the logged trace and is never thrown.
     */
    protected Object getCurrentInstanceKey()
    {            
        Object instanceKey = null;
        InvocationBlock currentInvocation = (InvocationBlock) InvocationBlock.currentInvocationBlock.get();

        if (currentInvocation != null) 
        {
            instanceKey = currentInvocation.getInstanceKey();
            
            if (log.isDebugEnabled())
                log.debug(new StringBuffer("getCurrentInvocationBlock(): currentInvocation.instance=").
                        append(instanceKey).
                        toString());

            if (instanceKey == null) 
            {            
                String msg = "NO InvocationBlock.getInstanceKey() = NULL";
                log.warn(msg, new Throwable("TRACE"));                        
            }
        }
        else
        {
            String msg = "connectionCreated: NO CURRENT InvocationBlock";
            log.warn(msg, new Throwable("TRACE"));            
        }
        
        return instanceKey;
    }

    /**
     * Any failure, including the cast of txManager to TransactionManager, is wrapped in
     * ApplicationServerInternalException; a null result means no transaction is active.
     */
    protected Transaction currentTransaction() throws ResourceException
    {
        Transaction tx = null;
        
        try
        {
            tx = ((TransactionManager) txManager).getTransaction();
        }
        catch (Exception e)
        {
            throw new ApplicationServerInternalException("Unable to get current trasnaction from TransactionManager", e);
        }
        
        return tx;
    }

    /**
     * Order matters: the user connection is obtained, wrapped in a handle tied to mcc, and
     * enlisted; only after a successful enlistment is the handle added to mcc and reported to the
     * transaction manager. On failure, allocateConnection's finally block decides whether mcc is
     * destroyed.
     */
    protected Object createUserConnection(Transaction currentTX,
            AbstractManagedConnectionController mcc,
            Subject subject,
            ConnectionRequestInfo cri,
            ManagedConnectionFactory mcf,
            boolean connectionIsShareable) 
    throws ResourceException
    {
        if (log.isDebugEnabled())
            log.debug(new StringBuffer("createUserConnection(): BEGIN")
                .append("; transaction=")
                .append(txSupport)
                .append(", currentTX=")
                .append(currentTX)
                .append(", ")
                .append("managedConnectionController=")
                .append(mcc)
                .toString());
        
        ManagedConnection mc = mcc.getManagedConnection();
        Object result = null;
        
        try
        {                    
            if (log.isDebugEnabled())
                log.debug(new StringBuffer("createUserConnection(): Getting user-connection; mc=")
                    .append(mc)
                    .toString());
                                         
            
            // The adapter hands out a new connection object on the managed connection for this
            // subject and request info.
            result = mc.getConnection(subject, cri);
            
            if (log.isDebugEnabled())
                log.debug(new StringBuffer("createUserConnection(): user-connection=")
                    .append(result)
                    .toString());
            
            ResourceHandleImpl resourceHandle = 
                new ResourceHandleImpl(poolStrategy, result, subject, cri, mcf, connectionIsShareable);
                
            // set key before connection is enlisted!
            resourceHandle.setInstanceKey(getCurrentInstanceKey());
            resourceHandle.setManagedConnectionController(mcc);
            
            try 
            {
                // Failures of any type are wrapped in ResourceException with the cause attached,
                // so callers see a single exception type.
                mcc.enlist(currentTX);                        
            }
            catch (Exception e)
            {
                ResourceException re = 
                    new ResourceException(new StringBuffer("Unable to enlist resource: ").append(e.getMessage()).toString(), e);
                
                throw re;                        
            }                    

            // Added only after enlistment succeeded, so a failed enlistment leaves mcc without
            // this handle.
            mcc.addResourceHandle(resourceHandle);
                      
            // notify Component Transaction Manager.
            txManager.connectionCreated(resourceHandle);
                        
            return result;
        }
        catch (ResourceException e)
        {
            // Logged at warn level and rethrown unchanged to allocateConnection.
            log.warn("use(): Failed to get user-connection", e);
            throw e;
        }
        catch (RuntimeException e)
        {            
            log.warn("use(): Failed to get user-connection", e);            
            throw e; 
        }
    }
    
    
    
}
