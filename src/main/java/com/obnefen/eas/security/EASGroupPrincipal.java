package com.obnefen.eas.security;

/**
 * A group of an EAS security realm.
 */
public interface EASGroupPrincipal extends EASPrincipal {
}
