/*
 * Base for data sources: the name is the runtime class name, and writing through an output stream
 * is refused.
 */
package com.obnefen.jaxrpc.util.activation;

import java.io.IOException;
import java.io.OutputStream;

public class AbstractDataSource
{

    public String getName ()
    {
        return getClass().getName();
    }

    public OutputStream getOutputStream() throws IOException
    {
        throw new IOException(getName() + " - getOutputStream() not supported" );
    }

}
