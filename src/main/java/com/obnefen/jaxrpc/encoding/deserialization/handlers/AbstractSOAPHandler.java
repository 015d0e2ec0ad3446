/*
 * Serves as the base for handlers that the SOAP deserialization context keeps on a stack and feeds
 * with start-element, character and end-element events. Its event methods do nothing, so
 * subclasses override only what they need. It holds the operation info that subclasses read and
 * write, resolves an element's XML type from its encoding and schema-instance attributes, and
 * looks up attributes by local name.
 */
package com.obnefen.jaxrpc.encoding.deserialization.handlers;

import com.obnefen.jaxrpc.encoding.OperationInfo;
import com.obnefen.jaxrpc.encoding.deserialization.ArrayDeserializationContextHelper;
import com.obnefen.jaxrpc.encoding.deserialization.SOAPDeserializationContext;

import java.rmi.RemoteException;

import javax.xml.namespace.QName;
import javax.xml.rpc.JAXRPCException;

import org.apache.log4j.Category;
import org.xml.sax.Attributes;

public class AbstractSOAPHandler implements SOAPHandler {
    private final static Category log = Category.getInstance(AbstractSOAPHandler.class);
    /**
     * Shared with subclasses and replaceable through setMessageInfo; a missing type is reported by
     * storing an exception here before throwing.
     */
    protected OperationInfo messageInfo = null;

    protected AbstractSOAPHandler(OperationInfo aMessageInfo) {
	messageInfo = aMessageInfo;
    }

    public void characters(char[] ch, SOAPDeserializationContext context) {
    }

    public void startElement(QName name, Attributes attributes,
	    SOAPDeserializationContext context) {
    }

    public void endElement(QName name, SOAPDeserializationContext context) {
    }

    protected void popSOAPHandler(SOAPDeserializationContext context){
	// Pops only when this handler is on top; if the stack does not match, the mismatch is logged
	// and the stack is left as it is, so another handler is not removed.
	if (context.getCurrentSOAPHandler() == this) {
	    context.popSOAPHandler();
	} else {
	    log.error("Unexpected element on SOAP handler stack, Expected ["
		    + this.getClass().getName() + "] got ["
		    + context.getCurrentSOAPHandler().toString() + "]");
	}
    }

    /**
     * Checks the type attribute in the SOAP encoding namespace, then the 2001 and 1999
     * schema-instance namespaces, and takes the first one found. When arrayType is present, the
     * array helper decides the type even if a type attribute was found. With neither attribute the
     * call throws.
     */
    protected QName getTypeFromAttributes(Attributes attributes,
	    SOAPDeserializationContext context) {
	// trying to find type and arrayType attributes
	String strType = attributes.getValue(
		"http://schemas.xmlsoap.org/soap/encoding/", "type");

	if (strType == null) {
	    // try with Xsi namespace
	    strType = attributes.getValue("http://www.w3.org/2001/XMLSchema-instance", "type");
	}
	
	if (strType == null) {
	    // try with the 1999 Xsi namespace
	    strType = attributes.getValue("http://www.w3.org/1999/XMLSchema-instance", "type");
	}	

	QName type = null;

	if (strType != null) {
	    String strArrayType = attributes.getValue(
		    "http://schemas.xmlsoap.org/soap/encoding/", "arrayType");
	    if (strArrayType != null) {
		ArrayDeserializationContextHelper arrayHelper = new ArrayDeserializationContextHelper(
			strArrayType, context);
		type = arrayHelper.getArrayQName();
	    } else {
		// Not a array, its a normal object
		// Lookup qname from prefix:local part
		type = context.getQNameFromType(strType);
	    }
	} else {
	    // Try to lookup from arrayType
	    String strArrayType = attributes.getValue(
		    "http://schemas.xmlsoap.org/soap/encoding/", "arrayType");
	    int length = attributes.getLength();
	    if (strArrayType == null) {
		handleNoTypeException("Could not find type from attributes");
	    } else {
		// This is a array
		ArrayDeserializationContextHelper arrayHelper = new ArrayDeserializationContextHelper(
			strArrayType, context);
		type = arrayHelper.getArrayQName();
	    }
	}
	return type;
    }

    private void handleNoTypeException(String message) {
	// The cause is stored on the operation info before the throw, so it can be read from there,
	// while the thrown exception carries only a short text.
	RemoteException exception = new RemoteException(message);
	messageInfo.setOperationException(exception);
	throw new JAXRPCException("Server");
    }

    public static String getAttributeValue(Attributes attributes, String name) {
	String value = null;
	// Matches the local name only, ignoring namespace and case, and returns the first match or
	// null; for example, a name of "HREF" finds an attribute named href.
	name = name.toLowerCase();
	for (int i = 0; i < attributes.getLength(); i++) {
	    String current = attributes.getLocalName(i);
	    if (current != null && current.toLowerCase().equals(name)) {
		value = attributes.getValue(i);
		break;
	    }
	}
	return value;
    }
    public OperationInfo getMessageInfo() {
        return messageInfo;
    }
    public void setMessageInfo(OperationInfo info) {
        messageInfo = info;
    }
    
}
