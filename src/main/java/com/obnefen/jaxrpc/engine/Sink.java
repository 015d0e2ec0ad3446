/*
 * One processing step: takes a Message and returns the resulting Message.
 */
package com.obnefen.jaxrpc.engine;

public interface Sink {
	
	Message handleMessage(Message message)
		throws Exception;
}
