/*
 * Runs reads and accepts on CORBA transports, either through one NIO selector thread or, when a
 * transport has no selectable channel, as blocking jobs on a thread pool. Callers take the lazily
 * created singleton from get() and call read or accept with a timeout and a ConnectionHandler that
 * gets the outcome. Async jobs reach the worker through a locked registration list. The worker
 * registers their channels and keeps them in a queue ordered by deadline. On readiness or expiry
 * it cancels the key, puts the channel back into blocking mode and calls the job, and a job that
 * answers CONTINUE is registered again for another round.
 */
package dk.allavan.corba.core;

import com.obnefen.eas.threadpool.DefaultThreadPool;
import com.obnefen.util.Command;
import com.obnefen.util.ThreadPool;

import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.log4j.Category;

public class ConnectionSelector {
	/**
	 * Return values of selected() and ConnectionHandler.connectionAvailable: CONTINUE keeps a job
	 * alive for another round, DONE ends it.
	 */
	static final boolean CONTINUE = true;
	static final boolean DONE     = false;
	static Category log;
	/**
	 * Runs the blocking SyncReadJob and SyncAcceptJob instances used for transports whose
	 * getChannel() returns null.
	 */
	ThreadPool pool = new DefaultThreadPool(100, "selector pool");
	SelectorWorker[] workers = new SelectorWorker[1];
	static final int SELECTOR_COUNT = 1;
	int counter;
	
	
	/**
	 * Volatile so that the unlocked null check in get() sees a fully constructed instance once
	 * another thread has published it.
	 */
	static volatile ConnectionSelector singleton;
	
	static Class selectorClass;
	
    static {
    	// The class object is resolved by name and cached; it names the logger category and serves
    	// as the lock in get().
    	Class c = selectorClass;
		if(c == null) {
	    	try {
				selectorClass = c = Class.forName("dk.allavan.corba.core.ConnectionSelector");
			} catch(ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
		}
		
		log = Category.getInstance(c);
    }
	
	/**
	 * Each worker thread starts inside its own constructor, so the selector loop is running as
	 * soon as the singleton exists.
	 */
	private ConnectionSelector() throws IOException {
        for(int i = 0; i < SELECTOR_COUNT; i++)
            workers[i] = new SelectorWorker(this, i);
	}

	/**
	 * Double-checked locking: the unlocked test skips the lock once the singleton exists, and the
	 * second test under the lock stops two threads from both constructing it. If opening the
	 * selector throws IOException, the error is logged, singleton stays null, and this call and
	 * later ones return null.
	 */
	public static ConnectionSelector get() {
		if(singleton == null) {
	    	Class c = selectorClass;
			if(c == null) {
		    	try {
					selectorClass = c = Class.forName("dk.allavan.corba.core.ConnectionSelector");
				} catch(ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
			}
			synchronized(c) {
				if(singleton == null) {
					try {
						singleton = new ConnectionSelector();
					} catch(IOException ex) {
						log.error("cannot initialize ConnectionSelector", ex);
					}
				}
			}
		}
		return singleton;
	}

	private void register(SelectableChannel chan, int op, AsyncJob job) {
        chooseSelectorWorker().register(chan, SelectionKey.OP_READ, job);
    }
	/**
	 * With SELECTOR_COUNT at 1, every async job goes to the only worker.
	 */
	private SelectorWorker chooseSelectorWorker() {
        return workers[0];
    }
	
	/**
	 * A non-null channel means the transport can be multiplexed, so the read is handed to the
	 * selector thread; otherwise a blocking read runs on a pool thread. In both cases the handler
	 * is called back later rather than on the caller's thread.
	 */
	public void read(Transport transport, ByteBuffer buf, long timeout, ConnectionHandler handler) {
        SelectableChannel chan = transport.getChannel();
        if(chan != null) {
            if(log.isDebugEnabled())
            	log.debug(new StringBuffer("registering async read job on ").append(transport).toString());
            AsyncReadJob job = new AsyncReadJob(transport, buf, timeout, handler);
            register(chan, SelectionKey.OP_READ, job);
        } else {
            if(log.isDebugEnabled())
            	log.debug(new StringBuffer("registering synchroneous read job on ").append(transport).toString());
            pool.executeLater(new SyncReadJob(transport, buf, timeout, handler));
        }
	}

	public void accept(Acceptor acceptor, long timeout, ConnectionHandler handler) throws IOException {
		SelectableChannel chan = acceptor.getChannel();
		if(chan != null) {
            AsyncJob job = new AsyncAcceptJob(acceptor, timeout, handler);
            register(chan, SelectionKey.OP_ACCEPT, job);
		} else {
			pool.executeLater(new SyncAcceptJob(acceptor, timeout, handler));
		}
	}

	/**
	 * The selector thread. Contains a selector and a list of "jobs" to
	 * be executed in this threads context.
	 */
	static class SelectorWorker extends Thread {
		/**
		 * SelectorWorker: one thread owns the selector; other threads only add to the registration
		 * list and wake it.
		 */
		class Registration {
			int op;
			AsyncJob job;
		}
		
		Selector  selector;
		/**
		 * Holds the registered jobs ordered by AsyncJob.compareTo, so first() is the job with the
		 * nearest deadline.
		 */
		SortedSet queue;
		final ConnectionSelector owner;
		List registrations;

		SelectorWorker(ConnectionSelector selector, int idx) throws IOException {
			super(new StringBuffer("selector worker #").append(idx).toString());
            this.owner = selector;
			registrations = new ArrayList();
			this.selector = Selector.open();
			this.queue = new TreeSet();
			// Daemon, so the selector thread alone does not keep the JVM running.
			setDaemon(true);
			start();
		}

		/**
		 * The channel and interest op are later taken from the job itself when the worker thread
		 * registers it. Registration is deferred to the worker because SelectableChannel.register
		 * can block while another thread is inside select(); wakeup() makes a blocked select
		 * return so the new job is seen.
		 */
		void register(SelectableChannel chan, int op, AsyncJob job) {
			synchronized(registrations) {
				registrations.add(job);
			}
			this.selector.wakeup();
		}

		/**
		 * Any Throwable escaping the loop is logged and the worker thread then ends.
		 */
		public void run() {
			try {
				run0();
			} catch(Throwable ex) {
				log.error("unhandled in selector thread", ex);
			}
		}

		void run0() {
			while(true) {
				if (log.isDebugEnabled())
					log.debug("select main loop");
				long timeout;
				synchronized(queue) {
					// Expires every job whose deadline has passed and works out how long the next
					// select may block. A timeout of 0 makes select() wait with no limit, used
					// when nothing is queued or the earliest job has no deadline, since
					// Long.MAX_VALUE jobs sort last.
					while(true) {
						if(queue.size() == 0) {
							timeout = 0;
							break;
						}
						AsyncJob job = (AsyncJob)queue.first();
						long firstTimeout = job.absTimeout;
						if(firstTimeout == Long.MAX_VALUE) {
							timeout = 0;
							break;
						}
						// E.g. absTimeout 10500 at now 10000 gives a 500 ms select. A value of
						// zero or less means the job is due: it is expired and the loop looks at
						// the next one.
						timeout = firstTimeout - System.currentTimeMillis();
						if(timeout > 0)
							break;
						queue.remove(job);
						SelectionKey key = job.selectionKey;
		
						// The expired key is dropped from the selected set so it is not dispatched
						// below, and cancelled before blocking mode is restored, because a channel
						// with a valid key cannot be switched to blocking.
						if(key != null) {
							try {
								selector.selectedKeys().remove(key);
								key.cancel();
								key.channel().configureBlocking(true);
							} catch(IOException ex) {
								log.error("failure in timed out job", ex);
								try {
									job.handler.connectionException(new org.omg.CORBA.INTERNAL("cannot configure to blocking"));
								} catch(Throwable t) {
									log.debug("exception in inputException", t);
								}
							}
						}
						try {
							if(log.isDebugEnabled())
								log.debug(new StringBuffer("job timed out: ").append(job).toString());
							// Read jobs hand the partly filled buffer to the handler here; accept
							// jobs do nothing.
							job.selectTimedOut();
						} catch(Throwable t) {
							log.debug("exception in time-out", t);
						}
					}
				}

				// Keys left in the selected set by the selectNow() before registration are handled
				// with a non-blocking selectNow, so ready channels are not held up by a blocking
				// select.
				int selectCount = selector.selectedKeys().size();
				if(selectCount == 0) {
					try {
						if(log.isDebugEnabled())
							log.debug(new StringBuffer("entering select loop, timeout=").append(timeout).toString());
						selectCount = selector.select(timeout);
					} catch(IOException ex) {
						log.error("select failed", ex);
						// A failed select ends run0 and with it this worker thread.
						return;
					} finally {
						if(log.isDebugEnabled())
							log.debug(new StringBuffer("exited select loop; count = ").append(selectCount).toString());
					}
				} else {
					try {
						if(log.isDebugEnabled())
							log.debug(new StringBuffer("entering selectNow, selectCount=").append(selectCount).toString());
						selectCount = selector.selectNow();
						if(log.isDebugEnabled())
							log.debug(new StringBuffer("exited selectNow, selectCount=").append(selectCount).toString());
					} catch(IOException ex) {
						log.error("selectNow failed", ex);
						return;
					} 
					if(log.isDebugEnabled())
						log.debug(new StringBuffer("############## RERUNNING SELECT LOOP ################# ").append(selectCount).toString());
				}

				Set keySet = selector.selectedKeys();
				int size = keySet.size();
				if(log.isDebugEnabled())
					log.debug(new StringBuffer("found ").append(size).append(" selected keys").toString());
				if(size != 0) {
					SelectionKey[] keys = new SelectionKey[size];
					keySet.toArray(keys);
					for(int i = 0; i < size; i++) {
						SelectionKey key = keys[i];
						int readyOps = key.readyOps();
						AsyncJob job = (AsyncJob)key.attachment();
						// The key is cancelled before each dispatch: a job is watched for one
						// readiness event at a time and must be registered again to get another.
						key.cancel();
						try {
							key.channel().configureBlocking(true);
						} catch(IOException ex) {
							job.handler.connectionException(new org.omg.CORBA.INTERNAL("cannot configure to blocking"));
						}
						boolean whatToDo;
						synchronized(queue) {
							queue.remove(job);
							// DONE is the default, so a job whose selected() throws is dropped and
							// not registered again.
							whatToDo = DONE;
						}
						try {
							whatToDo = job.selected(readyOps); 
						} catch(Throwable t) {
							log.debug("exception in selected()", t);
						}
						// A continuing job goes back on the registration list and gets a fresh key
						// in the registration block below, in this same pass.
						if(whatToDo == CONTINUE) {
							synchronized(registrations) {
								registrations.add(job);
							}
						}
					}
					keySet.clear();
				}
				//register new channels
				synchronized(registrations) {
					size = registrations.size();
					if(size != 0) {
						//Clear any old state from keyset
						try {
							// Cancelled keys are only deregistered during a selection; without
							// this selectNow, registering a channel again whose old key was
							// cancelled above would throw CancelledKeyException.
							selector.selectNow();
						} catch(IOException ex) {
							log.error("selectNow failed", ex);
						}
					}

					for(int i = 0; i < size; i++) {
						AsyncJob job = (AsyncJob)registrations.get(i);
						try {
							SelectableChannel chan = job.channel();
							chan.configureBlocking(false);
							try {
								// The key is stored before the job enters the queue, because
								// compareTo reads selectionKey when deadlines and other hash codes
								// tie.
								job.selectionKey = chan.register(selector, job.getOp(), job);
							} catch(CancelledKeyException ex) {
								//this should never happen
								log.error(new StringBuffer("unable to register ").append(job).toString(), ex);
							}
							synchronized(queue) {
								queue.add(job);
							}
						} catch(IOException ex) {
							log.debug("exception in registration", ex);
							try {
								// A channel that cannot be made non-blocking or registered is
								// reported to the handler as closed, and the job is not queued.
								job.handler.connectionException(new org.omg.CORBA.INTERNAL("channel closed"));
							} catch(Throwable t) {
								log.debug("exception in inputException", t);
							}
						}
					}
					registrations.clear();
				}
			}
		}
	} //SelectorWorker
    
    /**
     * Base of the blocking jobs run on the pool. A timeout of 0 means no deadline
     * (Long.MAX_VALUE); otherwise the deadline is now plus timeout, e.g. 2000 at 10000 gives
     * 12000. A negative timeout is rejected.
     */
    abstract class SyncJob implements Command {
        long absTimeout;
        ConnectionHandler handler;

        SyncJob(long timeout, ConnectionHandler handler) {
            this.handler = handler;
            if(timeout < 0)
                throw new IllegalArgumentException("timeout < 0");
            if(timeout == 0)
                absTimeout = Long.MAX_VALUE;
            else
                absTimeout = System.currentTimeMillis() + timeout;
        }
        public abstract void execute();
    }
    
    class SyncReadJob extends SyncJob {
        Transport transport;
        ByteBuffer buffer;
        
        SyncReadJob(Transport transport, ByteBuffer buf, long timeout, ConnectionHandler handler) {
            super(timeout, handler);
            this.transport = transport;
            buffer = buf;
        }
        
        public void execute() {
            try {
                // No deadline means a plain blocking receive. The remaining time is clamped to
                // Integer.MAX_VALUE, and if the deadline has already passed no receive is
                // attempted and the handler gets the buffer as it stands.
                if(absTimeout == Long.MAX_VALUE) {
                    transport.receive(buffer, true);
                } else {
                    long timeout = absTimeout - System.currentTimeMillis();
                    if(timeout >= Integer.MAX_VALUE)
                        transport.receive_timeout(buffer, Integer.MAX_VALUE);
                    else if(timeout > 0)
                        transport.receive_timeout(buffer, (int)timeout);
                }
                handler.inputAvailable(transport, buffer);
            } catch(org.omg.CORBA.SystemException ex) {
                handler.connectionException(ex);
                return;
            }
        }
    }
    
    class SyncAcceptJob extends SyncJob {
        Acceptor acceptor;
        
        SyncAcceptJob(Acceptor acceptor, long timeout, ConnectionHandler handler) {
            super(timeout, handler);
            this.acceptor = acceptor;
        }
        
        /**
         * Accepts over and over until the handler answers DONE or the deadline has passed. The
         * check comes after each accept, so at least one connection is accepted. With no deadline
         * only the handler can stop the loop.
         */
        public void execute() {
            boolean keepAccepting = CONTINUE;
            while(true) {
                try {
                    Transport trans = acceptor.accept(true);
                    keepAccepting = handler.connectionAvailable(trans);
                } catch(org.omg.CORBA.SystemException ex) {
                    handler.connectionException(ex);
                    return;
                }
                if(!keepAccepting || absTimeout < System.currentTimeMillis())
                    break;
            }
        }
    }
    
    /**
     * Base of the selector jobs. Unlike SyncJob, the timeout is not checked for being negative; 0
     * again means no deadline.
     */
    abstract class AsyncJob implements Comparable {
        long absTimeout;
        ConnectionHandler handler;
        SelectionKey selectionKey;
        
        abstract SelectableChannel channel();
        abstract int getOp();
        
        AsyncJob(long timeout, ConnectionHandler handler) {
            this.handler = handler;
            if(timeout == 0)
                absTimeout = Long.MAX_VALUE;
            else
                absTimeout = System.currentTimeMillis() + timeout;
        }
        
        /**
         * Orders jobs by earliest deadline. Equal deadlines are broken by the hash codes of the
         * job, then the handler, then the key, so that the TreeSet does not treat two different
         * jobs with the same deadline as one and drop the second.
         */
        public int compareTo(Object o) {
            if(o == this) return 0;
            AsyncJob other = (AsyncJob)o;
            
            if(absTimeout < other.absTimeout) 
                return -1;
            if(absTimeout == other.absTimeout) {
                int result = other.hashCode() - this.hashCode();
                if(result != 0) return result;
                result = other.handler.hashCode() - this.handler.hashCode();
                if(result != 0) return result;
                result = other.selectionKey.hashCode() - this.selectionKey.hashCode();
                if(result == 0) //TODO: something is wrong here
                    log.error("hash codes are equal!");
                return result;
            }
            return 1;
        }
        abstract boolean selected(int readyOps);
        abstract void selectTimedOut();
    }
    
    class AsyncReadJob extends AsyncJob {
        Transport transport;
        ByteBuffer buffer;
        
        AsyncReadJob(Transport transport, ByteBuffer buf, long timeout, ConnectionHandler handler) {
            super(timeout, handler);
            this.transport = transport;
            buffer = buf;
        }
        SelectableChannel channel() {
            return transport.getChannel();
        }
        int getOp() {return SelectionKey.OP_READ;}
        /**
         * Reads whatever is available without blocking. It ends when the buffer is full or the
         * deadline has passed, in both cases handing the buffer to the handler, and otherwise asks
         * to be selected again for the rest.
         */
        boolean selected(int readyOps) {
            try {
                transport.receive(buffer, false);
            } catch(org.omg.CORBA.SystemException ex) {
                if(log.isDebugEnabled())
                    log.debug("exception in receive (peer disconnected?)", ex);
                handler.connectionException(ex);
                return DONE;
            } 
            
            if(!buffer.hasRemaining()) {
                if(log.isDebugEnabled())
                    log.debug("buffer is full; async job completed");
                handler.inputAvailable(transport, buffer);
                return DONE;
            }
            if(absTimeout <= System.currentTimeMillis()) {
                if(log.isDebugEnabled())
                    log.debug("timed out; async job completed");
                handler.inputAvailable(transport, buffer);
                return DONE;
            }
            if(log.isDebugEnabled())
                log.debug(new StringBuffer("received partial result; ").append(buffer.remaining()).append("b remaining").toString());
            return CONTINUE;
        }
        void selectTimedOut() {
            handler.inputAvailable(transport, buffer);
        }
    }
    
    class AsyncAcceptJob extends AsyncJob {
        Acceptor acceptor;
        
        AsyncAcceptJob(Acceptor acceptor, long timeout, ConnectionHandler handler) {
            super(timeout, handler);
            this.acceptor = acceptor;
        }
        
        int getOp() {return SelectionKey.OP_ACCEPT;}
        SelectableChannel channel() {
            return acceptor.getChannel();
        }
        /**
         * Accepts one connection without blocking. A null transport is only logged and the job
         * carries on. An exception thrown by the handler callback is logged and also leaves
         * keepAccepting at CONTINUE.
         */
        boolean selected(int readyOps) {
            Transport transport = null;
            boolean keepAccepting = CONTINUE;
            try {
                transport = acceptor.accept(false);
            } catch(org.omg.CORBA.SystemException ex) {
                handler.connectionException(ex);
                return DONE;
            } 
            if(transport == null) {
                log.error("async accept failed");
            } else {
                try {
                    keepAccepting = handler.connectionAvailable(transport);
                } catch(RuntimeException e) {
                    log.error("error in callback", e);
                }
            }
            if(!keepAccepting || absTimeout < System.currentTimeMillis())
                return DONE;
            else
                return CONTINUE;
        }
        void selectTimedOut() {
        }
    }

}
