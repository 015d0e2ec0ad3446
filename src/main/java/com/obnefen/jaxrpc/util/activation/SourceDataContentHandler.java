/*
 * Handles XML content as StreamSource objects: reading wraps the source's stream without consuming
 * it, and writing copies a StreamSource's byte stream to the output.
 */
package com.obnefen.jaxrpc.util.activation;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataContentHandler;
import javax.activation.DataSource;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

public class SourceDataContentHandler extends AbstractDataContentHandler implements DataContentHandler
{
    public Object getContent (DataSource ds) throws IOException
    {
        // Return a StreamSource object
        Source src = new StreamSource(ds.getInputStream());
        return src;
    }

    public void writeTo (Object obj, String mimetype, OutputStream outputstream) throws IOException
    {
        // support only xml type
		if (!("text/xml".equals(mimetype) || "application/xml".equals(mimetype)))
			return;

		// Only the exact types "text/xml" and "application/xml" get this far, so a type with
		// parameters writes nothing; objects that are not a StreamSource write nothing either.
		if (obj == null || !(obj instanceof StreamSource))
			return;

		StreamSource src = (StreamSource)obj;

		InputStream in = src.getInputStream();

		for (int i = in.read(); i != -1; i = in.read())
		{
			outputstream.write(i);
		}
    }

}
