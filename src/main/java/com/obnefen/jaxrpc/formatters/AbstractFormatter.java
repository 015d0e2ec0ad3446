package com.obnefen.jaxrpc.formatters;

/**
 * A superclass for the formatters in the package.
 */
public class AbstractFormatter {
	
	/**
	 * Private, so each subclass declares its own logger.
	 */
	private final static org.apache.log4j.Category log = 
			org.apache.log4j.Category.getInstance(AbstractFormatter.class);
}
