/*
 * Writes a thrown exception as a SOAP Fault with faultcode, faultstring, an optional faultactor
 * and a detail element. The subclass supplies, through getBaseSerializer, the JavaBean serializer
 * that writes the exception's own content. The exception's WSDL type is found in the context's
 * type repository by class name. Whether that type exists, whether it is a header fault, and the
 * context's part type (HEADER or BODY) decide three things: whether a Fault wrapper is written at
 * all, whether detail stays empty, or whether the bean is written inside it. finishSerialization
 * repeats the lookup and delegates straight to the bean serializer.
 */
package com.obnefen.jaxrpc.encoding.serialization;

import com.obnefen.jaxrpc.encoding.SerializationDeserializationContext;
import com.obnefen.jaxrpc.util.xml.XMLWriter;
import com.obnefen.jaxrpc.wsdl.javatypes.Type;
import com.obnefen.jaxrpc.wsdl.javatypes.std.UserExceptionClassImpl;

import java.rmi.RemoteException;
import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.rpc.soap.SOAPFaultException;
import javax.xml.soap.Detail;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.Text;

import org.apache.log4j.Category;

/**
 * The base serializer for the exceptions of a service. The subclasses implemented the 
 * serialization of SOAP/Encoded and SOAP/Literal types by implementing a main method
 * returning the JavaBean serializer used.
 */
public abstract class ExceptionSerializer extends SOAPSerializer {

	/**
	 * Log4J category.
	 */
	private static final Category log =
		Category.getInstance(ExceptionSerializer.class.getName());

	/**
	 * @param javaType
	 * @param xmlType
	 */
	protected ExceptionSerializer(Class javaType, QName xmlType) {
		super(javaType, xmlType);
	}

	/**
	 * {@inheritDoc}
	 */
	protected boolean isLiteral() {
		return false;
	}

	/**
	 * Abstract method to be overridden by the SOAP/Literal and SOAP/Encoded subclasses
	 * to return the base JavaBean serializer class.
	 * 
	 * @param objectType
	 * @param xmlType
	 * @return
	 */
	protected abstract SOAPSerializer getBaseSerializer(
		Class objectType,
		QName xmlType);

	/**
	 * {@inheritDoc}
	 */
	public void serialize(
		String parameterName,
	    String namespace,
		Object value,
		XMLWriter xmlWriter,
		SOAPSerializationContext context,
		Type javaType) {

		QName xmlType = null;

		Type wsdlType = null;

		// value must be non-null. Its runtime class, not the javaType argument, selects the WSDL
		// type and the bean serializer.
		Class objectClass = value.getClass();

		wsdlType =
			((SerializationDeserializationContext) context).getTypeRepository().getType(
				objectClass.getName());
		// A class missing from the repository leaves xmlType null. The bean serializer is still
		// built with it, and later that exception ends with an empty detail.
		if (wsdlType != null) {
			xmlType = wsdlType.getXmlType();
		}

		SOAPSerializer baseSerializer =
			getBaseSerializer(objectClass, xmlType);
		
		// Header fault and client side -> no fault element.
		if (wsdlType instanceof UserExceptionClassImpl && ((UserExceptionClassImpl)wsdlType).isHeaderFault() && context.getMessagePartType() == SOAPSerializationContext.HEADER) {
			// The bean is given the caller's parameter name and namespace directly, with no Fault
			// or detail around it.
			baseSerializer.serialize(parameterName,namespace,value,xmlWriter,context,wsdlType);
			return;
		}

		// The envelope prefix is used for the xsi:type value Fault and, for ordinary exceptions,
		// for the Server fault code.
		String prefix =
			xmlWriter.addNamespaceDeclaration("http://schemas.xmlsoap.org/soap/envelope/");

		xmlWriter.startElement("http://schemas.xmlsoap.org/soap/envelope/", "Fault");

		xmlWriter.writeAttribute(
			"type",
			"http://www.w3.org/2001/XMLSchema-instance",
			new StringBuffer(String.valueOf(prefix)).append(":Fault").toString());
			
		Detail faultDetail = null;
		if (value instanceof SOAPFaultException) {
			SOAPFaultException sfe = (SOAPFaultException) value;

			QName xsd = sfe.getFaultCode();

			// The Fault children are started with an empty namespace, so they are written
			// unqualified.
			xmlWriter.startElement("", "faultcode");
			// The code's namespace is declared, and the text becomes prefix:localPart. For
			// example, prefix p and local part Client give p:Client.
			prefix = xmlWriter.addNamespaceDeclaration(xsd.getNamespaceURI());
			xmlWriter.writeCData(
				new StringBuffer(String.valueOf(prefix)).append(":").append(
					xsd.getLocalPart()).toString());
			xmlWriter.endElement();

			String fs = sfe.getFaultString();
			xmlWriter.startElement("", "faultstring");
			xmlWriter.writeCData(fs);
			xmlWriter.endElement();

			String fa = sfe.getFaultActor();
			// A null or empty actor writes no faultactor element.
			if (fa != null && fa.length() != 0) {
				xmlWriter.startElement("", "faultactor");
				xmlWriter.writeCData(fa);
				xmlWriter.endElement();
			}

			faultDetail = sfe.getDetail();

		} else {
			xmlWriter.startElement("", "faultcode");
			// Any exception that is not a SOAPFaultException is reported as a server fault. For
			// example, with envelope prefix p the text is p:Server.
			xmlWriter.writeCData(new StringBuffer(String.valueOf(prefix)).append(":Server").toString());
			xmlWriter.endElement();

			xmlWriter.startElement("", "faultstring");

			Exception ex = (Exception) value;

			String msg = ex.getMessage();

			// An empty or null message is replaced by a sentence that names xmlType. That name
			// prints as null when the class has no WSDL type.
			if (msg == null || msg.length() == 0) {
				xmlWriter.writeCData(
					new StringBuffer("An Exception of type: ").append(
						xmlType).append(
						" was thrown.").toString());
			} else {
				xmlWriter.writeCData(msg);
			}

			xmlWriter.endElement();
		}

		// detail is always opened, and each path below closes detail and then Fault, so both
		// elements stay balanced.
		xmlWriter.startElement("", "detail");
		if (faultDetail != null) {
			writeDetailContent(faultDetail, xmlWriter);
		}

		// Both checks must hold. detail then contains only the copied SOAPFaultException detail,
		// if there is any.
		if (RemoteException.class.isAssignableFrom(objectClass) &&
				SOAPFaultException.class.isAssignableFrom(objectClass)) {
							
			xmlWriter.endElement(); // detail.
			xmlWriter.endElement(); // Fault.
			return;
		}

		if (wsdlType == null) {
			// An Exception not declared in the WSDL is mapped to a soap:Fault
			// with an empty detail element.
			xmlWriter.endElement(); // detail.
			xmlWriter.endElement(); // Fault.
			return;
			
		}
		
		// Header fault and server side -> no actual element in details
		if (wsdlType instanceof UserExceptionClassImpl && 
			((UserExceptionClassImpl)wsdlType).isHeaderFault() && context.getMessagePartType() == SOAPSerializationContext.BODY) {
				
			xmlWriter.endElement(); // detail.
			xmlWriter.endElement(); // Fault.
			return;
		}
		
		// This is reached only by a declared exception that is not a header fault being sent in
		// the body. The bean is written inside detail.
		baseSerializer.serialize(
			parameterName,
	        namespace,
			value,
			xmlWriter,
			context,
			wsdlType);

		xmlWriter.endElement(); // detail
		xmlWriter.endElement(); // Fault
	}

	/**
	 * Writes the child nodes of a SOAP element to the writer.
	 */
	private static void writeDetailContent(SOAPElement element, XMLWriter xmlWriter) {
		// Children that are neither a SOAPElement nor a Text are skipped.
		Iterator children = element.getChildElements();
		while (children.hasNext()) {
			Object child = children.next();
			if (child instanceof SOAPElement) {
				SOAPElement childElement = (SOAPElement) child;
				Name name = childElement.getElementName();
				xmlWriter.startElement(name.getURI(), name.getLocalName());
				Iterator attributes = childElement.getAllAttributes();
				while (attributes.hasNext()) {
					Name attribute = (Name) attributes.next();
					// An unqualified attribute is written without a prefix.
					if (attribute.getURI() == null || attribute.getURI().length() == 0) {
						xmlWriter.writeAttribute(
							attribute.getLocalName(),
							childElement.getAttributeValue(attribute));
					} else {
						xmlWriter.writeAttribute(
							attribute.getLocalName(),
							attribute.getURI(),
							childElement.getAttributeValue(attribute));
					}
				}
				// The call recurses before endElement, so each copied child nests inside its
				// parent, however deep the tree goes.
				writeDetailContent(childElement, xmlWriter);
				xmlWriter.endElement();
			} else if (child instanceof Text) {
				xmlWriter.writeCData(((Text) child).getValue());
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void finishSerialization(
		Object value,
		XMLWriter xmlWriter,
		SOAPSerializationContext serializationContext,
		Type javaType) {
		QName xmlType = null;
		Type wsdlType = null;
		// Each call builds a new bean serializer from the same lookup, so no state carries over
		// from serialize. Unlike serialize, which passes wsdlType, this call passes the caller's
		// javaType.
		Class objectClass = value.getClass();
		wsdlType =
			((SerializationDeserializationContext) serializationContext)
			.getTypeRepository().getType(
				objectClass.getName());
		if (wsdlType != null) {
			xmlType = wsdlType.getXmlType();
		}
		SOAPSerializer baseSerializer =
			getBaseSerializer(objectClass, xmlType);
		baseSerializer.finishSerialization(
			value,
			xmlWriter,
			serializationContext,
			javaType);
	}
}
