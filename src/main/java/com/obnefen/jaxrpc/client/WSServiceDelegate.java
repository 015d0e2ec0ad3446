package com.obnefen.jaxrpc.client;

/**
 * Does the work of a WSService (implemented by DefaultWSServiceDelegate).
 */
public interface WSServiceDelegate extends ObnefenWSService {

    /**
     * The service the calls and stubs are created for.
     */
    public void setEnclosingWSService(WSService wsService);
}
