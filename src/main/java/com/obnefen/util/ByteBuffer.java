package com.obnefen.util;

/**
 * A growable byte array, the byte counterpart of StringBuffer. A char is appended as its low
 * eight bits.
 */
public class ByteBuffer
{
    private byte[] data = new byte[32];
    private int count;

    public ByteBuffer append(byte b)
    {
        if (count == data.length)
        {
            byte[] bigger = new byte[data.length * 2];
            System.arraycopy(data, 0, bigger, 0, count);
            data = bigger;
        }
        data[count++] = b;
        return this;
    }

    public ByteBuffer append(char c)
    {
        return append((byte) c);
    }

    /** A copy of the bytes appended so far. */
    public byte[] toByteArray()
    {
        byte[] result = new byte[count];
        System.arraycopy(data, 0, result, 0, count);
        return result;
    }

    public byte[] getContents()
    {
        return toByteArray();
    }

    public ByteString toByteString()
    {
        return new ByteString(toByteArray());
    }
}
