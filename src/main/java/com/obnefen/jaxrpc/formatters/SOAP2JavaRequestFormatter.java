package com.obnefen.jaxrpc.formatters;

import com.obnefen.eas.api.metamodel.PortComponent;
import com.obnefen.jaxrpc.encoding.NonExistentOperationException;
import com.obnefen.jaxrpc.encoding.OperationInfo;
import com.obnefen.jaxrpc.encoding.ServerDocumentRequestOperationInfo;
import com.obnefen.jaxrpc.encoding.ServerRPCRequestOperationInfo;
import com.obnefen.jaxrpc.encoding.ServerRequestOperationInfo;
import com.obnefen.jaxrpc.encoding.deserialization.SAXHandler;
import com.obnefen.jaxrpc.encoding.deserialization.SOAPDeserializationContext;
import com.obnefen.jaxrpc.engine.Message;
import com.obnefen.jaxrpc.engine.Sink;
import com.obnefen.jaxrpc.maps.TypeRepository;
import com.obnefen.jaxrpc.metamodel.datalayer.DataLayerFactory;
import com.obnefen.jaxrpc.metamodel.datalayer.ExtendedSEIDataLayer;
import com.obnefen.jaxrpc.metamodel.datalayer.ExtendedSEIOperationDataLayer;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLBinding;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLDefinition;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLPort;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLPortType;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.mail.MessagingException;
import javax.xml.rpc.JAXRPCException;
import javax.xml.rpc.encoding.TypeMappingRegistry;

import org.apache.log4j.Category;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Deserializes an incoming SOAP request into the operation info
 * used to invoke the service
 */
public class SOAP2JavaRequestFormatter
  extends AbstractSOAP2JavaFormatter
  implements Sink {
  /**
   * This logger also gates request logging: the stream is only rewrapped by logInput when debug is
   * on.
   */
  private static final Category log = Category.getInstance(SOAP2JavaRequestFormatter.class);


  public com.obnefen.jaxrpc.engine.Message handleMessage(Message message) {
    if (log.isDebugEnabled())
      log.debug("Deserialization started");

    InputStream requestInputStream =
        (InputStream) message.get("requestInputStream");

    // If debug mode, log Request
    if (log.isDebugEnabled()) {
      // From here on, everything reads the stream returned by logInput, not the original.
      requestInputStream = logInput(requestInputStream);
    }

    MessageAnalyser messageHandler = null;
    try {
      // For multipart requests, only the first MIME part is parsed as XML. The analyser is still
      // passed to the deserialization context below, even when the request is not multipart.
      messageHandler = new MessageAnalyser(requestInputStream, (String) message.get("Content-Type"));
      if (messageHandler.hasMimeParts()) {
        requestInputStream = messageHandler.getMainPartInput();
      }
    } catch (MessagingException e) {
      throw new JAXRPCException("MessagingException", e);
    }

    WSDLDefinition wsdlMM = (WSDLDefinition) message.get("wsdlMetaModel");

    TypeMappingRegistry typeMappingRegistry =
        wsdlMM.getTypeMappingRegistry();

    TypeRepository typeRepos =
        wsdlMM.getTypeRepository();

    SOAPDeserializationContext deserializationContext = new SOAPDeserializationContext(wsdlMM.getTypeRepository(), messageHandler);
    deserializationContext.setTypeMappingRegistry(typeMappingRegistry);
    deserializationContext.setRequest(true);

    XMLReader xr = null;
    try {
      xr = XMLReaderFactory.createXMLReader();
    } catch (SAXException ex) {
      log.error("XMLReaderFactory.createXMLReader failed", ex);
      throw new JAXRPCException("createXMLReader", ex);
    }

    // Do not resolve external entities in incoming messages
    try {
      // Failure to set these features is only logged, and parsing continues with the parser's
      // defaults.
      xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
      xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    } catch (SAXException ex) {
      log.warn("Could not disable external entities", ex);
    }

    PortComponent portComponent =
        (PortComponent) message.get("portComponent");

    DataLayerFactory dataLayerFactory =
        (DataLayerFactory) message.get("dataLayerFactory");

    // The port is looked up by the local part of its QName only, so the namespace is not compared.
    String portName = portComponent.getWSDLPort().asQName().getLocalPart();
    WSDLPort wsdlPort = wsdlMM.findWSDLPort(portName);
    WSDLBinding wsdlBinding = wsdlPort.getBinding();
    WSDLPortType wsdlPortType = wsdlBinding.getPortType();

    ExtendedSEIDataLayer seiDL =
        dataLayerFactory.getExtendedSEIDataLayer(
        wsdlPortType.getJavaInterface().asFullyQualifiedName());

    ServerRequestOperationInfo messageInfo;
    // The comparison is case-sensitive; any other style value takes the document path.
    if (seiDL.getStyle().equals("rpc")) {
    	messageInfo = new ServerRPCRequestOperationInfo(seiDL, typeRepos);
    } else {
    	// This workaround only applies for document/literal although it does not break RPC/literal
    	// The workaround consists of trying/testing to treat document/literal messages
    	// to see if they can be treated as rpc/literal messages
        Iterator seiOpDLiter = seiDL.getSEIOperationDataLayers();
        ExtendedSEIOperationDataLayer seiOpDL = null;
        // The rpc interpretation is attempted only when the SEI has exactly one operation. With
        // zero or several operations, document handling is used.
        if(seiOpDLiter.hasNext()) {
        	ExtendedSEIOperationDataLayer extendedSEIOperationDataLayer = (ExtendedSEIOperationDataLayer) seiOpDLiter.next();
	        if(!seiOpDLiter.hasNext()) {
		        seiOpDL = extendedSEIOperationDataLayer;
	        }
        }
        if(seiOpDL != null) {
        	messageInfo = new ServerRPCRequestOperationInfo(seiDL, typeRepos);
        	try {
        		// If setting the operation name throws NonExistentOperationException, document
        		// handling is used instead.
        		messageInfo.setOperationQName(seiOpDL.getName());
        	} catch (NonExistentOperationException e) {
        		// The workaround failed
            	messageInfo = new ServerDocumentRequestOperationInfo(seiDL, typeRepos, wsdlMM);
        	}
        } else {
        	messageInfo = new ServerDocumentRequestOperationInfo(seiDL, typeRepos, wsdlMM);
        }
        // End of workaround
    }

    // Saving messageInfo so later handlers can use it
    message.put("messageInfo", messageInfo);
    
    if (log.isDebugEnabled()) {
      log.debug("MessageInfo type: " + messageInfo.getClass().getName());
    }

    SAXHandler handler =
        new SAXHandler(deserializationContext, messageInfo);

    xr.setContentHandler(handler);
    xr.setErrorHandler(handler);

    // The resulting MessageInfo instance will contain the data needed to invoke the
    // actual Java method the server is going to call.

    try {
      messageInfo.setCurrentSection(OperationInfo.BODYSECTION);
      // Trying to parse the Request
      // We do not need to parse remaining parts (even if we
      // could) if a SAXException is thrown, because we do
      // not have the operation information to invoke the
      // operation.
      try {
        // Mark and reset are required because the headers section needs a second full parse of the
        // same envelope.
        if (!requestInputStream.markSupported()) {
          requestInputStream = new BufferedInputStreamWrapper(this, requestInputStream);
        }
        // 0x4000 is 16384 bytes. Under the InputStream contract, reset may fail with IOException
        // if the body pass read more than that. Such a failure surfaces as a JAXRPCException with
        // the message "parse".
        requestInputStream.mark(0x4000);
        xr.parse(new InputSource(requestInputStream));
      } catch (SAXException ex) {
        // The operation body part cannot be parsed
        if (!messageInfo.hasHeaders()) {
          // A body that cannot be parsed is tolerated only when headers are expected, because the
          // header pass may still yield usable data.
          throw ex;
        }
      }

      // If the operation body part contains an operation exception - parse it anyway,
      // because the headers may contain meaningful data
      if (messageInfo.hasHeaders()) {
        messageInfo.setCurrentSection(OperationInfo.HEADERSECTION);
        requestInputStream.reset();
        // The second pass gets a fresh handler but shares the deserialization context and
        // messageInfo with the first pass.
        SAXHandler headersHandler =
            new SAXHandler(deserializationContext, messageInfo);
        xr.setContentHandler(headersHandler);
        xr.setErrorHandler(headersHandler);
        xr.parse(new InputSource(requestInputStream));
      }
    } catch (IOException ex) {
      log.error("Error while parsing SOAP", ex);
      throw new JAXRPCException("parse", ex);
    } catch (SAXException ex) {
      // If an operation exception was recorded during parsing, the message is returned normally
      // with "operationException" set, instead of throwing.
      if(messageInfo.getOperationException() != null) {
        // Pass the operation exception on to the client.
        message.put("operationException", messageInfo.getOperationException());
        return message;
      }
      log.error("Error while parsing SOAP", ex);
      // The parse exception itself is passed on as the cause.
      throw new JAXRPCException("Error while parsing SOAP, Cause:", ex);
    }

    if (log.isDebugEnabled()) {
      log.debug(messageInfo.toString());
    }

    if (log.isDebugEnabled()) {
      log.debug("messageQName: " + messageInfo.getMessageQName());
    }

    return message;
  }
}
