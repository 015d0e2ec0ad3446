/*
 * Plain holder that pairs a row count with an optional result iterator; the callers shown pass -1
 * for no count, or a null iterator.
 */
package com.obnefen.eas.cmp.tablehandler;

import com.obnefen.eas.api.cmp.CallResult;

import java.util.Iterator;

class DefaultCallResult implements CallResult {

  int rowCount;
  Iterator iterator;

  DefaultCallResult(final int rowCount, final Iterator iterator) {
    this.rowCount = rowCount;
    this.iterator = iterator;
  }

  public Iterator iterator() {
    return iterator;
  }

  public int count() {
    return rowCount;
  }
}
