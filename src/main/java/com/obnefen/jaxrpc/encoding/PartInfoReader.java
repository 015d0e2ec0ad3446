/*
 * Read side of PartInfo: adds access to the part's value.
 */
package com.obnefen.jaxrpc.encoding;

public interface PartInfoReader extends PartInfo {

  public Object getValue();
}
