/*
 * Buffers a transacted session's work until the session ends it. Consumed messages are sorted by
 * delivery mode, and produced wire messages are held instead of being sent. commit passes the
 * persistent messages' ack IDs, split into queue and topic lists, together with every held
 * outgoing message to perform in one call. rollback hands every consumed message back to the
 * connection for redelivery and drops the outgoing ones. Both clear all three lists, so each
 * transaction starts empty.
 */
package com.obnefen.eas.jms;

import java.util.ArrayList;
import java.util.List;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.TransactionRolledBackException;

import org.apache.log4j.Category;

final class TransactedSessionControl extends AbstractSessionControl
{
    TransactedSessionControl(SessionImpl sess)
    {
        super(sess);
    }

	/**
	 * In a transacted session redelivery comes from rollback, so recover always throws.
	 */
	void recover() throws JMSException {
        throw new javax.jms.IllegalStateException("calling recover on a transacted session");
    }

	boolean getTransacted() {
        return true;
	}

	int getAcknowledgeMode()
	{
		return Session.SESSION_TRANSACTED;
	}


    List nonpersistentConsumedMessageImpls = new ArrayList();
    List persistentConsumedMessageImpls = new ArrayList();
    List outgoingJMSWireMessages = new ArrayList();

    static Category log = Category.getInstance(
	    TransactedSessionControl.class.getName());

    void beforeConsumption(MessageImpl impl) {

    }

    /**
     * Only the persistent list yields acknowledgements at commit; transient messages are kept just
     * so a rollback can hand them back for redelivery.
     */
    void afterConsumption(MessageImpl impl) {
        if (impl.getJMSDeliveryMode() == DeliveryMode.PERSISTENT) {
            log.debug("TransactedSessionControl::afterConsumption PERSISTENT");
            persistentConsumedMessageImpls.add(impl);
        } else {
            log.debug("TransactedSessionControl::afterConsumption TRANSIENT");
            nonpersistentConsumedMessageImpls.add(impl);
        }
    }

    /**
     * Nothing is sent here: the message waits in the list until commit sends it or rollback
     * discards it.
     */
    void messageFromProducer(JMSWireMessage msg)
    {  outgoingJMSWireMessages.add(msg);
    }

    void commit() throws JMSException
    {
        try {
            int count = persistentConsumedMessageImpls.size();
            log.debug("commit " + count + " acks, "  + outgoingJMSWireMessages.size() + " msgs");
            ArrayList qAcks = new ArrayList();
            ArrayList tAcks = new ArrayList();

            // Example: two persistent messages, one from a topic with ack ID 7 and one from a
            // queue with ack ID 9, give tAcks [7] and qAcks [9].
            for(int i = 0; i < count; i++){
                MessageImpl msgImpl = (MessageImpl) persistentConsumedMessageImpls.get(i);
                JMSWireMessage msg = msgImpl.getJMSWireMessage();
                if(msg.isTopicMessage()){
                    tAcks.add(new Long(msg.getAckID()));
                }
                else{
                    qAcks.add(new Long(msg.getAckID()));
                }
            }

            JMSWireMessage [] messages = new JMSWireMessage[outgoingJMSWireMessages.size()];
            outgoingJMSWireMessages.toArray(messages);
            perform(messages, qAcks, tAcks);
        }
        catch (Exception ex) {

            // Any failure, checked or runtime, first redelivers the consumed messages and drops
            // the outgoing ones, then surfaces as TransactionRolledBackException with the cause
            // linked.
            rollback();

            if(log.isDebugEnabled()){
                log.debug("transaction rolled back due other exception", ex);
            }

            TransactionRolledBackException jex = new TransactionRolledBackException("");
            jex.setLinkedException(ex);
            throw jex;
        }
        // Reached only after perform succeeded; on failure rollback has already cleared the lists.
        outgoingJMSWireMessages.clear();
        persistentConsumedMessageImpls.clear();
        nonpersistentConsumedMessageImpls.clear();
    }

    void rollback()
    {
        sess.getConnection().reconsumeMessages(persistentConsumedMessageImpls);
        sess.getConnection().reconsumeMessages(nonpersistentConsumedMessageImpls);
        persistentConsumedMessageImpls.clear();
        nonpersistentConsumedMessageImpls.clear();
        if(log.isDebugEnabled()){
            for(int i = 0; i < outgoingJMSWireMessages.size(); i++){
                log.debug("DISCARDING " + outgoingJMSWireMessages.get(i));
            }
        }
        outgoingJMSWireMessages.clear();
    }

    /**
     * Closing the session with work still pending treats that work as rolled back.
     */
    protected void sessionClosed() throws JMSException
    {
        rollback();
    }

    /**
     * Acknowledgement happens as part of commit, so an individual acknowledge does nothing.
     */
    void acknowledge(MessageImpl msg)
    {
    }

}
