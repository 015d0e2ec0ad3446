/*
 * Marker subtype of Endpoint that adds no methods and marks secure endpoints by type alone.
 */
package com.obnefen.eas.api.tcp;

public interface SSLEndpoint extends Endpoint
{
}
