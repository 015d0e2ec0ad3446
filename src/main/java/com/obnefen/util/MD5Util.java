/*
 * Hashes a string with MD5, encoding it with the platform default charset, and returns the digest
 * as hex text; if no MD5 provider exists, it logs the error and returns null.
 */
package com.obnefen.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.log4j.Category;

public class MD5Util
{


    public static String md5(String data)
    {
        try
        {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(data.getBytes());
            byte[] digest = md.digest();
            return HexUtil.toHexString(digest, 0, digest.length);
        }
        catch (NoSuchAlgorithmException ex)
        {
            log.error(ex);
            return null;
        }
    }

    static final Category log;

    static
    {
        log = Category.getInstance(com.obnefen.util.MD5Util.class);
    }
}
