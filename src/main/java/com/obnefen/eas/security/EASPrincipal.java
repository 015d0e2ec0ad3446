package com.obnefen.eas.security;

import java.security.Principal;

/**
 * A principal of an EAS security realm; it knows the name of its realm.
 */
public interface EASPrincipal extends Principal {

    public String getRealmName();
}
