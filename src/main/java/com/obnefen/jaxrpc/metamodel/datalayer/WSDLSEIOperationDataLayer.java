/*
 * Builds the Java-facing description of one WSDL operation: its return type, its ordered
 * parameters with IN/INOUT/OUT modes, SOAP header flags, and its faults. The constructor records
 * the operation's input and output messages and parameterOrder, then runs init. init sorts message
 * parts into input-only, common and output-only lists and picks the single leftover output part as
 * the return value. It then builds WSDLParameterInfo entries, marks parameters and faults bound as
 * SOAP headers, and collects FaultInfo objects. The getters read what init filled in; they call
 * init again only if the initialized flag is false.
 */
package com.obnefen.jaxrpc.metamodel.datalayer;

import com.obnefen.jaxrpc.Constants;
import com.obnefen.jaxrpc.maps.TypeRepository;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLBindingInput;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLBindingOperation;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLBindingOutput;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLFault;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLMessage;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLOperation;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLPart;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLSOAPHeader;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLSOAPHeaderFault;
import com.obnefen.jaxrpc.wsdl.javatypes.Type;
import com.obnefen.jaxrpc.wsdl.tojava.mappers.TypesMapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.rpc.JAXRPCException;
import javax.xml.rpc.ParameterMode;

import org.apache.log4j.Category;

/**
 * Fills its fields from the WSDL model in init. ns2Pkg, typeRepos and getPartType are not declared
 * here, so they come from AbstractWSDLDataLayer.
 */
public class WSDLSEIOperationDataLayer extends AbstractWSDLDataLayer
		implements SEIOperationDataLayer {

	private final static Category log = Category
			.getInstance(WSDLSEIOperationDataLayer.class);
	protected WSDLOperation wsdlOperation;
	protected WSDLMessage inputMessage;
	protected WSDLMessage outputMessage;
	/**
	 * Holds part names as Strings. When it is null or empty, parameters follow the input message's
	 * part order instead.
	 */
	protected List paramOrder;
	protected WSDLPart[] wsdlInputParts;
	/**
	 * Set to the repository's XSD_VOID type when no output part is left over to serve as the
	 * return value.
	 */
	protected Type returnType;
	protected WSDLParameterInfo[] paramInfoArray;
	/**
	 * Stays null when the return is void, so setReturnType and the getReturnPart* methods do
	 * nothing or return null in that case.
	 */
	protected WSDLPart returnPart;
	/**
	 * init sets this first, so the lazy checks in the getters never rebuild the arrays after the
	 * constructor has run.
	 */
	protected boolean initialized = false;
	/**
	 * Holds FaultInfo objects that init appends, one for each fault message that has at least one
	 * part.
	 */
	protected List faultList = new ArrayList();
	protected WSDLBindingOperation bindingOperation;

	public WSDLSEIOperationDataLayer(WSDLOperation wsdlOperation,
			WSDLBindingOperation bindingOperation, Map ns2Pkg,
			TypeRepository typeRepos, TypesMapper typesMapper) {
		super(typesMapper);
		this.wsdlOperation = wsdlOperation;
		this.bindingOperation = bindingOperation; // can be null
		// The operation must have an input. The output is optional, and for an operation without
		// one outputMessage stays null.
		this.inputMessage = wsdlOperation.getInput().getInputMessage();
		if (wsdlOperation.getOutput() != null) {
			this.outputMessage = wsdlOperation.getOutput().getOutputMessage();
		}
		this.wsdlInputParts = inputMessage.getParts();
		this.paramOrder = wsdlOperation.getParameterOrder();
		this.ns2Pkg = ns2Pkg;
		this.typeRepos = typeRepos;

		// Init the returnPart and parameter arrays
		init();
	}

	public String getName() {
		return wsdlOperation.getName();
	}

	public Type getReturnType() {
		if (!initialized) {
			init();
		}

		return returnType;
	}

	public QName getReturnMessageQName() {
		if (outputMessage != null) {
			return outputMessage.getQName();
		} else {
			return null;
		}
	}

	public Iterator getParameters() {
		if (!initialized) {
			init();
		}
		return new ParameterInfoIterator(paramInfoArray);
	}

	public Iterator getFaults() {
		if (!initialized) {
			init();
		}
		return faultList.iterator();
	}

	public boolean hasFaults() {
		// Reads faultList directly, with no initialized check. It relies on the constructor having
		// already run init.
		return (faultList.size() > 0 ? true : false);
	}

	// Parts present in both the input and the output message
	protected List getCommonList() {
		// retainAll uses the parts' own equals. For example, input {a,b} and output {b,r} give
		// {b}.
		if (outputMessage != null) {
			List commonList = null;
			commonList = new ArrayList(inputMessage.getPartCollection());
			commonList.retainAll(outputMessage.getPartCollection());
			return commonList;
		} else {
			return new ArrayList();
		}
	}

	// These parts must always be arguments in the java
	// backedMethod
	protected List getInputOnlyList() {
		// For example, input {a,b} minus output {b,r} leaves {a}. Without an output message, every
		// input part is input-only.
		List inputList = new ArrayList(inputMessage.getPartCollection());
		if (outputMessage != null) {
			inputList.removeAll(outputMessage.getPartCollection());
		}

		return inputList;
	}

	/**
	 * Unlike the common and input-only lists, this list drops output parts that match an input
	 * part through compare (name, Java type and element name) rather than equals. For example,
	 * output {b,r} against input {a,b} leaves {r}.
	 */
	protected List getOutputOnlyList() {
		List outputList = null;
		if (outputMessage != null) {
			outputList = new ArrayList(outputMessage.getPartCollection());
			Iterator outPartsIterator = outputList.iterator();
			while (outPartsIterator.hasNext()) {
				WSDLPart current = (WSDLPart) outPartsIterator.next();
				WSDLPart part = getInputPart(current);
				if (part != null) {
					// Removing through the iterator keeps the loop valid while the list shrinks.
					outPartsIterator.remove();
				}
			}
			return outputList;
		} else {
			return new ArrayList();
		}
	}

	/**
	 * Returns the first input part that compare judges equal to target, or null if none matches.
	 */
	private WSDLPart getInputPart(WSDLPart target) {
		Collection inputParts = inputMessage.getPartCollection();
		Iterator inputPartsIterator = inputParts.iterator();
		while (inputPartsIterator.hasNext()) {
			WSDLPart current = (WSDLPart) inputPartsIterator.next();
			if (compare(current, target)) {
				return current;
			}
		}
		return null;
	}

	/**
	 * Checks name, Java type and element name in turn with null-safe equality, so two nulls count
	 * as a match. Any single difference returns false.
	 */
	private boolean compare(WSDLPart p1, WSDLPart p2) {
		if (p1.getName() != null) {
			if (!p1.getName().equals(p2.getName())) {
				return false;
			}
		} else {
			if (p2.getName() != null) {
				return false;
			}
		}
		if (p1.getJavaType() != null) {
			if (!p1.getJavaType().equals(p2.getJavaType())) {
				return false;
			}
		} else {
			if (p2.getJavaType() != null) {
				return false;
			}
		}
		if (p1.getElementName() != null) {
			if (!p1.getElementName().equals(p2.getElementName())) {
				return false;
			}
		} else {
			if (p2.getElementName() != null) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Changes only the Java type stored on the return part. The returnType field keeps the value
	 * init computed. Has no effect when the return is void.
	 */
	public void setReturnType(Type returnType) {
		if (returnPart != null) {
			returnPart.setJavaType(returnType);
		}
	}

	/**
	 * Create the paramInfo array and return-type
	 */
	protected void init() {
		initialized = true;

		// Find the return type
		// recidue is: am output only element not listed in parameterOrder
		// or input element not listed in input parameterOrder
		List outputOnlyList = getOutputOnlyList();
		List localOutputList = new ArrayList(outputOnlyList);
		Iterator iter = localOutputList.iterator();
		// test if any of the elements in outputOnlyList is in parameterOrder
		if (paramOrder != null && paramOrder.size() != 0) {
			List toBeRemoved = new ArrayList();
			while (iter.hasNext()) {
				WSDLPart part = (WSDLPart) iter.next();
				if (paramOrder.contains(part.getName())) {
					toBeRemoved.add(part);
				}
			}
			iter = toBeRemoved.iterator();
			while (iter.hasNext()) {
				WSDLPart part = (WSDLPart) iter.next();
				localOutputList.remove(part);
			}
		}
		// if there are no ouput only parts or parttype is void = return is
		// void
		if (localOutputList.size() == 0) {
			returnType = typeRepos.getType(Constants.XSD_VOID);
		} else if (localOutputList.size() == 1) {
			returnType = getPartType((WSDLPart) localOutputList.get(0), false);
			returnPart = (WSDLPart) localOutputList.get(0);
		} else {
			// Two or more leftover output parts cannot map to a single Java return value, so
			// building the operation fails.
			throw new JAXRPCException(
					"Illegal return type definition - the operation: "
							+ getName()
							+ " has more than one output part which is not listed as input part or listed in the parameterOrder attribute");
		}

		List commonList = getCommonList();
		List inputOnlyList = getInputOnlyList();

		if (log.isDebugEnabled()) {
			StringBuffer sb = new StringBuffer();
			sb.append("CommonList: ");
			iter = commonList.iterator();
			while (iter.hasNext()) {
				WSDLPart part = (WSDLPart) iter.next();
				sb.append(part.getName() + " ");
			}
			log.debug(sb.toString());
			sb = new StringBuffer();
			sb.append("InputOnlyList: ");
			iter = inputOnlyList.iterator();
			while (iter.hasNext()) {
				WSDLPart part = (WSDLPart) iter.next();
				sb.append(part.getName() + " ");
			}
			log.debug(sb.toString());
		}

		// Tracks input parts that parameterOrder has not yet placed. Only the parts still in it
		// are appended after the ordered ones.
		List copyOfInputList = new ArrayList(inputMessage.getPartCollection());
		if (log.isDebugEnabled()) {
			StringBuffer sb = new StringBuffer();
			sb.append("CopyOfInputList: ");
			iter = copyOfInputList.iterator();
			while (iter.hasNext()) {
				WSDLPart part = (WSDLPart) iter.next();
				sb.append("copy: " + part.getName() + " ");
			}
			log.debug(sb.toString());
		}
		if (paramOrder != null && paramOrder.size() != 0) {
			// There is a parameterOrder attribute
			// build up paramInfo array with objects from the
			// paramOrdering (in order and only once) _then_ do
			// all other paramInfo objects not already handled
			if (log.isDebugEnabled()) {
				log.debug("Entering param ordering algorithm part");
			}
			List paramList = new ArrayList();
			// Each listed name is looked up first among input-only parts (IN), then common parts
			// (INOUT), then output-only parts (OUT), and the first hit wins.
			Iterator i = paramOrder.iterator();
			while (i.hasNext()) {
				WSDLParameterInfo pi = new WSDLParameterInfo();
				String paramName = (String) i.next();
				if (log.isDebugEnabled()) {
					log.debug("Handling parameterOrder name: " + paramName);
				}
				WSDLPart part = getWSDLPartFromList(inputOnlyList, paramName);
				if (part != null) {
					if (log.isDebugEnabled()) {
						log.debug("paramName: " + part.getName() + " - mode: IN");
					}
					pi.setWsdlPart(part);
					pi.setParameterMode(ParameterMode.IN);
					boolean removed = copyOfInputList.remove(part);
					if (log.isDebugEnabled()) {
						log.debug("Removed " + part.getName() + ": " + removed);
					}
				} else {
					// Find the paramName in common list - regard mode as INOUT
					if (log.isDebugEnabled()) {
						log.debug("paramName: "
								+ paramName
								+ " was not in the input only list - look for it in the common list");
					}
					part = getWSDLPartFromList(commonList, paramName);
					if (log.isDebugEnabled() && (part != null)) {
						log.debug("paramName found in common list - paramName: " + part.getName() + " - mode: INOUT");
					}
					if (part != null) {
						pi.setWsdlPart(part);
						pi.setParameterMode(ParameterMode.INOUT);
						boolean removed = copyOfInputList.remove(part);
						if (log.isDebugEnabled()) {
							log.debug("Removed " + part.getName() + ": " + removed);
						}
					} else {
						// Find the paramName in output list - regard mode as
						// OUT
						if (log.isDebugEnabled()) {
							log.debug("paramName: "
									+ paramName
									+ " was not in the input only or common list - it must be in the output only list");
						}
						part = getWSDLPartFromList(outputOnlyList, paramName);
						if (part != null) {
							if (log.isDebugEnabled()) {
								log
										.debug("paramName found in output only list - paramName: "
												+ part.getName() + " - mode: OUT");
							}
							pi.setWsdlPart(part);
							pi.setParameterMode(ParameterMode.OUT);
							// Output-only parts are never in copyOfInputList, so this remove finds
							// nothing and only the debug output reports it.
							boolean removed = copyOfInputList.remove(part);
							if (log.isDebugEnabled()) {
								log.debug("Removed " + part.getName() + ": "
										+ removed);
							}
						}
					}
				}
				// A name that matches a part in none of the three lists stops init with an
				// exception.
				if (part == null) {
					throw new JAXRPCException(
							"The paramName: "
									+ paramName
									+ " is listed in the parameterOrdering tag, but is not pressent as a part in any message connected to the operation");
				}
				pi.setName(part.getName());
				pi.setElement(part.getElementName());

				Type partType = getPartType(part, false);
				// INOUT and OUT parameters take a holder type from typeRepos, looked up by the
				// part's fully qualified Java name and XML type. The holder is given the part's
				// XML type, and the plain part type is used when no holder exists.
				if (pi.getParameterMode() == ParameterMode.INOUT ||
                    pi.getParameterMode() == ParameterMode.OUT) {
					Type holderType = typeRepos.getHolder(partType.asFullyQualifiedName(),
							partType.getXmlType());
					if(holderType != null) {
                        holderType.setXmlType(partType.getXmlType());
                        pi.setType(holderType);
                    } else {
                        // We have no holder for the type of partType
                        pi.setType(partType);
                    }
				} else { // Mode is IN
					pi.setType(partType);
				}
				paramList.add(pi);				
			}
			if (log.isDebugEnabled()) {
				log.debug("Nr of paramInfo objects after parameterOrdering: " + paramList.size());
			}
			// Build up the rest of the paramInfo objects not handled by the
			// parameterOrdering algorithm - the remaining objects do not
			// have to follow any specific order
			i = copyOfInputList.iterator();
			// The leftover input parts are either input-only or common. Any other part is skipped
			// by the continue below.
			while (i.hasNext()) {
				WSDLPart part = (WSDLPart) i.next();
				if (log.isDebugEnabled()) {
					log.debug("Leftover param: " +part.getName());
				}
				WSDLParameterInfo pi = new WSDLParameterInfo();
				if (inputOnlyList.contains(part)) {
					if (log.isDebugEnabled()) {
						log.debug("remainging: paramName: " + part.getName() + " - mode: IN");
					}
					pi.setParameterMode(ParameterMode.IN);

				} else if (commonList.contains(part)) {
					if (log.isDebugEnabled()) {
						log.debug("remainging: paramName: " + part.getName() + " - mode: INOUT");
					}
					pi.setParameterMode(ParameterMode.INOUT);
				} else {
					continue;
				}
				pi.setWsdlPart(part);
				pi.setName(part.getName());
				pi.setElement(part.getElementName());

				Type partType = getPartType(part, false);
				if (pi.getParameterMode() == ParameterMode.INOUT ||
                    pi.getParameterMode() == ParameterMode.OUT) {
					Type holderType = typeRepos.getHolder(partType.asFullyQualifiedName(),
							partType.getXmlType());
					if (holderType != null) {
                        holderType.setXmlType(partType.getXmlType());
                        pi.setType(holderType);
                    } else {
                        // We have no holder for the type of partType
                        pi.setType(partType);
                    }
				} else { // Mode is IN
					pi.setType(partType);
				}
				paramList.add(pi);
			}
			paramInfoArray = new WSDLParameterInfo[paramList.size()];
			paramList.toArray(paramInfoArray);
			if (log.isDebugEnabled()) {
				log.debug("ParamInfo objects in array: " + paramInfoArray.length);
			}
		} else {
			// Without parameterOrder there is one entry per input part, in message order. Common
			// parts become INOUT but keep their plain type with no holder lookup, and output-only
			// parts other than the return do not appear.
			paramInfoArray = new WSDLParameterInfo[wsdlInputParts.length];
			for (int i = 0; i < wsdlInputParts.length; i++) {
				// Create parameterinfo
				WSDLParameterInfo pi = new WSDLParameterInfo();
				pi.setWsdlPart(wsdlInputParts[i]);
				pi.setName(wsdlInputParts[i].getName());
				pi.setElement(wsdlInputParts[i].getElementName());
				pi.setType(getPartType(wsdlInputParts[i], false));
				if (commonList.contains(wsdlInputParts[i]))
					pi.setParameterMode(ParameterMode.INOUT);
				else
					pi.setParameterMode(ParameterMode.IN);

				paramInfoArray[i] = pi;
			}
		}

		// A parameter counts as a header when a soap:header in the binding input, or else in the
		// binding output, names both its owning message's QName and its part name.
		if (bindingOperation != null) {
			// See if this operation is header enabled...
			for (int i = 0; i < paramInfoArray.length; i++) {
				WSDLPart wsdlPart = paramInfoArray[i].getWsdlPart();
				// The owning message is needed because header entries are matched on the message
				// QName, not on the part alone.
				WSDLMessage wsdlMessage = (WSDLMessage) wsdlPart.getOwner();
				WSDLSOAPHeader[] soapHeaders = null;
				WSDLSOAPHeader soapHeader = null;
				WSDLBindingInput bindingInput = bindingOperation
						.getBindingInput();
				if (bindingInput != null) {
					soapHeaders = bindingInput.getSoapHeaders();
					soapHeader = findSOAPHeader(wsdlMessage.getQName(),
							wsdlPart.getName(), soapHeaders);
				}
				if (soapHeader == null) {
					// Check in output
					WSDLBindingOutput bindingOutput = bindingOperation
							.getBindingOutput();
					if (bindingOutput != null) {
						soapHeaders = bindingOutput.getSoapHeaders();
						soapHeader = findSOAPHeader(wsdlMessage.getQName(),
								wsdlPart.getName(), soapHeaders);
					}
				}
				if (soapHeader != null) {
					paramInfoArray[i].setHeader(true);
					paramInfoArray[i].setHeaderMessageQName(wsdlMessage
							.getQName());
					paramInfoArray[i].setHeaderPartName(wsdlPart.getName());
				}
			} // for paramInfoArray
		} // if bindingOperation

		// Build up fault list
		WSDLFault[] faults = wsdlOperation.getFaults();
		// Only the first part of each fault message is used. Fault messages with null or empty
		// part arrays add no entry to faultList.
		for (int i = 0; i < faults.length; i++) {
			WSDLMessage faultMessage = faults[i].getFaultMessage();
			WSDLPart[] parts = faultMessage.getParts(); // should only be
			// one
			if ((parts != null) && (parts.length != 0)) {
				Type faultType = getPartType(parts[0], true);
				// Writes the fault's Java type back onto the part so later users of the WSDL model
				// see the same type.
				parts[0].setJavaType(faultType);
				FaultInfo faultInfo = new FaultInfo();
				faultInfo.setFaultType(faultType);
	
				// See if fault is a header fault
				WSDLSOAPHeaderFault soapHeaderFault = null;
				// The search for a header fault looks first in the binding input's soap headers,
				// then in the binding output's.
				if (bindingOperation != null) {
					WSDLSOAPHeader[] soapHeaders = bindingOperation
							.getBindingInput().getSoapHeaders();
					soapHeaderFault = findSOAPHeaderFault(
							faultMessage.getQName(), parts[0].getName(), soapHeaders);
					if (soapHeaderFault == null) {
						soapHeaders = bindingOperation.getBindingOutput()
								.getSoapHeaders();
						soapHeaderFault = findSOAPHeaderFault(faultMessage
								.getQName(), parts[0].getName(), soapHeaders);
					}
				}
	
				if (soapHeaderFault != null) {
					faultInfo.setHeaderFault(true);
					faultInfo
							.setHeaderFaultMessageQName(faultMessage.getQName());
					faultInfo.setHeaderFaultPartName(parts[0].getName());
				}
	
				// The value stored as the fault message QName is the part's element name, not the
				// message QName used for the header match above.
				faultInfo.setFaultMessageQName(parts[0].getElementName());
				faultList.add(faultInfo);
			}
		} // next fault
	}// init()

	/**
	 * Returns the first soap:headerfault, across all headers, whose message QName and part name
	 * both match, or null. The header array and each headerfault array must be non-null.
	 */
	protected WSDLSOAPHeaderFault findSOAPHeaderFault(QName headerFaultMessage,
			String headerFaultPart, WSDLSOAPHeader[] soapHeaders) {
		for (int i = 0; i < soapHeaders.length; i++) {
			WSDLSOAPHeaderFault[] soapHeaderFaults = soapHeaders[i]
					.getHeaderFault();
			for (int j = 0; j < soapHeaderFaults.length; j++) {
				if (soapHeaderFaults[j].getMessage().equals(headerFaultMessage)
						&& soapHeaderFaults[j].getPart().equals(headerFaultPart)) {
					return soapHeaderFaults[j];
				}
			}
		}
		return null;
	}

	/**
	 * Returns the first header whose message QName and part name both match, or null when none
	 * does.
	 */
	protected WSDLSOAPHeader findSOAPHeader(QName headerMessage,
			String headerPart, WSDLSOAPHeader[] soapHeaders) {
		for (int i = 0; i < soapHeaders.length; i++) {
			if (soapHeaders[i].getMessage().equals(headerMessage)
					&& soapHeaders[i].getPart().equals(headerPart)) {
				return soapHeaders[i];
			}
		}
		return null;
	}

	/**
	 * Matches on part name alone and returns the first hit. A part with a null name in the list
	 * would make equals fail with an exception.
	 */
	protected WSDLPart getWSDLPartFromList(List list, String partName) {
		Iterator i = list.iterator();
		while (i.hasNext()) {
			WSDLPart part = (WSDLPart) i.next();
			if (part.getName().equals(partName)) {
				return part;
			}
		}
		return null;
	}

	/**
	 * Keeps an output part unless some input part has the same name and resolves to the same fully
	 * qualified Java type. For example, an output b with the same name as input b but a different
	 * type is kept.
	 */
	protected WSDLPart[] getOutputPartsNotInInputParts(WSDLPart[] outputParts,
			WSDLPart[] inputParts) {
		List notInInputList = new ArrayList();
		for (int i = 0; i < outputParts.length; i++) {
			WSDLPart currentOutputPart = outputParts[i];
			boolean isInInput = false;
			for (int j = 0; j < inputParts.length; j++) {
				if (inputParts[j].getName().equals(currentOutputPart.getName()))
				// if the same names the java type better match !
				{
					if (getPartType(inputParts[j], false).asFullyQualifiedName()
							.equals(
									getPartType(currentOutputPart, false).asFullyQualifiedName())) {
						isInInput = true;
					}
				} // if name
			} // for input part
			if (!isInInput) {
				notInInputList.add(currentOutputPart);
			}
		} // for output parts
		WSDLPart[] result = new WSDLPart[notInInputList.size()];
		notInInputList.toArray(result);
		return result;
	}

	public WSDLMessage getOutputMessage() {
		return outputMessage;
	}

	/**
	 * Returns null when the operation returns void.
	 */
	public String getReturnPartName() {
		if (returnPart != null) {
			return returnPart.getName();
		} else {
			return null;
		}
	}

	public QName getReturnPartElement() {
		if (returnPart != null) {
			return returnPart.getElementName();
		} else {
			return null;
		}
	}

}//class WSDLSEIOperationDataLayer
