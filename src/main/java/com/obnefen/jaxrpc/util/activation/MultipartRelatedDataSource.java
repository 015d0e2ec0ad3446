/*
 * Feeds a raw stream to a MimeMultipart as its DataSource. The content type, which carries the
 * boundary, comes either from the stream's first line or from the caller, minus any "Content-Type:
 * " prefix; the rest of the stream is the body. The multipart is built last, after both fields are
 * set, because it reads them back through getContentType and getInputStream.
 */
package com.obnefen.jaxrpc.util.activation;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMultipart;

public class MultipartRelatedDataSource implements DataSource
{
    // The content type with which the object was initialized.
    private String contentType;

    private MimeMultipart multiPart;
    private InputStream inputStream;

    public MultipartRelatedDataSource (InputStream inputStream) throws MessagingException
    {
        // Reads up to the first CR or LF; after a CRLF, the LF stays in the stream ahead of the
        // body.
        String contentType = readLine(inputStream);
        // readLine returns null only on an I/O error; an empty stream yields an empty type.
        if (contentType == null)
            throw new MessagingException("Unable to read the content type line");

        // The prefix match is case-sensitive and needs exactly one space after the colon.
        if (contentType.startsWith("Content-Type: "))
            contentType = contentType.substring("Content-Type: ".length());

        this.inputStream = inputStream;
        this.contentType = contentType;
        this.multiPart = new MimeMultipart (this);
}

    public MultipartRelatedDataSource (InputStream inputStream, String contentType) throws MessagingException
    {
        if (contentType.startsWith("Content-Type: "))
            contentType = contentType.substring("Content-Type: ".length());

        this.inputStream = inputStream;
        this.contentType = contentType;
        this.multiPart = new MimeMultipart (this);
    }

    private String readLine (InputStream inputStream)
    {
        StringBuffer buffer = new StringBuffer();

        try
        {
            for (int next = inputStream.read(); next != -1 && next != '\r' && next != '\n'; next = inputStream.read()) {
                buffer.append((char)next);
            }
        }
        catch (IOException e)
        {
            return null;
        }

        return buffer.toString();
    }

    public int getCount() throws MessagingException
    { return multiPart.getCount(); }

    public BodyPart getBodyPart(int idx) throws MessagingException
    { return multiPart.getBodyPart(idx); }

    /**
     * The same stored stream is returned on every call, so bytes read once are gone.
     */
    public InputStream getInputStream() throws IOException
    { return inputStream; }

    public OutputStream getOutputStream() throws IOException
    {
        throw new IOException(getClass().getName() + ": getOutputStream not supported");
    }

    public String getContentType()
    { return contentType; }

    public String getName()
    { return getClass().getName(); }

    public Object getData()
    { return multiPart; }

}
