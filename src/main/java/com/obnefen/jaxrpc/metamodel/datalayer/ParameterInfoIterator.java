/*
 * Iterates a ParameterInfo array in index order and logs each step at debug level. It keeps the
 * caller's array reference rather than a copy. Calling next() past the end throws
 * ArrayIndexOutOfBoundsException, and remove() does nothing.
 */
package com.obnefen.jaxrpc.metamodel.datalayer;

import java.util.Iterator;

import org.apache.log4j.Category;

public class ParameterInfoIterator implements Iterator {
  private static final Category log  = Category.getInstance(ParameterInfoIterator.class);
  protected ParameterInfo[] paramInfo;
  protected int count;

  public ParameterInfoIterator(ParameterInfo[] paramInfo) {
    this.paramInfo = paramInfo;
    count = 0;
  }

  public boolean hasNext() {
    if (log.isDebugEnabled()) log.debug("hasNext: " + (count < paramInfo.length));

    return (count < paramInfo.length);
  }

  public Object next() {
    ParameterInfo pi = paramInfo[count];
    count++;
    if (log.isDebugEnabled())
      log.debug("From iterator: " + pi.getName());
    return pi;
  }

  public void remove() {
    // Do nothing - method only to satisfy interface contract.
    // removal is not supported through an iterator.
  }
}
