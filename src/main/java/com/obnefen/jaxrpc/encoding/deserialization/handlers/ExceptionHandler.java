/*
 * Reads a SOAP Fault into an exception for the operation. The start of faultcode or faultstring
 * sets a state so that the next character data is stored. A detail element passes the rest of the
 * fault to an ExceptionPropertiesHandler bound to this handler, which may return a built exception
 * through setException. When the detail or the fault itself ends, the operation receives that
 * exception, or a RemoteException carrying the fault string if none was set, and this handler is
 * popped.
 */
package com.obnefen.jaxrpc.encoding.deserialization.handlers;

import com.obnefen.jaxrpc.encoding.OperationInfo;
import com.obnefen.jaxrpc.encoding.deserialization.SOAPDeserializationContext;

import java.rmi.RemoteException;

import javax.xml.namespace.QName;

import org.apache.log4j.Category;
import org.xml.sax.Attributes;

public class ExceptionHandler extends UntypedHandler {
  private static final Category log =
    Category.getInstance(ExceptionHandler.class.getName());
  /**
   * After one chunk of text the state moves to UNKNOWNCHILDELEMENT, so only the first characters
   * call after a faultcode or faultstring start is kept.
   */
  private static final int HANDLINGFAULTCODE = 1;
  private static final int HANDLINGFAULTSTRING = 2;
  private static final int UNKNOWNCHILDELEMENT = 4;
  private int state;
  private String faultcode;
  private String faultstring;
  private Object exception;

  public ExceptionHandler(
    OperationInfo messageInfo,
    Object enclosingObject,
    String propertyName)
  {
    super(messageInfo, enclosingObject, propertyName);
    log.error("ExceptionHandler(Object, String) should never be called");
    state = 0;
    faultcode = null;
    faultstring = null;
    exception = null;
  }

  public ExceptionHandler(QName name, OperationInfo map) {
    super(name, map);
  }

  public ExceptionHandler(
    OperationInfo messageInfo,
    ArrayHandler enclosingArrayHandler,
    int arrayIndex)
  {
    super(messageInfo, enclosingArrayHandler, arrayIndex);
    log.error("ExceptionHandler(Object, int) should never be called");
  }

  public void characters(char data[], SOAPDeserializationContext context) {
    switch (state) {
      case HANDLINGFAULTCODE :
        faultcode = new String(data);
        state = UNKNOWNCHILDELEMENT;
        break;
      case HANDLINGFAULTSTRING :
        faultstring = new String(data);
        state = UNKNOWNCHILDELEMENT;
        break;
      default :
        break;
    }
  }

  public void startElement(
    QName name,
    Attributes attributes,
    SOAPDeserializationContext context)
  {
    if (log.isDebugEnabled()) {
      log.debug("ExceptionHandler.startElement: " + name);
    }

    // Matching uses only the lower-cased local name, so namespace and case are ignored; for
    // example, FaultCode and faultcode both match.
    if (name.getLocalPart().toLowerCase().equals("faultcode")) {
      state = HANDLINGFAULTCODE;
    } else if (name.getLocalPart().toLowerCase().equals("faultstring")) {
      state = HANDLINGFAULTSTRING;
    } else if (name.getLocalPart().toLowerCase().equals("detail")) {
      // Built without an exception class, so the properties handler takes the class from the first
      // element inside detail.
      context.pushSOAPHandler(
        new ExceptionPropertiesHandler(getMessageInfo(), this));
    } else {
      log.error(
        "Unknown child element of fault ["
          + name.getLocalPart()
          + "]");
          
      state = UNKNOWNCHILDELEMENT;
    }
  }

  // Returns the fault code without any prefix before the colon, cut at the
  // first dot.
  protected String getFaultCodeMajor(final String faultCode) {
	  // Example: soapenv:Server.userException becomes Server.userException after the colon and
	  // then Server at the first dot. A colon at index 0 is kept, since only idx above 0 strips
	  // the prefix, and a code without dots is returned whole.
	  int idx = faultCode.indexOf(":");
	  String data;
	  if (idx > 0) {
		  data = faultCode.substring(idx + 1);
	  } else {
		  data = faultCode;
	  }
	  String[] parts = data.split("\\.");
	  return parts[0];
  }
  
  public void endElement(QName name, SOAPDeserializationContext context) {

    if (log.isDebugEnabled()) {
      log.debug("ExceptionHandler.endElement: " + name);
    }

    // The detail end arrives here from ExceptionPropertiesHandler after it has popped itself, or,
    // without a detail, the fault's own end; this handler then records the exception and pops itself.
    String localName = name.getLocalPart().toLowerCase();
    if (localName.equals("detail") || localName.equals("fault")) {
      if (exception == null) {
        // Example: a fault with faultstring "bad input" and no detail yields new
        // RemoteException("bad input"); the message is null when no faultstring element arrived.
        exception = new RemoteException(faultstring);
      }

      messageInfo.setOperationException((Exception) exception);
      context.popSOAPHandler();
    }
  }

  public void setException(Object object) {
    exception = object;
  }
}
