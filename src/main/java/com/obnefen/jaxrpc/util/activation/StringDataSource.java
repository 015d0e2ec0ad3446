/*
 * Serves a string as plain text whose declared charset, UTF-8, matches the bytes given out. Each
 * call builds a new stream, a null string gives null, and getData returns the string itself.
 */
package com.obnefen.jaxrpc.util.activation;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.activation.DataSource;

public class StringDataSource extends AbstractDataSource implements DataSource
{
    String data;

    public StringDataSource(String data)
    {
        this.data = data;
    }

	public String getContentType()
	{
		return "text/plain; charset=utf-8";
	}

	public InputStream getInputStream() throws IOException
	{
		if (data != null)
			return new ByteArrayInputStream(data.getBytes("UTF-8"));
		else
			return null;
	}

    public Object getData ()
    {
        return data;
    }

}
