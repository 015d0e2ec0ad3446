package com.obnefen.jaxrpc.util.activation;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataContentHandler;
import javax.activation.DataSource;

public class StringDataContentHandler extends AbstractDataContentHandler implements DataContentHandler
{
    public Object getContent (DataSource ds) throws IOException
    {
        InputStream input_stream = ds.getInputStream();
        StringBuffer buffer = new StringBuffer();

        // Each byte becomes one char, so bytes above 127 become Latin-1 characters rather than
        // being decoded as UTF-8.
        for (int i = input_stream.read(); i != -1; i = input_stream.read())
            buffer.append((char)i);

        return buffer.toString();
    }

	public void writeTo(Object obj, String mimetype, OutputStream output_stream) throws IOException
	{
	    if ((obj != null) && (obj instanceof String))
	    {
	        String data = ( (String) obj);
	    
	        // write(int) keeps only the low 8 bits, so chars above 255 lose their high bits.
	        for (int i = 0; i < data.length(); i++)
	            output_stream.write(data.charAt(i));
	    }
	}
}
