/*
 * Defers building an Endpoint until create is called; any exception may propagate.
 */
package com.obnefen.eas.http;

import com.obnefen.eas.api.tcp.Endpoint;

interface EndpointCreator
{
   Endpoint create() throws Exception;
}
