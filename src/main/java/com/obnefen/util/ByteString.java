package com.obnefen.util;

import java.util.Arrays;

/**
 * An immutable string of bytes, compared by content; used for object key parts such as POA
 * names. Characters map to bytes one to one (ISO-8859-1), so "NameService" equals the bytes of
 * that text.
 */
public final class ByteString
{
    private final byte[] data;

    public ByteString(byte[] data)
    {
        this.data = data.clone();
    }

    public ByteString(String s)
    {
        data = new byte[s.length()];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) s.charAt(i);
    }

    public int length()
    {
        return data.length;
    }

    public byte byteAt(int index)
    {
        return data[index];
    }

    public boolean equals(Object other)
    {
        return other instanceof ByteString && Arrays.equals(data, ((ByteString) other).data);
    }

    public int hashCode()
    {
        return Arrays.hashCode(data);
    }

    public String toString()
    {
        char[] chars = new char[data.length];
        for (int i = 0; i < chars.length; i++)
            chars[i] = (char) (data[i] & 0xff);
        return new String(chars);
    }
}
