/*
 * Registers a message-driven bean's backing object and invocation handler with a named resource
 * adapter destination; the returned InboundMessagingTerminator revokes that registration.
 */
package com.obnefen.eas.api.service;

import com.obnefen.eas.api.comm.InvocationBlockFactory;
import com.obnefen.eas.api.comm.ObjectID;

import java.util.Map;

public interface InboundMessagingProvider {
	public InboundMessagingTerminator registerMessageDrivenBean(
		ObjectID backing,
		InvocationBlockFactory handler,
		boolean endpointTransacted,
		String resourceAdapterName,
		String destinationName,
		String destinationTypeDescriptor,
		Map activationProperties) throws Exception;
}
