/*
 * Writes the JavaWSDLMapping of a WebServiceInfo as a DOM document in the version 1.1 JAX-RPC
 * mapping file format. dump() makes a fresh document in the inherited doc field and sets the
 * root's namespace, schema and version attributes. It then appends the mapping's children group by
 * group, in a fixed order: package, java-xml-type, exception, service interface and service
 * endpoint interface mappings. The two helper methods write the deeper type and endpoint mappings,
 * and they only work after createDocument() has run, because newElement builds on doc.
 */
package com.obnefen.eas.modelbuilder;

import com.obnefen.eas.api.metamodel.ConstructorParameterOrder;
import com.obnefen.eas.api.metamodel.ExceptionMapping;
import com.obnefen.eas.api.metamodel.JavaWSDLMapping;
import com.obnefen.eas.api.metamodel.JavaXMLTypeMapping;
import com.obnefen.eas.api.metamodel.MethodParamPartsMapping;
import com.obnefen.eas.api.metamodel.PackageMapping;
import com.obnefen.eas.api.metamodel.PortMapping;
import com.obnefen.eas.api.metamodel.ServiceEndpointInterfaceMapping;
import com.obnefen.eas.api.metamodel.ServiceEndpointMethodMapping;
import com.obnefen.eas.api.metamodel.ServiceInterfaceMapping;
import com.obnefen.eas.api.metamodel.VariableMapping;
import com.obnefen.eas.api.metamodel.WSDLMessageMapping;
import com.obnefen.eas.api.metamodel.WSDLReturnValueMapping;
import com.obnefen.eas.api.metamodel.WebServiceInfo;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Writer-class for JavaWSDLMapping: the JAX-RPC mapping file (version 1.1) of a web service. */
public class JAXRPCMappingFileModelDumper extends ModelDumper
{
	public Document dump(WebServiceInfo webServiceInfo)
	{
		// Each call replaces doc, so a document returned earlier is left as it was and the new
		// dump starts empty.
		createDocument();
		Element mappingElm = doc.createElement("java-wsdl-mapping");
		doc.appendChild(mappingElm);
		// The namespace declarations are set with setAttribute as ordinary attributes on an
		// element made by createElement, so they only take effect in the serialized text.
		appendAttribute(mappingElm, "xmlns", "http://java.sun.com/xml/ns/j2ee");
		appendAttribute(mappingElm, "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
		appendAttribute(mappingElm, "xsi:schemaLocation",
				"http://java.sun.com/xml/ns/j2ee http://www.ibm.com/webservices/xsd/j2ee_jaxrpc_mapping_1_1.xsd");
		appendAttribute(mappingElm, "version", "1.1");

		// Every array getter of the mapping is looped over without a null check, so each one must
		// return an empty array when there is nothing to write.
		JavaWSDLMapping mapping = webServiceInfo.getJavaWSDLMapping();

		PackageMapping[] packageMappings = mapping.getPackageMappings();
		for (int i = 0; i < packageMappings.length; i++) {
			Element packageElm = newElement(mappingElm, "package-mapping");
			appendPCData(packageElm, "package-type", packageMappings[i].getPackageType());
			appendPCData(packageElm, "namespaceURI", packageMappings[i].getNamespaceURI());
		}

		JavaXMLTypeMapping[] typeMappings = mapping.getJavaXMLTypeMappings();
		for (int i = 0; i < typeMappings.length; i++) {
			handleJavaXMLTypeMapping(mappingElm, typeMappings[i]);
		}

		ExceptionMapping[] exceptionMappings = mapping.getExceptionMappings();
		for (int i = 0; i < exceptionMappings.length; i++) {
			Element exceptionElm = newElement(mappingElm, "exception-mapping");
			appendPCData(exceptionElm, "exception-type", exceptionMappings[i].getExceptionType());
			appendPCData(exceptionElm, "wsdl-message", exceptionMappings[i].getWSDLMessage());
			// constructor-parameter-order is written only when the exception mapping has one. Its
			// element-name children keep the array's order.
			ConstructorParameterOrder order = exceptionMappings[i].getConstructorParameterOrder();
			if (order != null) {
				Element orderElm = newElement(exceptionElm, "constructor-parameter-order");
				String[] names = order.getElementNames();
				for (int j = 0; j < names.length; j++) {
					appendPCData(orderElm, "element-name", names[j]);
				}
			}
		}

		ServiceInterfaceMapping[] serviceMappings = mapping.getServiceInterfaceMappings();
		for (int i = 0; i < serviceMappings.length; i++) {
			Element serviceElm = newElement(mappingElm, "service-interface-mapping");
			appendPCData(serviceElm, "service-interface", serviceMappings[i].getServiceInterface());
			// appendQNameOpt writes nothing for a null QName. A QName in namespace urn:x with no
			// prefix and local part Svc becomes the text ns:Svc, with xmlns:ns="urn:x" declared on
			// that element.
			appendQNameOpt(serviceElm, "wsdl-service-name", serviceMappings[i].getWSDLServiceName());
			PortMapping[] portMappings = serviceMappings[i].getPortMappings();
			for (int j = 0; j < portMappings.length; j++) {
				Element portElm = newElement(serviceElm, "port-mapping");
				appendPCData(portElm, "port-name", portMappings[j].getPortName());
				appendPCData(portElm, "java-port-name", portMappings[j].getJavaPortName());
			}
		}

		ServiceEndpointInterfaceMapping[] seiMappings = mapping.getServiceEndpointInterfaceMappings();
		for (int i = 0; i < seiMappings.length; i++) {
			handleServiceEndpointInterfaceMapping(mappingElm, seiMappings[i]);
		}

		return doc;
	}

	/**
	 * Writes one java-xml-type-mapping under mappingElm. java-type and qname-scope are always
	 * written, as empty elements when null. root-type-qname, xml-attribute-name and
	 * xml-element-name are left out when null, and each variable mapping keeps its array position.
	 */
	void handleJavaXMLTypeMapping(Element mappingElm, JavaXMLTypeMapping typeMapping)
	{
		Element typeElm = newElement(mappingElm, "java-xml-type-mapping");
		appendPCData(typeElm, "java-type", typeMapping.getJavaType());
		appendQNameOpt(typeElm, "root-type-qname", typeMapping.getRootTypeQName());
		appendPCData(typeElm, "qname-scope", typeMapping.getQNameScope());
		VariableMapping[] variableMappings = typeMapping.getVariableMappings();
		for (int i = 0; i < variableMappings.length; i++) {
			Element variableElm = newElement(typeElm, "variable-mapping");
			appendPCData(variableElm, "java-variable-name", variableMappings[i].getJavaVariableName());
			// data-member is an empty marker element.
			if (variableMappings[i].getDataMember() != null) {
				appendEmptyChild(variableElm, "data-member");
			}
			appendPCDataOpt(variableElm, "xml-attribute-name", variableMappings[i].getXMLAttributeName());
			appendPCDataOpt(variableElm, "xml-element-name", variableMappings[i].getXMLElementName());
		}
	}

	/**
	 * Writes one service-endpoint-interface-mapping. For each method it writes the name and
	 * operation, the optional wrapped-element marker, every parameter parts mapping and then the
	 * optional return value mapping, nested in that order.
	 */
	void handleServiceEndpointInterfaceMapping(Element mappingElm, ServiceEndpointInterfaceMapping seiMapping)
	{
		Element seiElm = newElement(mappingElm, "service-endpoint-interface-mapping");
		appendPCData(seiElm, "service-endpoint-interface", seiMapping.getServiceEndpointInterface());
		appendQNameOpt(seiElm, "wsdl-port-type", seiMapping.getWsdlPortType());
		appendQNameOpt(seiElm, "wsdl-binding", seiMapping.getWsdlBinding());

		ServiceEndpointMethodMapping[] methodMappings = seiMapping.getServiceEndpointMethodMappings();
		for (int i = 0; i < methodMappings.length; i++) {
			Element methodElm = newElement(seiElm, "service-endpoint-method-mapping");
			appendPCData(methodElm, "java-method-name", methodMappings[i].getJavaMethodName());
			appendPCData(methodElm, "wsdl-operation", methodMappings[i].getWsdlOperation());
			// wrapped-element is an empty marker element.
			if (methodMappings[i].getWrappedElement() != null) {
				appendEmptyChild(methodElm, "wrapped-element");
			}

			MethodParamPartsMapping[] partsMappings = methodMappings[i].getMethodParamPartsMappings();
			for (int j = 0; j < partsMappings.length; j++) {
				Element partsElm = newElement(methodElm, "method-param-parts-mapping");
				appendPCData(partsElm, "param-position", partsMappings[j].getParamPosition());
				appendPCData(partsElm, "param-type", partsMappings[j].getParamType());
				WSDLMessageMapping messageMapping = partsMappings[j].getWSDLMessageMapping();
				// A parts mapping without a message mapping is written with only its
				// param-position and param-type.
				if (messageMapping != null) {
					Element messageElm = newElement(partsElm, "wsdl-message-mapping");
					appendQNameOpt(messageElm, "wsdl-message", messageMapping.getWSDLMessage());
					appendPCData(messageElm, "wsdl-message-part-name", messageMapping.getWSDLMessagePartName());
					appendPCData(messageElm, "parameter-mode", messageMapping.getParameterMode());
					// soap-header is an empty marker, added only when isSOAPHeader() is true.
					if (messageMapping.isSOAPHeader()) {
						appendEmptyChild(messageElm, "soap-header");
					}
				}
			}

			WSDLReturnValueMapping returnMapping = methodMappings[i].getWSDLReturnValueMapping();
			// Without a return value mapping, the method element ends after its parts mappings.
			if (returnMapping != null) {
				Element returnElm = newElement(methodElm, "wsdl-return-value-mapping");
				appendPCData(returnElm, "method-return-value", returnMapping.getMethodReturnValue());
				appendQNameOpt(returnElm, "wsdl-message", returnMapping.getWSDLMessage());
				// Unlike the parameter mappings, the part name here is optional and is left out
				// when null.
				appendPCDataOpt(returnElm, "wsdl-message-part-name", returnMapping.getWSDLMessagePartName());
			}
		}
	}
}
