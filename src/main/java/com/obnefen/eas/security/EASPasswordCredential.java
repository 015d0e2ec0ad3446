/*
 * Wraps a clear text password so it can sit in a Subject's credential set; two credentials are
 * equal when their passwords match, including both null.
 */
package com.obnefen.eas.security;

import java.io.Serializable;

/**
 * The clear text password of a subject, kept among its private credentials.
 */
public class EASPasswordCredential implements Serializable {

    private String password;

    public EASPasswordCredential(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    public boolean equals(Object o) {
        return o instanceof EASPasswordCredential
            && (password == null ? ((EASPasswordCredential) o).password == null : password.equals(((EASPasswordCredential) o).password));
    }

    public int hashCode() {
        // A null password gives 0, in line with equals treating two null passwords as equal.
        return password == null ? 0 : password.hashCode();
    }
}
