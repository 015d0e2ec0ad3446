/*
 * Exposes the SOAP binding details of one WSDL operation on top of the base operation data layer.
 * The constructor reads the input and output soap:body use and the soap:operation action once, and
 * the plain getters return those cached values. Header and header-fault use are looked up on
 * demand, in the binding input first and then in the output. Input and output QNames pair the
 * operation name with the soap:body namespace, falling back to the owning port type's namespace.
 * bindingOperation may be null, and each lookup then falls back to its default or to null.
 */
package com.obnefen.jaxrpc.metamodel.datalayer;

import com.obnefen.jaxrpc.maps.TypeRepository;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLBindingInput;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLBindingOperation;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLBindingOutput;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLOperation;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLPortType;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLSOAPBody;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLSOAPHeader;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLSOAPHeaderFault;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLSOAPOperation;
import com.obnefen.jaxrpc.wsdl.tojava.mappers.TypesMapper;

import java.util.Map;

import javax.xml.namespace.QName;

public class ExtendedWSDLSEIOperationDataLayer extends WSDLSEIOperationDataLayer implements
		ExtendedSEIOperationDataLayer {
	/**
	 * Kept for the on-demand header lookups; may be null, which every method checks before use.
	 */
	protected WSDLBindingOperation bindingOperation;
	/**
	 * Both use fields are non-null and lower-case once the constructor finishes, defaulting to
	 * "literal".
	 */
	protected String inputUse;
	protected String outputUse;
	/**
	 * Stays null when there is no binding operation or it has no soap:operation.
	 */
	protected String soapAction;

	public ExtendedWSDLSEIOperationDataLayer(WSDLOperation wsdlOperation,
			WSDLBindingOperation bindingOperation, Map ns2Pkg, TypeRepository typeRepos,
			TypesMapper typesMapper) {
		super(wsdlOperation, bindingOperation, ns2Pkg, typeRepos, typesMapper);

		this.bindingOperation = bindingOperation;

		// establish input and output use
		WSDLBindingInput bindingInput = bindingOperation != null ? bindingOperation.getBindingInput() : null;
		WSDLBindingOutput bindingOutput = bindingOperation != null ? bindingOperation.getBindingOutput() : null;
		// Reused for the output body; outputUse is read only after reassignment, so the input body
		// never decides the output use.
		WSDLSOAPBody soapBody = null;

		if (bindingInput != null) {
			soapBody = bindingInput.getSoapBody();

			if (soapBody != null)
				inputUse = soapBody.getUse();
		}
		
		if(bindingOutput != null) {
			soapBody = bindingOutput.getSoapBody();
			
			if(soapBody != null) {
				outputUse = soapBody.getUse();
			}
		}

		// A missing body or an empty use both default to "literal"; e.g. use "" gives "literal".
		if (inputUse == null || inputUse.length() == 0)
			inputUse = "literal";
		
		if(outputUse == null || outputUse.length() == 0)
			outputUse = "literal";

		// Runs after defaulting, so it never sees null; e.g. "Encoded" becomes "encoded", so
		// callers can compare against lower-case values.
		inputUse = inputUse.toLowerCase();
		outputUse = outputUse.toLowerCase();
		
		WSDLSOAPOperation soapOperation = bindingOperation != null ? bindingOperation.getSOAPOperation() : null;

		if(soapOperation != null)
			soapAction = soapOperation.getSoapAction();
	}

	public String getSOAPAction() {
		return soapAction;
	}

	public String getInputUse() {
		return inputUse;
	}
		
	public String getOutputUse() {
		return outputUse;
	}

	/**
	 * Returns the use of the soap:header matching the message and part, taken from findSOAPHeader.
	 * Output headers are searched only when the input has none that match. Returns null without a
	 * binding operation or a match.
	 */
	public String getHeaderUse(QName headerMessage, String headerPart) {
		if(bindingOperation != null) {
			WSDLSOAPHeader[] soapHeaders;
			WSDLSOAPHeader soapHeader = null;
			
			if(bindingOperation.getBindingInput() != null) {
				soapHeaders = bindingOperation.getBindingInput().getSoapHeaders();
				soapHeader = findSOAPHeader(headerMessage, headerPart, soapHeaders);
			}
			
			if(soapHeader == null && bindingOperation.getBindingOutput() != null) {
				soapHeaders = bindingOperation.getBindingOutput().getSoapHeaders();
				
				soapHeader = findSOAPHeader(headerMessage, headerPart, soapHeaders);
			}
			
			if(soapHeader != null)
				return soapHeader.getUse();
		}
		
		return null;
	}
	
	/**
	 * Same input-then-output search, but for header faults nested in the soap:header lists, via
	 * findSOAPHeaderFault.
	 */
	public String getHeaderFaultUse(QName headerFaultMessage, String headerFaultPart) {
		if(bindingOperation != null) {
			WSDLSOAPHeader[] soapHeaders;
			WSDLSOAPHeaderFault soapHeaderFault = null;
			
			if(bindingOperation.getBindingInput() != null) {
				soapHeaders = bindingOperation.getBindingInput().getSoapHeaders();
				soapHeaderFault = findSOAPHeaderFault(headerFaultMessage, headerFaultPart, soapHeaders);
			}
			
			if(soapHeaderFault == null && bindingOperation.getBindingOutput() != null) {
				soapHeaders = bindingOperation.getBindingOutput().getSoapHeaders();
				
				soapHeaderFault = findSOAPHeaderFault(headerFaultMessage, headerFaultPart, soapHeaders);
			}
			
			if(soapHeaderFault != null)
				return soapHeaderFault.getUse();
		}
		
		return null;
	}
	
	/**
	 * E.g. a soap:body namespace "urn:q" and operation "getQuote" give {urn:q}getQuote. Without a
	 * namespace, the operation's owner must be a WSDLPortType or the cast throws.
	 */
	public QName getInputQName() {
		WSDLBindingInput input = bindingOperation != null ? bindingOperation.getBindingInput() : null;
		String namespaceURI = null;
		
		if(input != null) {
			WSDLSOAPBody body = input.getSoapBody();
			
			if(body != null)
				namespaceURI = body.getNamespace();
		}
		
		if(namespaceURI == null) {
			WSDLPortType portType = (WSDLPortType) wsdlOperation.getOwner();
			
			namespaceURI = portType.getQName().getNamespaceURI();
		}
		
		return new QName(namespaceURI, wsdlOperation.getName());
	}
	
	/**
	 * Mirrors getInputQName for the output; the local part is still the operation name, not a
	 * separate response name.
	 */
	public QName getOutputQName() {
		WSDLBindingOutput output = bindingOperation != null ? bindingOperation.getBindingOutput() : null;
		String namespaceURI = null;
		
		if(output != null) {
			WSDLSOAPBody body = output.getSoapBody();
			
			if(body != null)
				namespaceURI = body.getNamespace();
		}
		
		if(namespaceURI == null) { 
			WSDLPortType portType = (WSDLPortType) wsdlOperation.getOwner();
			
			namespaceURI = portType.getQName().getNamespaceURI();
		}
		
		return new QName(namespaceURI, wsdlOperation.getName());
	}
}
