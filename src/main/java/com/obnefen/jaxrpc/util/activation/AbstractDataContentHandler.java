/*
 * Shared base for the content handlers: transfer data is refused and no flavours are offered.
 * exception() lets subclasses reject a DataSource of an unexpected type with an IOException naming
 * both classes.
 */
package com.obnefen.jaxrpc.util.activation;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import javax.activation.DataSource;

public class AbstractDataContentHandler
{
    public Object getTransferData (DataFlavor flavour, DataSource ds) throws UnsupportedFlavorException, IOException
    {
        throw new IOException(getClass().getName() + " - getTransferData() not supported");
    }

    public DataFlavor[] getTransferDataFlavors ()
    {
        return null;
    }

    protected void exception (DataSource ds) throws IOException {
        throw new IOException (getClass().getName() + ": Unexpected DataSource type: " + ds.getClass().getName());
    }

}
