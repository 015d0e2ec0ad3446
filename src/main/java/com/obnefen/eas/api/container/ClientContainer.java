package com.obnefen.eas.api.container;

/**
 * The container a client of the server runs in, outside the server.
 */
public interface ClientContainer {
}
