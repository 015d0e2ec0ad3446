package com.obnefen.eas.util;

/**
 * This class can be used to mask passwords that get displayed, so they cannot be "seen".
 * 
 * Passwords that are masked in this way should ONLY get displayed - never used internally, as
 * these passwords will not work.
 * 
 * Use this class to prevent passwords from getting into log files.
 */
public class PasswordUtil
{
    final static String MASK = "************";
    
    /**
     * Mask a password, so it cannot be easily seen.
     * 
     * @param password The password to mask.
     * @return A masked password. 
     */
    public static String maskPassword(String password) {
        return MASK;
    }

    /**
     * Returns true if a password is masked.
     * 
     * @param maskedPassword The password to test if it is masked.
     * @return true if the password is masked.
     */
    public static boolean isMaskedPassword(String maskedPassword) {
        return MASK.equals(maskedPassword);
    }
    
}
