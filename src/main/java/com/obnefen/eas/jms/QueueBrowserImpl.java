/*
 * Queue browser over a snapshot. The constructor fetches the matching messages from the provider
 * session once. Every enumeration walks that same array from the start, converting each wire
 * message as it is returned. After close the accessors throw, but enumerations already handed out
 * keep working because they do not check the flag.
 */
package com.obnefen.eas.jms;

import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.NoSuchElementException;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueBrowser;

class QueueBrowserImpl implements QueueBrowser {

    public void close() throws JMSException {
        // A repeated close returns here, so the session is told only once.
        if (isClosed) return;
        isClosed = true;
        sess.messageBrowserClosing(this);
    }
    
    private void checkOpen() throws JMSException {
        if (isClosed) {
            throw new javax.jms.IllegalStateException("browser is closed");
        }
    }
    
    public Enumeration getEnumeration() throws JMSException {
        checkOpen();
        return new Enumeration() {
            public boolean hasMoreElements() {
                if (idx < messages.length) {
                    return true;
                } else {
                    return false;
                }
            }
            public Object nextElement () {
                if (hasMoreElements ()) {
                    try {
                        // idx advances before toMessage runs, so a message that fails to convert
                        // is skipped on the next call.
                        return messages[idx++].toMessage();
                    } catch (JMSException e) {
                        throw new NoSuchElementException("internal error?");
                    }
                } else {
                    throw new NoSuchElementException();
                }
            }
            // Each enumeration keeps its own position, starting at 0.
            int idx = 0;
        };
    }
    
    public String getMessageSelector() throws JMSException {
        checkOpen();
        return selector;
    }
    
    public Queue getQueue() throws JMSException {
        checkOpen();
        return queue;
    }
    
    QueueBrowserImpl (SessionImpl sess, QueueImpl queue, String selector) throws JMSException {
        this.sess = sess;
        this.queue = queue;
        this.selector = selector;
        
        try {
            // snapshot of the queue contents taken from the provider
            messages = sess.getConnection().getJMSProviderSession().browseQueue (queue,selector);
        } catch (RemoteException ex) {
            // The remote failure stays reachable as the linked exception.
            JMSException jex = new JMSException("communication problem");
            jex.setLinkedException(ex);
            throw jex;
        }
    }
    
    SessionImpl sess;
    Queue queue;
    String selector;
    JMSWireMessage[] messages;
    boolean isClosed = false;
    

}
