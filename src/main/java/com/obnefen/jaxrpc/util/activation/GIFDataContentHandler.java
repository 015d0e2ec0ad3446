package com.obnefen.jaxrpc.util.activation;

import java.io.IOException;
import java.io.OutputStream;

import javax.activation.DataContentHandler;
import javax.activation.DataSource;

public class GIFDataContentHandler extends AbstractDataContentHandler implements DataContentHandler
{
    // GIF content is not decoded.
    public Object getContent (DataSource ds) throws IOException
    {
		// Callers get null rather than an exception for GIF content.
		return null;
	}

	// GIF content is not written.
	public void writeTo (Object obj, String mimeType, OutputStream os) throws IOException
	{
	}
}
