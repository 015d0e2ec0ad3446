package com.obnefen.jaxrpc.util;

/**
 * Base64 conversion of binary values (xsd:base64Binary, soapenc:base64, MIME parts, the Basic
 * authorization header).
 */
public class Base64 {

    /**
     * Encodes without line breaks.
     */
    public static String byteArrayToBase64(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    /**
     * Decodes text that may be folded over several lines; characters outside the Base64 alphabet
     * (white space, line breaks) are skipped.
     */
    public static byte[] base64ToByteArray(String data) {
        return java.util.Base64.getMimeDecoder().decode(data);
    }
}
