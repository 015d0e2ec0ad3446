package com.obnefen.eas.security;

/**
 * Thrown by CertificateUtil when a keystore cannot be made, read or written.
 */
public class SecurityUtilException extends Exception {

    public SecurityUtilException(String message, Throwable cause) {
        super(message, cause);
    }
}
