package com.obnefen.jaxrpc.util.xml;

import javax.xml.rpc.JAXRPCException;

/**
 * Signals that an XMLWriter could not write to its destination. JAXRPCException is a
 * RuntimeException, so the writer methods need not declare it.
 */
public class XMLWriterException extends JAXRPCException {

    public XMLWriterException(String message) {
        super(message);
    }

    public XMLWriterException(String message, Throwable cause) {
        super(message, cause);
    }

    public XMLWriterException(Throwable cause) {
        super(cause);
    }
}
