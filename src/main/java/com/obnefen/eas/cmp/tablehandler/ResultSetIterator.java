/*
 * Adapts a JDBC ResultSet to a read-only Iterator; subclasses supply the result set, the
 * conversion of the current row and the cleanup.
 */
package com.obnefen.eas.cmp.tablehandler;

import com.obnefen.eas.cmp.util.SerializableIterator;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.apache.log4j.Category;

/**
 * Iterator over a ResultSet.
 */
public abstract class ResultSetIterator implements Iterator, Serializable {

	private static final Category log = Category
			.getInstance(ResultSetIterator.class.getName());

	/**
	 * True when hasNext() has already moved the cursor onto a row that next() has not consumed
	 * yet; this keeps repeated hasNext() calls from skipping rows.
	 */
	boolean hasNext = false;

	boolean didClose = false;

	protected abstract ResultSet resultSet();

	protected abstract Object extractObject() throws SQLException;

	protected abstract void close();

	/** Calls close() unless it has been called already. */
	private void closeOnce() {
		if (!didClose) {
			didClose = true;
			close();
		}
	}

	public boolean hasNext() {
		try {
			// A SQLException is logged, the iterator is closed and the error is rethrown unchecked.
			if (hasNext || resultSet().next()) {
				hasNext = true;
				return true;
			}
		} catch (SQLException ex) {
			log.error("hasNext", ex);
			closeOnce();
			throw new RuntimeException("hasNext", ex);
		}

		closeOnce();

		return false;
	}

	public Object next() throws NoSuchElementException {
		try {
			// Without a prior hasNext() the cursor is advanced here. A SQLException is logged, the
			// iterator is closed and NoSuchElementException is thrown without the cause.
			if (hasNext || resultSet().next()) {
				hasNext = false;
				return extractObject();
			}
		} catch (SQLException ex) {
			log.error("next", ex);
		}

		closeOnce();

		throw new NoSuchElementException();
	}

	public void remove() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Serialization hook: a SerializableIterator is written in place of this iterator.
	 */
	Object writeReplace() {
		return new SerializableIterator(this);
	}

	protected void finalize() {
		if (log.isDebugEnabled())
			log.debug("ResultSetIterator.finalize(): NOTE: not closed");
	}
}
