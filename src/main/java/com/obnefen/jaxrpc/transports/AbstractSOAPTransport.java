package com.obnefen.jaxrpc.transports;

import com.obnefen.jaxrpc.engine.Message;
import com.obnefen.jaxrpc.engine.Sink;

/**
 * Base class for SOAP transports.
 *
 */
public abstract class AbstractSOAPTransport implements Sink {

	/**
	 * Enclose a SOAPAction value in double quotes; <code>null</code> gives an empty quoted value
	 *
	 * @param soapAction
	 * @return quoted SOAPAction value
	 */
	protected String quote(String soapAction) {
		// A null action becomes two quote characters, an empty quoted value. Any non-null value is
		// wrapped as given, even if it is empty or already quoted.
		if (soapAction != null) {
			StringBuffer quoted = new StringBuffer();

			quoted.append('"');
			quoted.append(soapAction);
			quoted.append('"');

			return quoted.toString();
		} else {
			return "\"\"";
		}
	}

	/**
	 * Handle a message
	 *
	 * @return resulting message
	 */
	public abstract Message handleMessage(Message message) throws Exception;
}
