/*
 * Callback that receives each newly established socket together with the endpoint it arrived on.
 */
package com.obnefen.eas.api.tcp;

import java.net.Socket;

public interface EndpointHandler
{
	public void connectionEstablished(Socket socket, Endpoint endpoint);
}
