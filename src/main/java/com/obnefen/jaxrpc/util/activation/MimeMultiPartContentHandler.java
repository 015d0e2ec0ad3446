/*
 * Reads and writes MimeMultipart content. Reading wraps the source stream in a
 * MultipartRelatedDataSource, which expects a content-type line before the body. Writing copies
 * the parts into a MimeMultipartRelated and lets it write itself, and mail exceptions are turned
 * into IOException.
 */
package com.obnefen.jaxrpc.util.activation;

import com.obnefen.jaxrpc.util.mimeutils.MimeMultipartRelated;

import java.io.IOException;
import java.io.OutputStream;

import javax.activation.DataContentHandler;
import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMultipart;

public class MimeMultiPartContentHandler extends AbstractDataContentHandler implements DataContentHandler
{
    public Object getContent (DataSource ds) throws IOException
    {
        MimeMultipart imagemultiPart = null;

        try {
            MultipartRelatedDataSource dataSource = new MultipartRelatedDataSource(ds.getInputStream());
            imagemultiPart = (MimeMultipart) dataSource.getData();
            // getCount makes the multipart parse its body now, so a malformed stream fails here as
            // an IOException rather than on later use.
            imagemultiPart.getCount();
            return imagemultiPart;
        } catch (MessagingException e) {
            // Both failures are rethrown as an IOException naming only this class; the message of
            // the cause is not kept.
            throw new IOException(getClass().getName() + ": getContent");
        } catch (IOException e) {
            throw new IOException(getClass().getName() + ": getContent");
        }
    }

    public void writeTo (Object obj, String mimetype, OutputStream outputstream) throws IOException
    {
        // Anything that isn't a MimeMultipart writes nothing.
        if (obj != null && obj instanceof MimeMultipart)
        {
            try
            {
                MimeMultipart multi = (MimeMultipart)obj;
                // Copy the body parts into a multipart/related container.
                MimeMultipartRelated newMultipart = new MimeMultipartRelated();

                for (int i=0;i<multi.getCount();i++)
                    newMultipart.addBodyPart(multi.getBodyPart(i));

                newMultipart._writeTo(outputstream);
            }
            catch (IOException ioe)
            {
                throw ioe;
            }
            catch (MessagingException e)
            {
                throw new IOException(e.getMessage());
            }
        }
    }

}
