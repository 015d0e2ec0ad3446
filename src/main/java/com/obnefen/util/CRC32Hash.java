package com.obnefen.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

/**
 * Hash value of a file's contents, used to tell changed archives from unchanged ones.
 */
public class CRC32Hash
{
    /** CRC-32 of the whole file. */
    public long getHashValue(File file)
        throws IOException
    {
        CRC32 crc = new CRC32();
        InputStream in = new FileInputStream(file);
        try
        {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1)
                crc.update(buffer, 0, n);
        }
        finally
        {
            in.close();
        }
        return crc.getValue();
    }
}
