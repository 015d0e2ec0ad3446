/*
 * Callback contract for recording received headers and checking which headers are understood.
 */
package com.obnefen.jaxrpc.encoding;

import javax.xml.namespace.QName;

public interface HeaderInfoHandling {
    void addReceivedHeader(String name, QName type, Object value);

    boolean isHeaderUnderstood(QName name);
}
