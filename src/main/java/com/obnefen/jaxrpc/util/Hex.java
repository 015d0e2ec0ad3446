package com.obnefen.jaxrpc.util;

/**
 * Hexadecimal conversion of binary values (xsd:hexBinary), two digits per byte.
 */
public class Hex {

    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Writes upper-case digits, the canonical form of xsd:hexBinary.
     */
    public static String encode(byte[] data) {
        StringBuffer sb = new StringBuffer(data.length * 2);
        for (int i = 0; i < data.length; i++) {
            sb.append(DIGITS[(data[i] >> 4) & 0x0F]);
            sb.append(DIGITS[data[i] & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * Reads digits of either case, after trimming surrounding white space. An odd number of
     * digits or a character that is not a digit throws IllegalArgumentException.
     */
    public static byte[] decode(String data) {
        String hex = data.trim();
        if (hex.length() % 2 != 0)
            throw new IllegalArgumentException("Odd number of hex digits: " + hex);
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0)
                throw new IllegalArgumentException("Not a hex digit in: " + hex);
            result[i] = (byte) ((high << 4) | low);
        }
        return result;
    }
}
