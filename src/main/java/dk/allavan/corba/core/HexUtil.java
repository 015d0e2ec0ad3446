package dk.allavan.corba.core;

import org.omg.CORBA.BAD_PARAM;

/**
 * Hex text for stringified IORs and keys, and hex dumps for the transport log.
 */
public class HexUtil
{
    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    public static String byteArrayToHex(byte[] data)
    {
        return byteArrayToHex(data, 0, data.length);
    }

    /**
     * Two lower-case digits per byte, e.g. {0x0a, (byte) 0xff} gives "0aff".
     */
    public static String byteArrayToHex(byte[] data, int off, int len)
    {
        char[] result = new char[2 * len];
        for (int i = 0; i < len; i++) {
            int b = data[off + i] & 0xff;
            result[2 * i] = DIGITS[b >> 4];
            result[2 * i + 1] = DIGITS[b & 0xf];
        }
        return new String(result);
    }

    /**
     * Inverse of byteArrayToHex; either letter case is accepted. An odd length or a non-hex
     * character gives BAD_PARAM.
     */
    public static byte[] hexToByteArray(String hex)
    {
        if (hex.length() % 2 != 0)
            throw new BAD_PARAM("odd length hex string");
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0)
                throw new BAD_PARAM("not a hex string at " + 2 * i);
            result[i] = (byte) ((hi << 4) | lo);
        }
        return result;
    }

    /**
     * Dump of len bytes from start: 16 per line, each line with its offset, the hex bytes and
     * the printable characters.
     */
    public static String printArray(byte[] data, int start, int len)
    {
        StringBuffer sb = new StringBuffer();
        for (int line = 0; line < len; line += 16) {
            String offset = Integer.toHexString(line);
            for (int i = offset.length(); i < 4; i++)
                sb.append('0');
            sb.append(offset).append(": ");
            StringBuffer text = new StringBuffer();
            for (int i = line; i < line + 16; i++) {
                if (i < len) {
                    int b = data[start + i] & 0xff;
                    sb.append(DIGITS[b >> 4]).append(DIGITS[b & 0xf]).append(' ');
                    text.append(b >= 0x20 && b < 0x7f ? (char) b : '.');
                } else {
                    sb.append("   ");
                }
            }
            sb.append(' ').append(text).append('\n');
        }
        return sb.toString();
    }
}
