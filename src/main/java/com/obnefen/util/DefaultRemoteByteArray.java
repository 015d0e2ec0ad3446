/*
 * Serves the bytes of a file or byte array in chunks, one per getNext call, with a zero-length
 * array marking the end. One buffer is reused for every read, and setting it to null records end
 * or failure, so the data can be drained only once.
 */
package com.obnefen.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;

public class DefaultRemoteByteArray
    implements RemoteByteArray
{
    protected InputStream input;

    static final int BUFFER_SIZE = 10240;

    protected byte[] buffer = new byte[BUFFER_SIZE];

    public DefaultRemoteByteArray(File file)
        throws RemoteException, FileNotFoundException
    {
        input = new BufferedInputStream(new FileInputStream(file));
    }

    public DefaultRemoteByteArray(byte[] bytes)
        throws RemoteException
    {
        input = new ByteArrayInputStream(bytes);
    }

    public byte[] getNext()
        throws RemoteException
    {
        // Reached when getNext is called after the end marker was returned or after a read failed.
        if (buffer == null)
            throw new IllegalStateException("");

        try
        {
            int r = input.read(buffer, 0, BUFFER_SIZE);
            if (r > 0)
            {
                // Copies only the r bytes read, because the next call overwrites the shared
                // buffer; a final read of 300 bytes gives a 300-byte array.
                byte[] result = new byte[r];
                System.arraycopy(buffer, 0, result, 0, r);
                return result;
            }
            else
            {
                buffer = null;
                input.close();
                return new byte[0];
            }
        }
        catch (IOException e)
        {
            buffer = null;
            try
            {
                input.close();
            }
            catch (IOException ignored)
            {
            }
            throw new RemoteException("Read failed", e);
        }
    }
}
