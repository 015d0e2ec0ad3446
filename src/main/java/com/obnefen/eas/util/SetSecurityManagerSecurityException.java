package com.obnefen.eas.util;

/**
 * Security exception signalling a failure to set the security manager.
 */
class SetSecurityManagerSecurityException extends SecurityException {

    SetSecurityManagerSecurityException() {
        super();
    }

    SetSecurityManagerSecurityException(String s) {
        super(s);
    }

}
