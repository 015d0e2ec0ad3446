/*
 * Implements a resource adapter whose outbound and inbound sides both report through the static
 * log list. Outbound, the container's ConnectionManager asks Factory for Managed connections named
 * mc1, mc2 and so on. Each Managed hands out ConnectionImpl handles, acts as its own
 * LocalTransaction and XAResource, and turns a handle's close into a CONNECTION_CLOSED event for
 * its registered listeners. Inbound, start records the instance in started, endpointActivation
 * keeps the endpoint factory, and deliver uses that factory from a WorkManager thread. stop clears
 * started again.
 */
package com.obnefen.eas.connector.kernlet;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.resource.ResourceException;
import javax.resource.spi.ActivationSpec;
import javax.resource.spi.BootstrapContext;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.LocalTransaction;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.ManagedConnectionMetaData;
import javax.resource.spi.ResourceAdapter;
import javax.resource.spi.ResourceAdapterAssociation;
import javax.resource.spi.endpoint.MessageEndpoint;
import javax.resource.spi.endpoint.MessageEndpointFactory;
import javax.resource.spi.work.Work;
import javax.security.auth.Subject;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * A small JCA 1.5 resource adapter for the tests. Its "EIS" writes what it is told into
 * {@link #log}; inbound, it hands a text to the activated endpoint on a WorkManager thread.
 */
public class TestAdapter implements ResourceAdapter {

	/**
	 * Synchronized because WorkManager threads and the test thread both add entries. Tests compare
	 * its toString with an expected list.
	 */
	static final List log = Collections.synchronizedList(new ArrayList());

	/**
	 * The adapter last started and not yet stopped; null before start and after stop.
	 */
	static TestAdapter started;

	BootstrapContext context;
	String greeting;
	/**
	 * Set by endpointActivation and cleared by endpointDeactivation; deliver and the tests create
	 * endpoints from it.
	 */
	MessageEndpointFactory endpointFactory;

	public void setGreeting(String greeting) {
		this.greeting = greeting;
	}

	public void start(BootstrapContext context) {
		this.context = context;
		started = this;
	}

	public void stop() {
		log.add("ra stop");
		started = null;
	}

	public void endpointActivation(MessageEndpointFactory factory, ActivationSpec spec) {
		// The spec is cast to Spec, so any other activation spec type fails here. Its destination
		// goes into the log, for example activate orders.
		log.add("activate " + ((Spec) spec).getDestination());
		endpointFactory = factory;
	}

	public void endpointDeactivation(MessageEndpointFactory factory, ActivationSpec spec) {
		endpointFactory = null;
	}

	public XAResource[] getXAResources(ActivationSpec[] specs) {
		return null;
	}

	/** The EIS sends a message: delivered to the endpoint by scheduled work. */
	void deliver(final String text) throws Exception {
		// scheduleWork returns without waiting for run. If the endpoint factory is missing when
		// run executes, the resulting NullPointerException is caught below.
		context.getWorkManager().scheduleWork(new Work() {
			public void run() {
				try {
					// null offers no XAResource for this delivery.
					MessageEndpoint endpoint = endpointFactory.createEndpoint(null);
					((Listener) endpoint).onMessage(text);
					endpoint.release();
				} catch (Exception e) {
					// Failures are logged instead of thrown, since nothing waits for the work. A
					// test sees them as delivery failed followed by the exception.
					log.add("delivery failed " + e);
				}
			}

			public void release() {
			}
		});
	}

	public interface Listener {
		void onMessage(String text);
	}

	public static class Spec implements ActivationSpec, ResourceAdapterAssociation {
		String destination;
		ResourceAdapter ra;

		public void setDestination(String destination) {
			this.destination = destination;
		}

		public String getDestination() {
			return destination;
		}

		public void validate() {
		}

		public ResourceAdapter getResourceAdapter() {
			return ra;
		}

		public void setResourceAdapter(ResourceAdapter ra) {
			this.ra = ra;
		}
	}

	public interface ConnectionFactory {
		Connection getConnection() throws ResourceException;
	}

	public interface Connection {
		/** The managed connection this handle works on. */
		Managed managed();

		void send(String text);

		void close();
	}

	public static class ConnectionFactoryImpl implements ConnectionFactory {
		final Factory mcf;
		final ConnectionManager cm;

		ConnectionFactoryImpl(Factory mcf, ConnectionManager cm) {
			this.mcf = mcf;
			this.cm = cm;
		}

		public Connection getConnection() throws ResourceException {
			// Passes no ConnectionRequestInfo, so every request is alike. The object returned is
			// the handle that Managed.getConnection creates.
			return (Connection) cm.allocateConnection(mcf, null);
		}
	}

	public static class ConnectionImpl implements Connection {
		Managed mc;

		public Managed managed() {
			return mc;
		}

		public void send(String text) {
			log.add(mc.name + " send " + text);
		}

		public void close() {
			mc.event(ConnectionEvent.CONNECTION_CLOSED, this);
		}
	}

	public static class Factory implements ManagedConnectionFactory, ResourceAdapterAssociation {
		/**
		 * Counts the managed connections this factory has created, so the first is mc1.
		 */
		int count;
		ResourceAdapter ra;

		public Object createConnectionFactory(ConnectionManager cm) {
			return new ConnectionFactoryImpl(this, cm);
		}

		public Object createConnectionFactory() {
			return null;
		}

		public ManagedConnection createManagedConnection(Subject subject, ConnectionRequestInfo cri) {
			return new Managed("mc" + (++count));
		}

		/**
		 * Any candidate matches: the first one the set's iterator yields is returned, and an empty
		 * set gives null.
		 */
		public ManagedConnection matchManagedConnections(Set set, Subject subject, ConnectionRequestInfo cri) {
			Iterator i = set.iterator();
			return i.hasNext() ? (ManagedConnection) i.next() : null;
		}

		public void setLogWriter(PrintWriter out) {
		}

		public PrintWriter getLogWriter() {
			return null;
		}

		public ResourceAdapter getResourceAdapter() {
			return ra;
		}

		public void setResourceAdapter(ResourceAdapter ra) {
			this.ra = ra;
		}
	}

	/** One connection to the EIS, with its local transaction and its XA branch. */
	public static class Managed implements ManagedConnection, LocalTransaction, XAResource {
		final String name;
		/**
		 * Filled by addConnectionEventListener; event notifies every entry.
		 */
		final List listeners = new ArrayList();

		Managed(String name) {
			this.name = name;
		}

		/**
		 * Notifies a copy of the listener list, so a listener may remove itself during the
		 * callback. The only caller passes CONNECTION_CLOSED, and every listener gets
		 * connectionClosed.
		 */
		void event(int type, Object handle) {
			ConnectionEvent e = new ConnectionEvent(this, type);
			e.setConnectionHandle(handle);
			ConnectionEventListener[] l = (ConnectionEventListener[]) listeners.toArray(new ConnectionEventListener[0]);
			for (int i = 0; i < l.length; i++)
				l[i].connectionClosed(e);
		}

		/**
		 * Every call returns a new handle bound to this connection, so several handles can share
		 * one Managed, as in the local transaction test.
		 */
		public Object getConnection(Subject subject, ConnectionRequestInfo cri) {
			ConnectionImpl c = new ConnectionImpl();
			c.mc = this;
			return c;
		}

		/**
		 * Points an existing handle at this connection.
		 */
		public void associateConnection(Object connection) {
			((ConnectionImpl) connection).mc = this;
		}

		public void cleanup() {
			log.add(name + " cleanup");
		}

		public void destroy() {
			log.add(name + " destroy");
		}

		public void addConnectionEventListener(ConnectionEventListener l) {
			listeners.add(l);
		}

		public void removeConnectionEventListener(ConnectionEventListener l) {
			listeners.remove(l);
		}

		/**
		 * This object is its own XAResource and LocalTransaction, so XA and local entries carry
		 * the same name as the send and cleanup entries.
		 */
		public XAResource getXAResource() {
			return this;
		}

		public LocalTransaction getLocalTransaction() {
			return this;
		}

		public ManagedConnectionMetaData getMetaData() {
			return null;
		}

		public void setLogWriter(PrintWriter out) {
		}

		public PrintWriter getLogWriter() {
			return null;
		}

		public void begin() {
			log.add(name + " local begin");
		}

		public void commit() {
			log.add(name + " local commit");
		}

		public void rollback() {
			log.add(name + " local rollback");
		}

		public void start(Xid xid, int flags) throws XAException {
			log.add(name + " xa start");
		}

		public void end(Xid xid, int flags) {
			log.add(name + " xa end");
		}

		public int prepare(Xid xid) {
			log.add(name + " xa prepare");
			return XA_OK;
		}

		/**
		 * One-phase commits are logged with a trailing 1, for example mc1 xa commit1.
		 */
		public void commit(Xid xid, boolean onePhase) throws XAException {
			log.add(name + " xa commit" + (onePhase ? "1" : ""));
		}

		public void rollback(Xid xid) {
			log.add(name + " xa rollback");
		}

		public void forget(Xid xid) {
		}

		/**
		 * Returns an empty array, so no branch is reported as in doubt.
		 */
		public Xid[] recover(int flag) {
			return new Xid[0];
		}

		/**
		 * True only when r is this very object.
		 */
		public boolean isSameRM(XAResource r) {
			return r == this;
		}

		public int getTransactionTimeout() {
			return 0;
		}

		/**
		 * Refuses the timeout, and getTransactionTimeout keeps returning 0.
		 */
		public boolean setTransactionTimeout(int s) {
			return false;
		}
	}
}
