/*
 * Wraps a password hash so it can sit in a Subject's credential set; two credentials are equal
 * when their hashes match, including both null.
 */
package com.obnefen.eas.security;

import java.io.Serializable;

/**
 * The MD5 hash of "user:realm:password" of a subject, kept among its private credentials.
 */
public class EASHashedPasswordCredential implements Serializable {

    private String hash;

    public EASHashedPasswordCredential(String hash) {
        this.hash = hash;
    }

    public String getHash() {
        return hash;
    }

    public boolean equals(Object o) {
        return o instanceof EASHashedPasswordCredential
            && (hash == null ? ((EASHashedPasswordCredential) o).hash == null : hash.equals(((EASHashedPasswordCredential) o).hash));
    }

    public int hashCode() {
        // A null hash gives 0, in line with equals treating two null hashes as equal.
        return hash == null ? 0 : hash.hashCode();
    }
}
