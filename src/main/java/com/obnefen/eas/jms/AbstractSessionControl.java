/*
 * Base for session control objects: it holds the owning session and forwards outgoing wire
 * messages and the qacks and tacks acknowledgement ids to that session's connection through
 * perform. Subclasses supply the transaction and acknowledgement behaviour through the abstract
 * commit, rollback, recover, acknowledge and consumption hooks. The List overload of perform turns
 * boxed Long lists into primitive arrays before it delegates.
 */
package com.obnefen.eas.jms;

import java.util.List;

import javax.jms.JMSException;

/**
 * Implement common details of transacted and not transacted session
 * control objects.
 *
 */
abstract class AbstractSessionControl {

	protected final SessionImpl sess;

	protected AbstractSessionControl(SessionImpl session) {
		sess = session;
	}

	SessionImpl getSession() {
		return sess;
	}

	void perform(JMSWireMessage[] messages, long[] qacks, long[] tacks) throws JMSException {
		getConnection().perform(messages, qacks, tacks);
	}

	/**
	 * Each list must hold only Long elements, or the cast throws ClassCastException. A null or
	 * empty list becomes a null array; for example, an empty qAcks and a tAcks of [7L] give qacks
	 * null and tacks {7}.
	 */
	void perform(JMSWireMessage[] messages, List qAcks, List tAcks) throws JMSException {
		long[] qacks = null;
		long[] tacks = null;
		if (qAcks != null && qAcks.size() > 0) {
			qacks = new long[qAcks.size()];
			for (int i = 0; i < qAcks.size(); i++) {
				qacks[i] = ((Long)qAcks.get(i)).longValue();
			}
		}
		if (tAcks != null && tAcks.size() > 0) {
			tacks = new long[tAcks.size()];
			for (int i = 0; i < tAcks.size(); i++) {
				tacks[i] = ((Long)tAcks.get(i)).longValue();
			}
		}
		// The connection is not called when there is nothing to send or acknowledge, while the
		// array overload above forwards on every call.
		if (messages != null || qacks != null || tacks != null) {
			getConnection().perform(messages, qacks, tacks);
		}
	}

 	abstract void recover() throws JMSException;

	abstract boolean getTransacted();

	abstract int getAcknowledgeMode() throws JMSException;

	abstract void beforeConsumption(MessageImpl message) throws JMSException;

	abstract void afterConsumption(MessageImpl message) throws JMSException;

	abstract void messageFromProducer(JMSWireMessage wireMessage) throws JMSException;

	abstract void commit() throws JMSException;

	abstract void rollback() throws JMSException;

	abstract void acknowledge(MessageImpl message) throws JMSException;

	protected ConnectionImpl getConnection() {
		return sess.getConnection();
	}

	/**
	 * Does nothing here; subclasses can override it to react when the session closes.
	 */
	protected void sessionClosed() throws JMSException {

	}

	/**
	 * Returns false here; subclasses can override it.
	 */
	boolean isXAAware() {
		return false;
	}
}
