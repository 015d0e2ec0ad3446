package com.obnefen.jaxrpc.util.activation;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.OutputStream;

import javax.activation.DataContentHandler;
import javax.activation.DataSource;
import javax.activation.MimeType;
import javax.activation.MimeTypeParseException;

public class StringDataContentHandler extends AbstractDataContentHandler implements DataContentHandler
{
    public Object getContent (DataSource ds) throws IOException
    {
        InputStream input_stream = ds.getInputStream();
        StringBuffer buffer = new StringBuffer();

        // The content is decoded in the charset its type names, UTF-8 when it names none.
        Reader reader = new InputStreamReader(input_stream, charset(ds.getContentType()));
        for (int i = reader.read(); i != -1; i = reader.read())
            buffer.append((char)i);

        return buffer.toString();
    }

	public void writeTo(Object obj, String mimetype, OutputStream output_stream) throws IOException
	{
	    if ((obj != null) && (obj instanceof String))
	    {
	        String data = ( (String) obj);
	    
	        // The string is encoded in the charset the type names, UTF-8 when it names none.
	        output_stream.write(data.getBytes(charset(mimetype)));
	    }
	}

    /**
     * The charset parameter of a type such as "text/plain; charset=iso-8859-1", else UTF-8.
     */
    private static String charset (String contentType)
    {
        try
        {
            String charset = new MimeType(contentType).getParameter("charset");
            return charset == null ? "UTF-8" : charset;
        }
        catch (MimeTypeParseException e)
        {
            return "UTF-8";
        }
    }
}
