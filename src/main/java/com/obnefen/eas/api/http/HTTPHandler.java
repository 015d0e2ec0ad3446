package com.obnefen.eas.api.http;

import java.io.IOException;

/**
 * Annotate implementation of this interface to have the server
 * autodetect it and serve it as HTTP content.
 *
 */
public interface HTTPHandler
{
	/**
	 * Use this to generate the response of an HTTP request.
	 * @param pRequest request data.
	 * @param pResponse response data. Use this object to write your response.
	 * @throws java.io.IOException if an error occurs while writing the response.
	 *
	 */
	void service(HTTPRequest pRequest, HTTPResponse pResponse) throws IOException;


	/**
	 * Server calls this method to allow the handler implementation to modify the
	 * response content before the response header is written back to the client.
	 */
	void beforeWriteResponseHeader();
}
