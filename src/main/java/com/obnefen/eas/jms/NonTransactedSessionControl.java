/*
 * Session control for non-transacted sessions. beforeConsumption records each consumed message,
 * and afterConsumption then acknowledges according to the JMS acknowledge mode given at
 * construction. acknowledge drains the recorded list into queue and topic ack IDs for perform, and
 * recover hands the list back to the connection. Commit and rollback always fail.
 */
package com.obnefen.eas.jms;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Session;

final class NonTransactedSessionControl extends AbstractSessionControl {
	
	/**
	 * Count of recorded messages at which DUPS_OK_ACKNOWLEDGE mode acknowledges.
	 */
	public static final int ACKNOWLEDGE_THRESHOLD = 10;
    
	/*package*/
    NonTransactedSessionControl(SessionImpl sess, int mode) {
        super(sess);
        acknowledgeMode = mode;
    }
    
    /*package*/
    void recover() throws JMSException {
        getConnection().reconsumeMessages(consumedMessageImpls);
    	// Clearing after the hand-over keeps a later recover from redelivering the same messages
    	// again.
    	consumedMessageImpls.clear();
    }     

    boolean getTransacted() { return false; }

    int getAcknowledgeMode() { return acknowledgeMode; }

    
    // operations defined on this control class
    void afterConsumption(MessageImpl msg) throws JMSException {
    	switch (acknowledgeMode) {
    	case Session.AUTO_ACKNOWLEDGE:
    		msg.acknowledge();
    		break;
    		
    	case Session.CLIENT_ACKNOWLEDGE:
    		break; // do nothing
    		
    	case Session.DUPS_OK_ACKNOWLEDGE:
    		// acknowledge in batches once enough messages have been consumed
    		if (consumedMessageImpls.size()>=ACKNOWLEDGE_THRESHOLD) {
    			msg.acknowledge();
    		}
    		
    	}    	
    }

    void messageFromProducer(JMSWireMessage msg) throws JMSException {
        JMSWireMessage[] wires = new JMSWireMessage[] { msg };
        perform(wires, (long[]) null, (long[]) null);
	}

    void commit() throws JMSException {
        throw new javax.jms.IllegalStateException("calling commit on a non-transacted session");
    }
    
    void rollback() throws JMSException {
        throw new javax.jms.IllegalStateException("calling rollback on a non-transacted session");
    }

    protected void sessionClosed() throws JMSException {
    	// Client mode leaves acknowledgement to the client even at close.
    	if (acknowledgeMode==Session.CLIENT_ACKNOWLEDGE) return;
    	
    	if (consumedMessageImpls.size()>0) {
    		MessageImpl m = (MessageImpl)consumedMessageImpls.get(consumedMessageImpls.size()-1);
    		if (m!=null) {
    			// acknowledge drains the whole list, so passing the last message covers every
    			// recorded one.
    			acknowledge(m);
    		}
    	}
    }

    /**
     * The argument is not consulted: every recorded message is removed, but only persistent ones
     * contribute ack IDs.
     */
    void acknowledge(MessageImpl msg) throws JMSException {
    	List qids = new ArrayList();
    	List tids = new ArrayList();
    	
    	for (ListIterator it = consumedMessageImpls.listIterator(); it.hasNext();) {
    		MessageImpl message = (MessageImpl)it.next();
    		it.remove();
    		if (message.getJMSDeliveryMode()==DeliveryMode.PERSISTENT) {
    			Long id = new Long(message.getJMSWireMessage().getAckID());
    			if (message.isTopicMessage()) {
    				tids.add(id);
    			} else {
    				qids.add(id);
    			}
    		}
    	}
    	
        perform(null, qids, tids);
    }

    void beforeConsumption(MessageImpl msg) {
    	consumedMessageImpls.add(msg);
	}
    
	private int acknowledgeMode;

    /**
     * Messages consumed but not yet acknowledged, in consumption order.
     */
    private List consumedMessageImpls = new ArrayList();
}
