package com.obnefen.eas.jms;

import com.obnefen.util.PriorityQueue;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;

import org.apache.log4j.Category;

/**
 * Consumer whose priority queue is filled by the connection and drained either by a listener or by
 * receive calls; the 'this' lock guards the queue and the wait/notify handshake.
 */
public abstract class MessageConsumerImpl extends InternalMessageConsumer
	implements MessageConsumer, AcknowledgeTarget
{
	final boolean
	isClosed()
	{
		// A null session is the only closed marker; there is no separate flag.
		return this.session == null;
	}

	final void
	checkIsClosed()
		throws javax.jms.IllegalStateException
	{
		if (this.isClosed()) {
			throw new javax.jms.IllegalStateException("consumer is closed");
		}
	}

	public synchronized void
	close()
		throws JMSException
	{
		if (this.isClosed()) {
			return;
		}
		// The session is told before the field is cleared, since afterwards getSession returns
		// null.
		this.session.messageConsumerClosing(this);
		this.session = null;
		this.stopConsumption();
		// Blocked receive calls wake, find the consumer closed and return null.
		this.notifyAll(); // wake up blocked threads
	}

	MessageConsumerImpl(String name, String selector)
	{
		this.messageSelector = selector;
		this.name = name;
	}

	void setSession (SessionImpl session)
	{
		this.session = session;
	}

	SessionImpl getSession()
	{
		return this.session;
	}

	void setName (String cons)
	{
		this.name = cons;
	}

	public String getName()
	{
		return this.name;
	}		

	protected SessionImpl session;
	protected String messageSelector;
	protected String name;

	// ------------------------------------------------------------
	// Messages

	// Messages are delivered from the connection into a queue. When a
    // batch of messages are enqueued, an execution object is added to
    // a queue for execution (worker) threads. Such a thread then
    // processes messages for this MessageConsumer object.

 	// The queue is accessed as follows:

	//   messages.enqueue Protected by (synchronized (this))
	//   messages.dequeue Protected by (synchronized (this))

	private PriorityQueue messages = new PriorityQueue();

	// May only be called directly or indirectly from a synchonzied block

	private MessageImpl
	dequeueMessage()
		throws JMSException
	{
		// Precondition: the caller holds the lock and the queue is non-empty.
		JMSWireMessage wmsg = (JMSWireMessage)messages.dequeue();
		return wmsg.toMessage();
	}

	// Can be called any time

	synchronized void
	enqueueMessage (JMSWireMessage m)
	{
		// Messages arriving after close are silently dropped.
		if (!this.isClosed()) {
			int size = messages.size();

			messages.enqueue(m);

			if (log.isDebugEnabled()) {
				log.debug("IN:: enqueue ID="+m.getJMSMessageID());
			}
			
			// A size mismatch is only logged at debug level; the message stays queued either way.
			int newSize = messages.size();
			if (size+1 != newSize) {
				if (log.isDebugEnabled()) {
					log.debug("IN:: PriorityQueue BROKEN");
				}
			}
		}
	}

	// ------------------------------------------------------------

	synchronized void run()
		throws JMSException
	{
		if (!this.isClosed()) {
			this.consumeMessages();
		}
	}

	private volatile boolean consumptionActive = false;
	private MessageListener listener;

	// ------------------------------------------------------------
	// Consumer_MT

	static Category log = Category.getInstance(MessageConsumerImpl.class.getName());
    
	void stopConsumption()
	{
        if (log.isDebugEnabled())
            log.debug("stopConsumption " + this);
        

		// Not synchronized; consumptionActive is volatile so readers see it at once, and no waiter
		// is woken here.
		this.consumptionActive = false;
	}

	// Can be called any time. If we do not start the consumption
	// of messages, there will be no notifications. 

	synchronized void startConsumption()
	{
        if (log.isDebugEnabled()) 
			log.debug("startConsumption " + this);
            
		this.consumptionActive = true;
		// Wakes receivers that were waiting because consumption was stopped.
		this.notifyAll();
	}

	// May only be called directly or indirectly from a synchonzied block

	private boolean messagesAvailable()
	{
		// False while consumption is stopped even with queued messages, so receive keeps waiting
		// and receiveNoWait returns null.
		boolean result = this.consumptionActive && this.messages.size() != 0;

		if (log.isDebugEnabled()) {
			log.debug("messagesAvailable " + this + " => " + result);
		}

		return result;
	}

	// ------------------------------------------------------------
    
    void finishedMessageBatch (ConnectionImpl conn)
	{
        conn.addPendingConsumer(this);
	}


	protected synchronized void
	consumeMessages()
		throws JMSException
	{
        if (log.isDebugEnabled())
            log.debug("consumeMessages");
            
        if (this.isClosed()) {
            return;
        }
        
		SessionImpl session = this.getSession();

		// Drains the whole queue while holding the lock, so enqueueMessage and receivers wait
		// until dispatch ends.
		while (this.listener != null && this.messagesAvailable()) {
			MessageImpl m = this.dequeueMessage();

			session.beforeConsumption (m);

			try {
                if (log.isDebugEnabled())
                    log.debug("calling onMessage: " + m);

				// Set the ack target for this message and invoke
				// the listener
                
				m.setAcknowledgeTarget(this);
				this.listener.onMessage (m);
                
				// Skipped when onMessage throws a RuntimeException; that exception is only logged
				// and the loop moves on to the next message.
				session.afterConsumption (m);
			}
			catch (RuntimeException ex) {
				this.log.error("exception during message dispatch", ex);
			}
		}
        
        if (session.getConsumptionMode() == ConsumptionMode.RECEIVE) { 
            // Wake a thread waiting in a blocking receive call. 
            if (log.isDebugEnabled())
            	log.debug("notifyAll");
            this.notifyAll();
        }
	}

	// ------------------------------------------------------------
	// Consumer

	public Message
	receive()
		throws JMSException
	{ 
		// XXXX: What is the semantics of this operation relative to
		// the use of threads? The JMS context (JMSContext object) is
		// possibly used by a receiving thread, so it cannot be used
		// by the working threads.  However, the working threads call
		// consumeMessages so it is not clear that the JMSContext can
		// be used of simultaneous receiver and working threads. In
		// the present implementation, the receiver and one of the
		// working threads will run simultaneously without violating
		// the assumption in the implementation that the JMSContext
		// object is used only by one thread at a time. Furthermore,
		// the operations use the 'this' lock and do not block it, so
		// it also appears to be well-defined.

		if (this.isClosed()) {
			throw new javax.jms.IllegalStateException("receiver is closed");
		}

		SessionImpl session = this.getSession();

        // Mode 1 is set before waiting so setMessageListener refuses a listener meanwhile; the
        // finally block resets it on every exit, including a null return.
        session.setConsumptionMode( ConsumptionMode.RECEIVE );

		try {
			MessageImpl result;

            synchronized (this) {
                while (! this.messagesAvailable()) {
					// Rechecked after every wakeup because close only notifies.
					if (this.isClosed()) {
						return null;
					}
					try {
						// An interrupt restores the thread's interrupt status and ends the
						// call with null.
						this.wait();
                    }
                    catch (InterruptedException ex) {
						Thread.currentThread().interrupt();
						return null;
				    }
			    }
			
                result = this.dequeueMessage();                        
            } 
            
			// Done outside the lock so the session callback cannot block enqueueing.
			result.setAcknowledgeTarget(this);
			session.onConsumption(result);

            return result;            
		} finally {
            session.setConsumptionMode( ConsumptionMode.NONE );
        }
	}

	public Message
	receive(long timeout)
		throws JMSException
	{ 
		if (timeout == 0) {
			return this.receive();
		}
		if (this.isClosed()) {
			throw new javax.jms.IllegalStateException("receiver is closed");
		}

		SessionImpl session = this.getSession();
		session.setConsumptionMode(ConsumptionMode.RECEIVE);

		try {
			MessageImpl result = null;

			synchronized (this) {

				if (!this.messagesAvailable()) {
					// The deadline is fixed once, so an early wakeup shortens the wait rather than
					// restarting it: timeout 500, woken after 200, waits about 300 more.
					long time_limit = System.currentTimeMillis()+timeout;
					long waiting_time = timeout;

					do {
						try {
							this.wait(waiting_time);
						}
                        catch (InterruptedException ex0) 
						{
							// Ignore
						}
						if (this.isClosed()) {
							if (this.log.isDebugEnabled()) {
								this.log.debug("closed");
							}
							return null;
					    }
						if (this.messagesAvailable()) {
							if (this.log.isDebugEnabled()) {
								this.log.debug("got message");
							}
							result = this.dequeueMessage();
						    break;
						}
						waiting_time = 
							time_limit - System.currentTimeMillis();
					} while (waiting_time > 0);

					if (this.log.isDebugEnabled()) {
						this.log.debug("timed out");
					}

					// Still null here means the deadline passed without a message.
					if (result == null) {
						return null;
					}
				}
				else {
					result = this.dequeueMessage();
					if (this.log.isDebugEnabled()) {
						this.log.debug("got message");
					}
				}
			} // synchronized (this) stmt.sequence

			if (this.log.isDebugEnabled()) {
				this.log.debug("receive id="+result.getJMSMessageID());
			}
			result.setAcknowledgeTarget(this);
			session.onConsumption(result);

            return result;            
		} finally {
			session.setConsumptionMode(ConsumptionMode.NONE);
		}
	}

	public Message
	receiveNoWait()
		throws JMSException
	{
		if (this.isClosed()) {
			throw new javax.jms.IllegalStateException("receiver is closed");
		}

		SessionImpl session = this.getSession();
		session.setConsumptionMode(ConsumptionMode.RECEIVE);

		try {
			MessageImpl impl;

			synchronized (this) {
				if (! this.messagesAvailable()) {
					return null;
				}

                impl = dequeueMessage();
			} 

			impl.setAcknowledgeTarget(this);
			session.onConsumption(impl);
			return impl;
		} finally {
			session.setConsumptionMode(ConsumptionMode.NONE);
		}
	}

	// ------------------------------------------------------------
	// Listener

	public void
	setMessageListener(MessageListener listener)
		throws JMSException
	{
		if (this.isClosed()) {
			throw new javax.jms.IllegalStateException("receiver is closed");
		}

		SessionImpl session = this.getSession();

		// A listener cannot be installed while a receive call holds mode 1.
		if (session.getConsumptionMode() 
				== 
					ConsumptionMode.RECEIVE) 
		{			
			throw new javax.jms.IllegalStateException("active receive call");
	    }

        if (listener == null) {
            session.setConsumptionMode(ConsumptionMode.NONE);
            this.listener = null;
        }
        else {
			session.setConsumptionMode (ConsumptionMode.LISTEN);
            this.listener = listener; 
            // messages that arrived before the listener are handed to it now
            session.getConnection().addPendingConsumer(this);
	    }
	}

	public MessageListener
	getMessageListener()
		throws JMSException
	{
		if (this.isClosed()) {
			throw new javax.jms.IllegalStateException("receiver is closed");
		}

		SessionImpl session = this.getSession();

		// The mode lives on the session, so the listener is reported only while the session is in
		// listener mode.
		if (session.getConsumptionMode() 
				== 
					ConsumptionMode.LISTEN) 
		{
			return this.listener; 
		}
		else {
			return null;
		}
	}

	public String
	getMessageSelector()
		throws JMSException
	{
		if (this.isClosed()) {
			throw new javax.jms.IllegalStateException("receiver is closed");
		}
		return this.messageSelector;
	}

	// ------------------------------------------------------------
	// AcknowledgeTarget

	public InternalMessageConsumer
	getConsumer()
	{
		return this;
	}

	public void
	acknowledge(MessageImpl msg)
		throws JMSException
	{
		if (this.isClosed()) {
			throw new javax.jms.IllegalStateException("receiver is closed");
		}
		this.session.acknowledge(msg);
	}

	protected void
	finalize()
		throws Throwable
	{
		super.finalize();
		// close returns at once if the consumer was already closed.
		this.close();
	}
}
