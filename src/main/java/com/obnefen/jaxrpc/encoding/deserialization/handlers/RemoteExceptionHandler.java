/*
 * Reads a remote exception out of a fault's XML and passes it to an enclosing ExceptionHandler. A
 * three-state machine tracks depth: the first start event moves UNKNOWNSTATE to READINGREMOTE, the
 * second moves it to READINGMESSAGE, and text read there becomes the message. Closing the message
 * element builds the exception by reflection and returns to READINGREMOTE, and closing the outer
 * element then pops this handler off the context stack. For <e><message>boom</message></e> the
 * events run start, start, characters "boom", end (builds), end (pops).
 */
package com.obnefen.jaxrpc.encoding.deserialization.handlers;

import com.obnefen.jaxrpc.encoding.OperationInfo;
import com.obnefen.jaxrpc.encoding.deserialization.SOAPDeserializationContext;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;

import javax.xml.namespace.QName;

import org.apache.log4j.Category;
import org.xml.sax.Attributes;

public class RemoteExceptionHandler extends ValueHandler {
	private Class exceptionClass;
	private ExceptionHandler enclosingHandler;
	private String message;
	private static final Category log = Category.getInstance(RemoteExceptionHandler.class);
	private int state;
	private static final int READINGREMOTE = 1;
	private static final int READINGMESSAGE = 2;
	private static final int UNKNOWNSTATE = 3;
	
	public RemoteExceptionHandler(OperationInfo messageInfo, ExceptionHandler enclosingHandler, Class exceptionClass, SOAPDeserializationContext ctx) {
		// No enclosing object or part is given, and endElement below never calls the inherited
		// version, so the result leaves only through enclosingHandler.
		super(messageInfo, null, "value");
		this.enclosingHandler = enclosingHandler;
		this.exceptionClass = exceptionClass;
		state = UNKNOWNSTATE;
	}

	/**
	 * Builds the remote exception from the collected message and hands it
	 * to the enclosing handler.
	 */
	private void endElement() {
		RemoteException ex = null;
		try {
			Class[] constructorSignature = new Class[1];
			// The constructor is looked up by String, the declared type of message, so
			// exceptionClass needs a public constructor taking a single String.
			constructorSignature[0] = String.class;
			Object[] constructorParameters = new Object[1];
			constructorParameters[0] = message;
			Constructor constructor = this.exceptionClass.getConstructor(constructorSignature);
			ex = (RemoteException)constructor.newInstance(constructorParameters);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		// If any reflective step fails, the stack trace is printed, ex stays null, and null is
		// what the enclosing handler receives.
		enclosingHandler.setException(ex);
	}

	public void startElement(QName name, Attributes xmlAttributes,
			SOAPDeserializationContext ctx) {
    	if (log.isDebugEnabled())
    		log.debug("RemoteExceptionHandler.startElement: " + name);
        // Further start events while in READINGMESSAGE leave the state unchanged.
        if (this.state == UNKNOWNSTATE)
        	this.state = READINGREMOTE;
        else if (this.state == READINGREMOTE)
        	this.state = READINGMESSAGE;
            
	}

	public void characters(char[] chars, SOAPDeserializationContext ctx) {
    	// Each call replaces message, so only the text of the latest characters event is kept.
    	if (this.state == READINGMESSAGE)
    		this.message = new String(chars);
	}

	public void endElement(QName name, SOAPDeserializationContext ctx) {
    	if (log.isDebugEnabled())
    		log.debug("RemoteExceptionHandler.endElement: " + name);
	    	if(this.state == READINGMESSAGE) {
	    		endElement();
	    		this.state = READINGREMOTE;
	    	}
	    	else if (this.state == READINGREMOTE) {
	            // In UNKNOWNSTATE an end event has no effect.
	            popSOAPHandler(ctx);   	
	    	} 
	}

}
