/*
 * Resolves the Java Type of a WSDL message part for subclasses. getPartType walks up from the part
 * to its message and definition to get the target namespace. It then resolves the part through its
 * type attribute or, failing that, its element attribute. XML Schema and SOAP-encoding types come
 * from the TypeRepository, other types and elements are decoded by the TypesMapper, and the result
 * is recorded on the part with setJavaType.
 */
package com.obnefen.jaxrpc.metamodel.datalayer;

import com.obnefen.jaxrpc.Constants;
import com.obnefen.jaxrpc.maps.TypeRepository;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLDefinition;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLMessage;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLPart;
import com.obnefen.jaxrpc.wsdl.javatypes.Type;
import com.obnefen.jaxrpc.wsdl.tojava.mappers.TypesMapper;

import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.rpc.JAXRPCException;

public class AbstractWSDLDataLayer {

	protected Map ns2Pkg;
	
	/**
	 * getPartType reads this for null parts and built-in types, so it has to be assigned before
	 * that method runs; the constructor does not set it.
	 */
	protected TypeRepository typeRepos;

	protected TypesMapper typesMapper;
	
	protected AbstractWSDLDataLayer(TypesMapper mapper) {
		typesMapper = mapper;
	}
	
	/**
	 * Resolves the Java type of a WSDL part from its type or element attribute,
	 * and records it on the part.
	 */
	protected Type getPartType(WSDLPart wsdlPart, boolean asFault) {
		// A null part resolves to the repository type for Constants.XSD_VOID, and nothing is
		// recorded.
		if(wsdlPart==null) {
			return typeRepos.getType(Constants.XSD_VOID);
		}

		// The casts require the part to be owned by a WSDLMessage that is owned by a
		// WSDLDefinition; that definition's target namespace is the context for decoding.
		WSDLMessage wsdlMessage = (WSDLMessage)wsdlPart.getOwner();
		WSDLDefinition wsdlDef = (WSDLDefinition)wsdlMessage.getOwner();
		String tns = wsdlDef.getTargetNamespace();

		QName partTypeQName = wsdlPart.getType();
		QName elementQName = wsdlPart.getElementName();

		// The type attribute is checked first, so a part carrying both attributes is resolved by
		// its type alone.
		if(partTypeQName!=null) {
			if("http://www.w3.org/2001/XMLSchema".equals(partTypeQName.getNamespaceURI()) || "http://schemas.xmlsoap.org/soap/encoding/".equals(partTypeQName.getNamespaceURI())) {
				wsdlPart.setJavaType(typeRepos.getType(partTypeQName));
				// For a fault, the built-in type is still recorded on the part, but the caller
				// gets the exception type built by mapSimpleException.
				if(asFault) {
					WSDLMessage msg =  (WSDLMessage) wsdlPart.getOwner();
					return typesMapper.mapSimpleException(wsdlPart);
				}else {
					return typeRepos.getType(partTypeQName);
				}
			}else{
				// A null result means the namespace holds no matching definition, which is
				// reported as a JAXRPCException rather than returned.
				Type javaType = typesMapper.decodeType(partTypeQName, tns, asFault);
				if (javaType != null) {
					wsdlPart.setJavaType(javaType);
					return javaType;
				} else {
					throw new JAXRPCException("No type (simpleType or complexType) defined for the qname: "+partTypeQName+" of the wsdl part named "+wsdlPart.getName());
				}
			}
		}else if(elementQName!=null) {
			Type javaType = typesMapper.decodeElement(elementQName, tns, asFault);
			if (javaType != null) {
				wsdlPart.setJavaType(javaType);
				return javaType;
			} else {
				throw new JAXRPCException("No element defined for the qname: "+elementQName+" of the wsdl part named "+wsdlPart.getName());
			}
		}else{
			throw new JAXRPCException("The wsdl part named: "+wsdlPart.getName()+" has neither a type or an element attribute");
		}
	}
}
