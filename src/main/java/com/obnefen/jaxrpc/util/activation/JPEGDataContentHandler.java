/*
 * Converts between Image objects and base64 text of JPEG bytes by handing both directions to
 * JPEGImageDataSource.
 */
package com.obnefen.jaxrpc.util.activation;

import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataContentHandler;
import javax.activation.DataSource;

public class JPEGDataContentHandler extends AbstractDataContentHandler implements DataContentHandler
{
    public Object getContent(DataSource ds) throws IOException {
    
        // The source stream is read to its end and decoded; getData returns null when the JPEG
        // can't be decoded.
        JPEGImageDataSource dataSource = new JPEGImageDataSource (ds.getInputStream());

        return dataSource.getData();
    }

    public void writeTo(Object obj, String mimetype, OutputStream os) throws IOException {
        // Objects other than an Image write nothing.
        if ((obj != null) && (obj instanceof Image))
        {
            JPEGImageDataSource ds = new JPEGImageDataSource( (Image) obj);
                
            InputStream is = ds.getInputStream();
                
            for (int ch = is.read(); ch != -1; ch = is.read())
                os.write(ch);
        }
    
    }
}
