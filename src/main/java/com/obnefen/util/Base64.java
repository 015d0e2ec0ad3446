package com.obnefen.util;

/**
 * Base64 decoding (RFC 2045) of authorization headers and PEM blocks. Characters outside the
 * Base64 alphabet, such as line breaks, are skipped.
 */
public class Base64
{
    public static byte[] decode(byte[] data)
    {
        return java.util.Base64.getMimeDecoder().decode(data);
    }

    public static byte[] decode(String data)
    {
        return java.util.Base64.getMimeDecoder().decode(data);
    }
}
