/*
 * Message consumer bound to one queue. The queue serves as the destination for the consumer base
 * class, and getQueue returns it but fails once the receiver is closed.
 */
package com.obnefen.eas.jms;

import javax.jms.QueueReceiver;

public class QueueReceiverImpl
extends MessageConsumerImpl
implements QueueReceiver {
    DestinationImpl getDestination() { return queue; }
    
    public javax.jms.Queue getQueue() throws javax.jms.IllegalStateException {
        checkIsClosed();
        return queue;
    }
    
    QueueReceiverImpl(QueueImpl queue, String name, String selector) {
        super(name, selector);
        this.queue = queue;       
    } 
    
    QueueImpl queue;
}
