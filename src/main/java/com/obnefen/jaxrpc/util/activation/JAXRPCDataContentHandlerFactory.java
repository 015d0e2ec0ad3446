/*
 * Maps MIME type strings to handler instances built once in the constructor, so each later request
 * for a type gets the same shared handler.
 */
package com.obnefen.jaxrpc.util.activation;

import java.util.HashMap;
import java.util.Map;

import javax.activation.DataContentHandler;
import javax.activation.DataContentHandlerFactory;

public class JAXRPCDataContentHandlerFactory implements DataContentHandlerFactory
{
    Map supportedMimeTypes = new HashMap();
    public JAXRPCDataContentHandlerFactory ()
    {
        DataContentHandler sourceHandler = new SourceDataContentHandler();
        
        supportedMimeTypes.put("image/gif", new GIFDataContentHandler());
        supportedMimeTypes.put("image/jpeg", new JPEGDataContentHandler());
        // One SourceDataContentHandler instance serves both XML types.
        supportedMimeTypes.put("text/xml", sourceHandler);
        supportedMimeTypes.put("application/xml", sourceHandler);
        supportedMimeTypes.put("text/plain", new StringDataContentHandler());
        supportedMimeTypes.put("multipart/*", new MimeMultiPartContentHandler());
    }

    public DataContentHandler createDataContentHandler (String mimetype)
    {
        DataContentHandler dataContentHandler = (DataContentHandler) supportedMimeTypes.get(mimetype);
        if (dataContentHandler == null)
        {
            dataContentHandler = null;
        }
        return dataContentHandler;
    }

}
