package com.obnefen.jaxrpc.formatters;

import com.obnefen.jaxrpc.NullValue;
import com.obnefen.jaxrpc.client.ObnefenWSService;
import com.obnefen.jaxrpc.client.WSCall;
import com.obnefen.jaxrpc.client.WSService;
import com.obnefen.jaxrpc.encoding.ClientRequestOperationInfo;
import com.obnefen.jaxrpc.encoding.ClientResponseOperationInfo;
import com.obnefen.jaxrpc.encoding.OperationInfo;
import com.obnefen.jaxrpc.encoding.deserialization.SAXHandler;
import com.obnefen.jaxrpc.encoding.deserialization.SOAPDeserializationContext;
import com.obnefen.jaxrpc.encoding.typemapping.SOAPTypeMappingRegistry;
import com.obnefen.jaxrpc.engine.Message;
import com.obnefen.jaxrpc.engine.Sink;
import com.obnefen.jaxrpc.maps.TypeRepository;

import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;

import org.apache.log4j.Category;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Client-side counterpart to the request formatter. It turns the server's SOAP response into
 * "returnValue".
 */
public class SOAP2JavaResponseFormatter
  extends AbstractSOAP2JavaFormatter
  implements Sink {
  private static final Category log = Category.getInstance(SOAP2JavaResponseFormatter.class);

  /**
   * Parses the response input stream and stores the return value
   * (or the operation exception) as "returnValue" in the message.
   */
  public com.obnefen.jaxrpc.engine.Message handleMessage(Message message) throws Exception {

    InputStream responseInputStream =
        (InputStream) message.get("responseInputStream");

    if (log.isDebugEnabled()) {
      responseInputStream = logInput(responseInputStream);
    }

    WSCall call = (WSCall) message.get("call");
    WSService wsService = call.getWSService();
    // The service must be a ObnefenWSService, otherwise this cast throws ClassCastException.
    ObnefenWSService obnefenWSService = (ObnefenWSService) wsService;
    obnefenWSService.getMetaModel();

    ClientRequestOperationInfo requestInfo =
        (ClientRequestOperationInfo) message.get("requestOperationInfo");

    ClientResponseOperationInfo messageInfo = new ClientResponseOperationInfo(requestInfo);

    TypeRepository typeRepos = (TypeRepository) message.get("typeRepos");

    messageInfo.getBodyParts();

    // Determine if response is available for this operation      
    // A response is not available if the return value is null
    boolean responseAvailable = messageInfo.responseAvailable();

    // However, if a response exception occurs the response to analyse has to be marked as available
    Boolean exceptionOccurred = (Boolean) message.get("exceptionOccurred");
    // "exceptionOccurred" must be present in the message, because a null Boolean throws
    // NullPointerException on unboxing. A fault response is parsed even when the operation has no
    // return value.
    if (exceptionOccurred) {
      responseAvailable = true;
    }

    // When no response is expected, the stream is neither read nor closed here.
    if (responseAvailable) {

      SOAPTypeMappingRegistry typeMappingRegistry = (SOAPTypeMappingRegistry) message.get("typeMappingRegistry");

      MessageAnalyser messageHandler = new MessageAnalyser(responseInputStream, (String) message.get("Content-Type"));
      if (messageHandler.hasMimeParts()) {
        responseInputStream = messageHandler.getMainPartInput();
      }
      // Mark support is required for the reset before the headers pass.
      if (!responseInputStream.markSupported()) {
        responseInputStream = new BufferedInputStreamWrapper(this, responseInputStream);
      }

      SOAPDeserializationContext deserializationContext =
          new SOAPDeserializationContext(typeRepos, messageHandler);
      deserializationContext.setTypeMappingRegistry(typeMappingRegistry);

      // Create XML reader.
      XMLReader xr = null;
      try {
        xr = XMLReaderFactory.createXMLReader();
      } catch (SAXException ex) {
        log.error("Could not create XML reader");
        ex.printStackTrace();
      }

      // Do not resolve external entities in the response
      if (xr != null) {
        try {
          xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
          xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException ex) {
          log.warn("Could not disable external entities", ex);
        }
      }

      SAXHandler handler =
          new SAXHandler(deserializationContext, messageInfo);

      xr.setContentHandler(handler);
      xr.setErrorHandler(handler);

      // Parse using SAX
      responseInputStream.mark(0x4000); // allow up to 16kb of responseInputStream to be reset and reparsed
      InputSource in = new InputSource(responseInputStream);

      try {
        messageInfo.setCurrentSection(OperationInfo.BODYSECTION);
        xr.parse(in);

        if (messageInfo.hasHeaders()) {
          messageInfo.setCurrentSection(OperationInfo.HEADERSECTION);
          // Under the InputStream contract, reset may throw once more than 16384 bytes have been
          // read since the mark. That IOException is logged below and passed on to the caller.
          responseInputStream.reset();
          SAXHandler headers_handler =
              new SAXHandler(deserializationContext, messageInfo);
          xr.setContentHandler(headers_handler);
          xr.setErrorHandler(headers_handler);

          xr.parse(new InputSource(responseInputStream));
        }
      } catch (IOException ex) {
        log.error("IOException when parsing response input from server", ex);
        log.error(messageInfo.toString());
        throw new RemoteException("IOException when parsing response input from server", ex);
      } catch (SAXException ex) {
        if(messageInfo.getOperationException() != null) {
          // It does not matter if a SAXException is thrown here
        } else {
          log.error("SAXException when parsing response input from server", ex);
          log.error(messageInfo.toString());
          throw new RemoteException("SAXException when parsing response input from server", ex);
        }
      } finally {
        // Close the stream
        if(responseInputStream instanceof BufferedInputStreamWrapper) {
          ((BufferedInputStreamWrapper) responseInputStream).myClose();
        } else {
          responseInputStream.close();
        }
      }
      
      // An operation exception takes precedence over any return value. Both are stored under
      // "returnValue", so callers tell them apart by type.
      if(messageInfo.getOperationException() != null) {
        // The operation threw an exception; return it as the return value
        Exception exception = messageInfo.getOperationException();
        message.put("returnValue", exception);
      } else {
        message.put("returnValue", messageInfo.getReturnValue());
      }
    } else {
      // Response not available - return a NullValue
      message.put("returnValue", NullValue.getInstance());
    }
    return message;
  }
}
