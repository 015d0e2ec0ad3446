/*
 * Write side of PartInfo: lets deserialization store the part's value.
 */
package com.obnefen.jaxrpc.encoding;

public interface PartInfoWriter extends PartInfo {

    public void setValue(Object value);
}
