package com.obnefen.eas.jms;

import com.obnefen.util.PriorityQueue;
import com.obnefen.util.Queue;

/**
 * queue of messages that skips expired messages
 * on dequeue.
 */
public class MessageQueue {

    Queue queue;

    public MessageQueue() {
        // Dequeue order is whatever PriorityQueue defines, not plain arrival order.
        queue = new PriorityQueue();
    }

    // returns an unexpired message, or null
    public MessageImpl dequeue() {
        while (queue.size() > 0) {
            MessageImpl msg = (MessageImpl) queue.dequeue();
            long exp = msg.getJMSExpiration();
            // Expiration 0 means the message never expires.
            if (exp != 0L) {
                long now = System.currentTimeMillis();
                // Expired messages are dropped for good; expiration 1000 at time 1000 counts as
                // expired.
                if (now >= exp) {
                    continue;
                }
            }
            return msg;
        }
        return null;
    }



}
