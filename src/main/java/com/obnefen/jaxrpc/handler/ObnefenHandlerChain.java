/*
 * Keeps Handler objects in a list and runs them under the JAX-RPC HandlerChain contract: requests
 * go from first to last, responses and faults from last to first. A runtime exception from a
 * handler is wrapped in a JAXRPCException naming the handler class. A SOAPFaultException is
 * rethrown unchanged. Every pass casts each element to Handler, so only Handler instances may be
 * added.
 */
package com.obnefen.jaxrpc.handler;

import java.util.ArrayList;
import java.util.Map;

import javax.xml.rpc.JAXRPCException;
import javax.xml.rpc.handler.Handler;
import javax.xml.rpc.handler.HandlerChain;
import javax.xml.rpc.handler.MessageContext;

import org.apache.log4j.Category;

public class ObnefenHandlerChain extends ArrayList implements HandlerChain {

	private static final Category log = Category
			.getInstance(ObnefenHandlerChain.class);

	protected int currentRequestIndex = 0;

	/**
	 * Only stored and returned; no method here reads the roles.
	 */
	protected String[] roles;

	/**
	 * init and destroy are empty; handlers are initialized by the sink that fills the chain.
	 */
	public void init(Map map) {
	}

	public void destroy() {
	}

	public void setRoles(String[] soapActorNames) {
		this.roles = soapActorNames;
	}

	public String[] getRoles() {
		return roles;
	}

	public boolean handleRequest(MessageContext context) {
		// Handlers run in insertion order. A handler returning false, or an exception, stops the
		// loop.
		for (int i = 0; i < super.size(); i++) {
			Handler currentHandler = (Handler) get(i);
			if (log.isDebugEnabled()) {
				log.debug("Request "
						+ currentHandler.getClass().getName());
			}
			try {
				if (!currentHandler.handleRequest(context)) {
					// False tells the caller that a handler cut processing short; true means every
					// handler accepted the request.
					return false;
				}
			} catch (RuntimeException e) {
				if (e instanceof javax.xml.rpc.soap.SOAPFaultException)
					throw e;
				throw new JAXRPCException(
						"Runtime Exception thrown while processing handleRequest on "
								+ currentHandler.getClass().getName(), e);
			}
		}
		return true;
	}

	public boolean handleResponse(MessageContext context) {
		// Counts down from size and decrements before use, so three handlers are visited at
		// indices 2, 1, 0. Each handler's return value is ignored, so all run unless one throws.
		for (int i = super.size(); i > 0;) {
			i--;
			Handler currentHandler = (Handler) get(i);
			if (log.isDebugEnabled()) {
				log.debug("Response "
						+ currentHandler.getClass().getName());
			}
			try {
				currentHandler.handleResponse(context);
			} catch (RuntimeException e) {
				if (e instanceof javax.xml.rpc.soap.SOAPFaultException)
					throw e;

				throw new JAXRPCException(
						"Runtime Exception thrown while processing handleResponse on "
								+ currentHandler.getClass().getName(), e);
			}
		}
		return false;
	}

	public boolean handleFault(MessageContext context) {
		// Same reverse walk as handleResponse, calling handleFault on each handler.
		for (int i = super.size(); i > 0;) {
			i--;
			Handler currentHandler = (Handler) get(i);
			if (log.isDebugEnabled()) {
				log.debug("Fault "
						+ currentHandler.getClass().getName());
			}
			try {
				currentHandler.handleFault(context);
			} catch (RuntimeException e) {
				if (e instanceof javax.xml.rpc.soap.SOAPFaultException)
					throw e;

				throw new JAXRPCException(
						"Runtime Exception thrown while processing handleFault on "
								+ currentHandler.getClass().getName(), e);
			}
		}
		return false;
	}
}
