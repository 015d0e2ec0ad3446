/*
 * Walks a fixed array with a single cursor. The NamingEnumeration methods delegate to the
 * Enumeration ones, so both views share that position.
 */
package com.obnefen.eas.naming;

import java.util.NoSuchElementException;

import javax.naming.NamingEnumeration;

/**
 * Enumeration over the NameClassPairs or Bindings a DefaultJndiContext listing has already
 * collected.
 */
public class DefaultNamingEnumeration implements NamingEnumeration {

	protected Object[] elements;
	protected int index = 0;

	public DefaultNamingEnumeration(Object[] elements) {
		this.elements = elements;
	}

	public boolean hasMore() {
		return hasMoreElements();
	}

	public Object next() {
		return nextElement();
	}

	public boolean hasMoreElements() {
		return elements != null && index < elements.length;
	}

	public Object nextElement() {
		if (!hasMoreElements())
			throw new NoSuchElementException();
		return elements[index++];
	}

	/**
	 * Dropping the array makes hasMoreElements false, so nextElement afterwards throws
	 * NoSuchElementException.
	 */
	public void close() {
		elements = null;
	}
}
