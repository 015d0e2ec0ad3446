package com.obnefen.util;

/**
 * Hex text of byte arrays: two lower-case digits per byte (the form HTTP digest authentication
 * compares), and a dump layout for debug logs.
 */
public class HexUtil
{
    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    public static String byteArrayToHex(byte[] data)
    {
        return byteArrayToHex(data, 0, data.length);
    }

    public static String byteArrayToHex(byte[] data, int off, int len)
    {
        StringBuffer sb = new StringBuffer(len * 2);
        for (int i = off; i < off + len; i++)
        {
            sb.append(DIGITS[(data[i] >> 4) & 0x0f]);
            sb.append(DIGITS[data[i] & 0x0f]);
        }
        return sb.toString();
    }

    public static String toHexString(byte[] data, int off, int len)
    {
        return byteArrayToHex(data, off, len);
    }

    /**
     * Reads two digits of either case per byte; "0aFF" gives {0x0a, (byte) 0xff}. A character
     * that is not a hex digit throws NumberFormatException.
     */
    public static byte[] hexToByteArray(String hex)
    {
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++)
        {
            result[i] = (byte) ((charToInt(hex.charAt(2 * i)) << 4)
                                | charToInt(hex.charAt(2 * i + 1)));
        }
        return result;
    }

    /** Value of one hex digit of either case. */
    public static int charToInt(char c)
    {
        int value = Character.digit(c, 16);
        if (value == -1)
            throw new NumberFormatException("Not a hex digit: '" + c + "'");
        return value;
    }

    /**
     * Dump of len bytes from off, 16 per line: the offset, the bytes in hex, then the printable
     * ones as characters and the rest as '.'.
     */
    public static String printArray(byte[] data, int off, int len)
    {
        StringBuffer sb = new StringBuffer();
        for (int line = 0; line < len; line += 16)
        {
            String offset = Integer.toHexString(line);
            for (int i = offset.length(); i < 4; i++)
                sb.append('0');
            sb.append(offset).append(": ");
            for (int i = line; i < line + 16; i++)
            {
                if (i < len)
                    sb.append(DIGITS[(data[off + i] >> 4) & 0x0f])
                      .append(DIGITS[data[off + i] & 0x0f]).append(' ');
                else
                    sb.append("   ");
            }
            sb.append(' ');
            for (int i = line; i < line + 16 && i < len; i++)
            {
                char c = (char) (data[off + i] & 0xff);
                sb.append(c >= 0x20 && c < 0x7f ? c : '.');
            }
            sb.append('\n');
        }
        return sb.toString();
    }
}
