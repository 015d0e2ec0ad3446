package com.obnefen.jaxrpc.wsdl;

import java.io.IOException;

/**
 * Implemented by writers that produce output; generate() may fail with IOException.
 */
public interface Generator {

    /**
     * Runs the generator process.
     * 
     * @throws IOException
     */
    public abstract void generate() throws IOException;

}
