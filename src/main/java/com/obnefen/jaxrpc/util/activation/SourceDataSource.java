/*
 * Serves an XML string as text/xml content, encoded as UTF-8 bytes in a new stream on each call; a
 * null string gives a null stream.
 */
package com.obnefen.jaxrpc.util.activation;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.activation.DataSource;

/*
 This class implements the DataSource interface for XML data.
*/

public class SourceDataSource extends AbstractDataSource implements DataSource
{
    private String data;

    public SourceDataSource(String data)
    {
        this.data = data;
    }

	public String getContentType()
	{
	    // The type names no charset, although the bytes given out are UTF-8.
	    return "text/xml";
	}

	public InputStream getInputStream() throws IOException
	{
	    if (data != null)
	        return new ByteArrayInputStream(data.getBytes("UTF-8"));

	    else
	        return null;
	}

}
