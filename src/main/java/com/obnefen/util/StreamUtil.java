package com.obnefen.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

/**
 * Copies streams through a buffer. No stream is closed or flushed here: the caller owns them.
 */
public class StreamUtil
{
    private static final int BUFFER_SIZE = 8192;

    /** Copies until the end of in. */
    public static void copyStream(InputStream in, OutputStream out)
        throws IOException
    {
        byte[] buffer = new byte[BUFFER_SIZE];
        int n;
        while ((n = in.read(buffer)) != -1)
            out.write(buffer, 0, n);
    }

    /** Copies until the end of in. */
    public static void copyStream(Reader in, Writer out)
        throws IOException
    {
        char[] buffer = new char[BUFFER_SIZE];
        int n;
        while ((n = in.read(buffer)) != -1)
            out.write(buffer, 0, n);
    }

    /**
     * Copies exactly length bytes, leaving in positioned after them, so it can be used inside a
     * stream that carries more data. A stream ending sooner throws EOFException.
     */
    public static void copyStream(InputStream in, OutputStream out, long length)
        throws IOException
    {
        byte[] buffer = new byte[BUFFER_SIZE];
        while (length > 0)
        {
            int n = in.read(buffer, 0, (int) Math.min(buffer.length, length));
            if (n == -1)
                throw new EOFException(length + " bytes missing");
            out.write(buffer, 0, n);
            length -= n;
        }
    }
}
