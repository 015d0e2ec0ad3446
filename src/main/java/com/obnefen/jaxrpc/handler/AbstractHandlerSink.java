/*
 * Builds a JAX-RPC handler chain from metamodel handler descriptions and leaves message processing
 * to subclasses. The array constructor filters the descriptions by port and turns each one's init
 * params and SOAP header names into a HandlerInfo. It then creates the handler class by
 * reflection, calls init, and appends the handler to the chain in array order. Subclasses run the
 * shared chain from handleMessage.
 */
package com.obnefen.jaxrpc.handler;

import com.obnefen.eas.api.metamodel.JAXRPCHandler;
import com.obnefen.eas.api.metamodel.JAXRPCHandlerInitParam;
import com.obnefen.eas.api.metamodel.QNameWrapper;
import com.obnefen.jaxrpc.engine.Message;
import com.obnefen.jaxrpc.engine.Sink;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.xml.rpc.JAXRPCException;
import javax.xml.rpc.handler.Handler;
import javax.xml.rpc.handler.HandlerInfo;

import org.apache.log4j.Category;

public abstract class AbstractHandlerSink implements Sink {
	private static final Category log = Category
			.getInstance(AbstractHandlerSink.class);

	/**
	 * Shared with subclasses, which call its handleRequest, handleResponse and handleFault; the
	 * order handlers were added here sets the order they run there.
	 */
	protected ObnefenHandlerChain handlerChain;

	protected String portName;

	public AbstractHandlerSink(ObnefenHandlerChain handlerChain) {
		this.handlerChain = handlerChain;
	}

	public AbstractHandlerSink(JAXRPCHandler[] jaxrpcHandlers, String portName) {
		handlerChain = new ObnefenHandlerChain();
		for (int i = 0; i < jaxrpcHandlers.length; i++) {
			JAXRPCHandler jaxrpcHandler = jaxrpcHandlers[i];
			String handlerPortName = jaxrpcHandler.getPortName();
			// A handler with no port name applies to every port; any other must match exactly.
			// With a null portName argument, equals is always false, so only handlers without a
			// port name are kept.
			if (handlerPortName == null || handlerPortName.equals(portName)) {
				Class handlerClass = jaxrpcHandler.getHandlerClass();

				try {
					HandlerInfo hi = new HandlerInfo();
					hi.setHandlerConfig(getInitParams(jaxrpcHandler));
					hi.setHeaders(getSOAPHeaders(jaxrpcHandler));
					hi.setHandlerClass(jaxrpcHandler.getHandlerClass());

					// Needs an accessible no-argument constructor; a failure here becomes a
					// JAXRPCException naming the handler, so one bad handler aborts building the
					// whole sink.
					Object handler = handlerClass.newInstance();

					// Objects that do not implement Handler are logged and skipped. This keeps the
					// chain holding only Handler instances, which ObnefenHandlerChain casts to.
					if (handler instanceof javax.xml.rpc.handler.Handler) {
						// init is invoked reflectively, so anything it throws arrives wrapped in
						// InvocationTargetException and is reported as an initialization failure
						// rather than a creation failure.
						Method initMethod = Handler.class.getMethod(
								"init", new Class[] { HandlerInfo.class });
						initMethod.invoke(handler, new Object[] { hi });

						if (log.isDebugEnabled()) {
							log.debug("Adding handler: "
									+ jaxrpcHandler.getName());
						}
						handlerChain.add(handler);
					} else {
						log.warn("The handler: "
								+ jaxrpcHandler.getName()
								+ " does not implement the javax.xml.rpc.handler.Handler interface. Ignoring the handler.");
					}

				} catch (InstantiationException | IllegalAccessException | SecurityException
						| NoSuchMethodException | IllegalArgumentException e) {
					throw new JAXRPCException("Could not create the handler: " + jaxrpcHandler.getName(), e);
				} catch (InvocationTargetException e) {
					throw new JAXRPCException("Could not initialize the handler: " + jaxrpcHandler.getName(), e);
				}
			}
		}
	}

	/**
	 * Maps each init param name to its value; a repeated name keeps the last value.
	 */
	protected Map getInitParams(JAXRPCHandler jaxrpcHandler) {
		Map returnMap = new HashMap();
		JAXRPCHandlerInitParam[] jaxrpcHandlerInitParams = jaxrpcHandler
				.getJAXRPCHandlerInitParams();
		for (int i = 0; i < jaxrpcHandlerInitParams.length; i++) {
			JAXRPCHandlerInitParam param = jaxrpcHandlerInitParams[i];
			returnMap.put(param.getName(), param.getValue());
		}
		return returnMap;
	}

	/**
	 * Keeps the wrappers' order; an empty header list yields an empty array rather than null.
	 */
	protected javax.xml.namespace.QName[] getSOAPHeaders(
			JAXRPCHandler jaxrpcHandler) {
		QNameWrapper[] soapHeaders = jaxrpcHandler.getSOAPHeaders();
		javax.xml.namespace.QName[] qnames = new javax.xml.namespace.QName[soapHeaders.length];
		for (int i = 0; i < soapHeaders.length; i++) {
			QNameWrapper header = soapHeaders[i];
			javax.xml.namespace.QName qname = header.asQName();
			qnames[i] = qname;
		}
		return qnames;
	}

	public abstract Message handleMessage(Message message) throws Exception;
}
