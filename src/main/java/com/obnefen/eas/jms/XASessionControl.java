/*
 * Runs a session's acknowledgements and sends inside the JTA transaction of the
 * TransactionManager. When a consumed message needs acknowledging or a produced message arrives,
 * the current transaction is looked up. If there is none, a short one is begun, the single step is
 * performed and the transaction is committed, or rolled back if the step failed. If one exists,
 * the step joins it, unless it is marked rollback-only. Session-level commit, rollback and
 * acknowledge always throw, and ctrl supplies the acknowledge mode outside a transaction.
 */
package com.obnefen.eas.jms;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.TransactionInProgressException;
import javax.transaction.RollbackException;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

import org.apache.log4j.Category;

final class XASessionControl extends AbstractSessionControl {

    private static Category log = Category.getInstance(XASessionControl.class.getName());

    TransactionManager tm;
    AbstractSessionControl ctrl;

    XASessionControl(SessionImpl sess, TransactionManager tm, AbstractSessionControl ctrl) {
        super(sess);
        this.tm = tm;
        this.ctrl = ctrl;
    }

	/**
	 * recover is a no-op only outside a transaction when ctrl is not transacted; every other case
	 * throws.
	 */
	void recover() throws JMSException {

        if(!transactionInProgress() && ctrl.getAcknowledgeMode() != Session.SESSION_TRANSACTED){
            return;
        }
        throw new javax.jms.IllegalStateException("calling recover on an XASession");
    }


	boolean getTransacted(){

        return true;
    }

    /**
     * Inside a transaction each consumed message is acknowledged at once as part of it, so the
     * mode reported is AUTO_ACKNOWLEDGE.
     */
    int getAcknowledgeMode() throws JMSException{

		if(transactionInProgress()){
            return Session.AUTO_ACKNOWLEDGE;
		}
		else{
            return ctrl.getAcknowledgeMode();
		}
	}

    void beforeConsumption(MessageImpl msg){
    }

    /**
     * Any transaction manager failure surfaces as a JMSException through Util.translate.
     */
    private boolean transactionInProgress() throws JMSException
    {
        try {
            if (tm.getTransaction() != null) {
                return true;
            }
            return false;
        }
        catch (Exception ex) {
            throw Util.translate(ex);
        }

    }

    void afterConsumption(final MessageImpl msg) throws JMSException{


        final Transaction tx;
        try {
            tx = tm.getTransaction();

        }
        catch (Exception ex) {
            throw Util.translate(ex);
        }
        // With no transaction, the acknowledgement gets one of its own and so takes effect right
        // away; a commit failure is only translated, because it follows an ack that succeeded.
        if(tx == null){
            try {
                tm.begin();
            }
            catch (Exception ex) {
                throw Util.translate(ex);
            }
            try{
                doAfterConsumption(msg);
            }
            catch(Exception ex){
                // A failed ack rolls the transaction back; only a successful one is committed.
                rollbackQuietly();
                throw ex;
            }
            try {
                tm.commit();
            }
            catch (Exception ex) {
                throw Util.translate(ex);
            }
        }
        else{ // tx != null
            try {

                // A transaction marked rollback-only would lose the acknowledgement, so none is
                // made; instead, once the transaction completes, whatever its outcome, the message
                // is handed back to the connection for redelivery.
                if(tx.getStatus() == javax.transaction.Status.STATUS_MARKED_ROLLBACK){
                    // transaction is marked for roll back
                    if(log.isDebugEnabled()){
                        log.debug("rolling back -- register synchronization");
                    }

                    final ConnectionImpl conn = this.getConnection();

                    tx.registerSynchronization(
                            new Synchronization() {
                            public void beforeCompletion() {
                            }
                            public void afterCompletion(int state) {
                                if(log.isDebugEnabled()){
                                    log.debug("retransmission of " + msg);
                                }
                                // Fetches the provider session first; if that fails, the message
                                // is still passed to reconsumeMessage.
                                try{
                                    conn.getJMSProviderSession();
                                }
                                catch(JMSException jex){
                                    // no provider connection, carry on
                                }
                                conn.reconsumeMessage(msg);
                            }
                    });
                    return;
                }
            }
            catch (RollbackException ex) {
                throw Util.translate(ex);
            }
            catch (SystemException ex) {
                throw Util.translate(ex);
            }
            // With an active transaction, the acknowledgement is performed while that transaction
            // is current.
            doAfterConsumption(msg);
        }
    }


    /**
     * Rolls back the short transaction begun for a step that failed; the step's own exception is
     * the one the caller gets, so a failed rollback is only logged.
     */
    private void rollbackQuietly()
    {
        try {
            tm.rollback();
        }
        catch (Exception rex) {
            log.error("cannot roll back transaction", rex);
        }
    }

    private void doAfterConsumption(MessageImpl msg) throws JMSException
    {
        // Exactly one of the two arrays is set, holding the single ack ID, and no messages are
        // passed.
        long [] qacks = null;
        long [] tacks = null;
        if(msg.isTopicMessage()){
             tacks = new long[1];
             tacks[0] = msg.getJMSWireMessage().getAckID();
        }
        else{
            qacks = new long[1];
            qacks[0] = msg.getJMSWireMessage().getAckID();
        }

        perform(null, qacks, tacks);
    }






    void messageFromProducer(JMSWireMessage msg) throws JMSException
    {
        Transaction tx;
        try {
            tx = tm.getTransaction();
        }
        catch (Exception ex) {
            throw Util.translate(ex);
        }
        if(tx == null){
            try {
                tm.begin();
            }
            catch (Exception ex) {
                throw Util.translate(ex);
            }
            try{
                doMessageFromProducer(msg, tx);
            }
            catch(Exception ex){
                rollbackQuietly();
                throw ex;
            }
            try {
                tm.commit();
            }
            catch (Exception ex) {
                throw Util.translate(ex);
            }
        }
        else{
            try {

                // A message produced into a transaction marked rollback-only is dropped without
                // being performed.
                if(tx.getStatus() == javax.transaction.Status.STATUS_MARKED_ROLLBACK){
                    // transaction is marked for roll back
                    return;  // DISCARDED
                }
            }
            catch (SystemException ex) {
                throw Util.translate(ex);
            }
            // The send is performed while the caller's transaction is current.
            doMessageFromProducer(msg, tx);
        }
    }











    void doMessageFromProducer(JMSWireMessage msg, Transaction tx) throws JMSException
    {

        perform(new JMSWireMessage[]{msg}, (long[]) null, (long[]) null);
    }

    /**
     * The exception type tells the caller whether a JTA transaction is active; either way this
     * session cannot commit on its own.
     */
    void commit() throws JMSException
    {
        if(transactionInProgress()){
            throw new TransactionInProgressException("calling commit on an XASession");
		}
		else{
            throw new javax.jms.IllegalStateException("calling commit on an XASession");
		}
    }

    void rollback() throws JMSException
    {

        if(transactionInProgress()){
            throw new TransactionInProgressException("calling rollback on an XASession");
		}
		else{
            throw new javax.jms.IllegalStateException("calling commit on an XASession");
		}
    }

    /**
     * Acknowledgement happens in afterConsumption, so an explicit acknowledge always throws.
     */
    void acknowledge(MessageImpl msg) throws JMSException
    {
		if(transactionInProgress()){
            throw new TransactionInProgressException("calling rollback on an XASession");
		}
		else{
            throw new javax.jms.IllegalStateException("calling commit on an XASession");
		}
    }

    boolean isXAAware()
    {
        return true;
    }

}
