/*
 * Builds a DOM tree of a J2EE webservices deployment descriptor from an array of WebService
 * models. dump sets up the document and a root element carrying the J2EE namespace, the schema
 * location and version 1.1, then walks downward. Each service becomes a webservice-description,
 * each of its port components a port-component, and each port's handlers a handler with its init
 * params, SOAP headers and roles. Every method appends into the inherited doc, so they work only
 * after createDocument in dump has run.
 */
package com.obnefen.eas.modelbuilder;

import com.obnefen.eas.api.metamodel.J2EEComponentReference;
import com.obnefen.eas.api.metamodel.JAXRPCHandler;
import com.obnefen.eas.api.metamodel.JAXRPCHandlerInitParam;
import com.obnefen.eas.api.metamodel.PortComponent;
import com.obnefen.eas.api.metamodel.QNameWrapper;
import com.obnefen.eas.api.metamodel.SOAPRole;
import com.obnefen.eas.api.metamodel.ServletReference;
import com.obnefen.eas.api.metamodel.WebService;
import com.obnefen.eas.api.metamodel.WebServiceEjbReference;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Writer-class for WebService: a webservices.xml (version 1.1) holding the given services. */
public class WebserviceModelDumper extends ModelDumper
{
	/**
	 * Returns the filled document; an empty array gives a root element with only its attributes.
	 */
	public Document dump(WebService[] webServices)
	{
		// createDocument must come first, because every createElement below and in the handlers
		// goes through doc.
		createDocument();
		Element webservicesElm = doc.createElement("webservices");
		doc.appendChild(webservicesElm);
		appendAttribute(webservicesElm, "xmlns", "http://java.sun.com/xml/ns/j2ee");
		appendAttribute(webservicesElm, "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
		appendAttribute(webservicesElm, "xsi:schemaLocation",
				"http://java.sun.com/xml/ns/j2ee http://www.ibm.com/webservices/xsd/j2ee_web_services_1_1.xsd");
		appendAttribute(webservicesElm, "version", "1.1");

		// Services are written in array order, and the array must not be null.
		for (int i = 0; i < webServices.length; i++) {
			handleWebService(webservicesElm, webServices[i]);
		}
		return doc;
	}

	/**
	 * Children are appended in the order the webservices schema sequence expects: description,
	 * display-name, icon, name, wsdl-file and mapping file, then ports. Reordering these calls
	 * would give a descriptor that fails validation.
	 */
	void handleWebService(Element webservicesElm, WebService webService)
	{
		Element descriptionElm = newElement(webservicesElm, "webservice-description");
		appendPCDataOpt(descriptionElm, "description", webService.getDescription());
		appendPCDataOpt(descriptionElm, "display-name", webService.getDisplayName());
		handleIcon(descriptionElm, webService.getSmallIcon(), webService.getLargeIcon());
		appendPCData(descriptionElm, "webservice-description-name", webService.getName());
		appendPCData(descriptionElm, "wsdl-file", webService.getWSDLFile());
		appendPCData(descriptionElm, "jaxrpc-mapping-file", webService.getJAXRPCMappingFile());

		PortComponent[] ports = webService.getPortComponents();
		for (int i = 0; i < ports.length; i++) {
			handlePortComponent(descriptionElm, ports[i]);
		}
	}

	void handleIcon(Element parentElm, String smallIcon, String largeIcon)
	{
		// With both paths null no icon element is written at all; one non-null path is enough to
		// create it.
		if (smallIcon != null || largeIcon != null) {
			Element iconElm = newElement(parentElm, "icon");
			appendPCDataOpt(iconElm, "small-icon", smallIcon);
			appendPCDataOpt(iconElm, "large-icon", largeIcon);
		}
	}

	void handlePortComponent(Element descriptionElm, PortComponent port)
	{
		Element portElm = newElement(descriptionElm, "port-component");
		appendPCDataOpt(portElm, "description", port.getDescription());
		appendPCDataOpt(portElm, "display-name", port.getDisplayName());
		handleIcon(portElm, port.getSmallIcon(), port.getLargeIcon());
		appendPCData(portElm, "port-component-name", port.getName());
		appendQNameOpt(portElm, "wsdl-port", port.getWSDLPort());
		appendPCData(portElm, "service-endpoint-interface", port.getServiceEndpointInterface());

		// service-impl-bean is always created. When the reference is neither a ServletReference
		// nor a WebServiceEjbReference, null included, the element stays empty.
		Element beanElm = newElement(portElm, "service-impl-bean");
		J2EEComponentReference beanRef = port.getServiceImplBeanRef();
		if (beanRef instanceof ServletReference) {
			appendPCData(beanElm, "servlet-link", ((ServletReference) beanRef).getServletName());
		} else if (beanRef instanceof WebServiceEjbReference) {
			appendPCData(beanElm, "ejb-link", ((WebServiceEjbReference) beanRef).getEjbLinkName());
		}

		// Handlers come after service-impl-bean, matching the order the schema gives
		// port-component children.
		JAXRPCHandler[] handlers = port.getJAXRPCHandlers();
		for (int i = 0; i < handlers.length; i++) {
			handleHandler(portElm, handlers[i]);
		}
	}

	void handleHandler(Element portElm, JAXRPCHandler handler)
	{
		Element handlerElm = newElement(portElm, "handler");
		appendPCDataOpt(handlerElm, "description", handler.getDescription());
		appendPCDataOpt(handlerElm, "display-name", handler.getDisplayName());
		appendPCData(handlerElm, "handler-name", handler.getName());
		appendPCData(handlerElm, "handler-class", handler.getHandlerClass());

		// Per handler the order is init-params, then soap-headers, then soap-roles. Each array is
		// walked in full, so an empty one adds no elements.
		JAXRPCHandlerInitParam[] params = handler.getJAXRPCHandlerInitParams();
		for (int i = 0; i < params.length; i++) {
			Element paramElm = newElement(handlerElm, "init-param");
			appendPCDataOpt(paramElm, "description", params[i].getDescription());
			appendPCData(paramElm, "param-name", params[i].getName());
			appendPCData(paramElm, "param-value", params[i].getValue());
		}
		QNameWrapper[] headers = handler.getSOAPHeaders();
		for (int i = 0; i < headers.length; i++) {
			appendQNameOpt(handlerElm, "soap-header", headers[i]);
		}
		SOAPRole[] roles = handler.getSOAPRoles();
		for (int i = 0; i < roles.length; i++) {
			appendPCData(handlerElm, "soap-role", roles[i].getRole());
		}
	}
}
