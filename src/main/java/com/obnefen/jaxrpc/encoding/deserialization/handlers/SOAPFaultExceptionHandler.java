/*
 * Rebuilds a SOAPFaultException, or the subclass given as exceptionClass, from a fault's
 * faultCode, faultString and faultActor children, and passes it to an enclosing ExceptionHandler.
 * Each child's start event picks a deserializer by local name, sets state, and starts
 * deserializing into the inner wrapper's value property. The wrapper's setter then stores the
 * result in the field that state names. On end, the collected fields feed exceptionClass's first
 * public constructor, and the handler pops itself.
 */
package com.obnefen.jaxrpc.encoding.deserialization.handlers;

import com.obnefen.jaxrpc.Constants;
import com.obnefen.jaxrpc.encoding.OperationInfo;
import com.obnefen.jaxrpc.encoding.deserialization.SOAPDeserializationContext;
import com.obnefen.jaxrpc.encoding.deserialization.SOAPDeserializer;
import com.obnefen.jaxrpc.encoding.deserialization.SimpleTypeDeserializerInfo;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import javax.xml.namespace.QName;
import javax.xml.rpc.soap.SOAPFaultException;
import javax.xml.soap.Detail;

import org.apache.log4j.Category;
import org.xml.sax.Attributes;

public class SOAPFaultExceptionHandler extends ValueHandler {
    private static final Category log = Category.getInstance(SOAPFaultExceptionHandler.class);
    private ExceptionHandler enclosingHandler;
    private Class exceptionClass;
    private ObjectWrapper wrapper = new ObjectWrapper();
    private static final int UNKNOWNCHILD = 0;
    private static final int FAULTCODE = 1;
    private static final int FAULTSTRING = 2;
    private static final int FAULTACTOR = 3;
    private static final int FAULTDETAIL = 4;
    private int state;
    private QName faultCode;
    private String faultString;
    private String faultActor;
    private Detail  faultDetail;
    

    /**
     * Bridges deserializers to the outer handler: setValue writes the outer fault field chosen by
     * state rather than its own value field.
     */
    private class ObjectWrapper {
        private Object value;

        /**
         * Returns the value.
         * @return Object
         */
        public Object getValue() {
            return value;
        }

        /**
         * Stores the value in the fault field selected by the current state.
         * @param object the deserialized value
         */
        public void setValue(Object object){
        	// state must still name the child being read when this runs, which holds because
        	// startElement sets it before beginDeserialization. UNKNOWNCHILD matches no case, so
        	// values of unrecognised children are dropped.
        	switch (state) {
        	case FAULTCODE:
        		faultCode = (QName)object;
        		break;
        	case FAULTSTRING:
        		faultString = (String)object;
        		break;
        	case FAULTACTOR:
        		faultActor = (String)object;
        		break;
        	case FAULTDETAIL:
        		faultDetail = null;
        		break;
        	}
            
        }
    }    
    
    
	public SOAPFaultExceptionHandler(OperationInfo messageInfo, ExceptionHandler enclosinghandler, Class exceptionClass, SOAPDeserializationContext ctx) {
		super(messageInfo, null, "value");
		
	    // The wrapper, not a fault object, is the deserialized value this handler exposes.
	    setDeserializedValue(wrapper);
	    this.state = UNKNOWNCHILD;
	    this.exceptionClass = exceptionClass;
	    this.enclosingHandler = enclosinghandler;
	}

	public void endElement(QName name, SOAPDeserializationContext ctx) {
    	if (log.isDebugEnabled())
    		log.debug("SOAPFaultExceptionHandler.endElement: " + name);

    	Object[] parameters = new Object[4];
    	// The four arguments below go to the first public constructor returned, so exceptionClass
    	// needs that constructor to take code, string, actor and detail in that order.
    	Constructor constructor = this.exceptionClass.getConstructors()[0];
		
    	parameters[0] = faultCode;
    	parameters[1] = faultString;
    	parameters[2] = faultActor;
    	parameters[3] = null;
    	
		SOAPFaultException ex = null;
		try {
			ex = (SOAPFaultException)constructor.newInstance(parameters);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		// The built exception reaches the enclosing handler if construction succeeds. On
		// failure the error is printed and a plain SOAPFaultException with the same fields is set.
		if (ex == null) {
			ex = new SOAPFaultException(faultCode, faultString, faultActor, null);
		}
		enclosingHandler.setException(ex);
		popSOAPHandler(ctx);
	}

	public void startElement(QName name, Attributes xmlAttributes,
			SOAPDeserializationContext ctx) {
    	if (log.isDebugEnabled())
			log.debug("SOAPFaultExceptionHandler.startElement: " + name);
    	SOAPDeserializer deser;
    	// Names are matched on the local part only and case-sensitively, so a child named
    	// faultcode falls to the last branch. Example: <faultString>x</faultString> uses the XSD
    	// string deserializer, sets state to FAULTSTRING, and the wrapper stores "x" in
    	// faultString.
    	if (name.getLocalPart().equals("faultCode")) {
    			deser = ctx.findDeserializer(Constants.XSD_QNAME, true);
    			this.state = FAULTCODE;
    		}
    		else if (name.getLocalPart().equals("faultString")) {
    			deser = ctx.findDeserializer(Constants.XSD_STRING, true);
    			this.state = FAULTSTRING;
    		}
    		else if (name.getLocalPart().equals("faultActor")) {
    			deser = ctx.findDeserializer(Constants.XSD_STRING, true);
    			this.state = FAULTACTOR;
    		}
    		else {
    			// Unrecognised children are still read with the string deserializer, and setValue
    			// discards the result under UNKNOWNCHILD.
    			deser = ctx.findDeserializer(Constants.XSD_STRING, true);
    			this.state = UNKNOWNCHILD;
    		}
		deser.beginDeserialization(ctx, new SimpleTypeDeserializerInfo(this.wrapper, "value"));
	
	}

}
