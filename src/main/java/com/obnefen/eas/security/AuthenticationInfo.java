package com.obnefen.eas.security;

import javax.security.auth.x500.X500Principal;

/**
 * What is known of the identity of the current thread's caller: name, password and realm of an
 * EAS login, or an X500 name, or nothing (anonymous). CSIv2 sends it on outgoing calls; the HTTP
 * log prints the name.
 */
public class AuthenticationInfo {

    private String principalName;
    private String password;
    private String realm;
    private X500Principal x500Principal;
    private boolean anonymous;

    public AuthenticationInfo(String principalName, String password, String realm,
                              X500Principal x500Principal, boolean anonymous) {
        this.principalName = principalName;
        this.password = password;
        this.realm = realm;
        this.x500Principal = x500Principal;
        this.anonymous = anonymous;
    }

    public String getPrincipalName() {
        return principalName;
    }

    public String getPassword() {
        return password;
    }

    public String getRealm() {
        return realm;
    }

    public X500Principal getX500Principal() {
        return x500Principal;
    }

    public boolean isAnonymous() {
        return anonymous;
    }
}
