package com.obnefen.eas.modelbuilder;

import com.obnefen.eas.api.metamodel.J2EEModule;
import com.obnefen.eas.api.metamodel.QNameWrapper;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base class of the writers that turn (a part of) the meta model back into a deployment
 * descriptor. A dump makes a new document in doc and fills it with these helpers.
 */
public abstract class ModelDumper
{
	protected Document doc;

	/**
	 * The descriptor of the module. Dumpers that write a module's descriptor override this; here
	 * there is none and the result is null.
	 */
	public Document dump(J2EEModule module)
	{
		return null;
	}

	protected void createDocument()
	{
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException ex) {
			throw new IllegalStateException(ex.toString());
		}
	}

	/**
	 * A new element named name, appended to parent.
	 */
	protected Element newElement(Element parent, String name)
	{
		Element element = doc.createElement(name);
		parent.appendChild(element);
		return element;
	}

	/**
	 * A child element holding the text value (an empty element for null).
	 */
	protected void appendPCData(Element parent, String name, String value)
	{
		Element element = newElement(parent, name);
		if (value != null)
			element.appendChild(doc.createTextNode(value));
	}

	/**
	 * A child element holding the class name.
	 */
	protected void appendPCData(Element parent, String name, Class value)
	{
		appendPCData(parent, name, value == null ? null : value.getName());
	}

	/**
	 * As appendPCData, but nothing is written for null.
	 */
	protected void appendPCDataOpt(Element parent, String name, String value)
	{
		if (value != null)
			appendPCData(parent, name, value);
	}

	protected void appendPCDataOpt(Element parent, String name, Class value)
	{
		if (value != null)
			appendPCData(parent, name, value.getName());
	}

	protected void appendEmptyChild(Element parent, String name)
	{
		newElement(parent, name);
	}

	protected void appendAttribute(Element element, String name, String value)
	{
		element.setAttribute(name, value);
	}

	/**
	 * A child element holding the QName as prefix:localPart, with the prefix declared on it
	 * ("ns" when the QName has a namespace but no prefix). Nothing is written for null.
	 */
	protected void appendQNameOpt(Element parent, String name, QNameWrapper qname)
	{
		if (qname == null)
			return;
		String ns = qname.getNamespaceURI();
		if (ns == null || ns.length() == 0) {
			appendPCData(parent, name, qname.getLocalPart());
		} else {
			String prefix = qname.getPrefix() == null || qname.getPrefix().length() == 0 ? "ns" : qname.getPrefix();
			Element element = newElement(parent, name);
			appendAttribute(element, "xmlns:" + prefix, ns);
			element.appendChild(doc.createTextNode(prefix + ":" + qname.getLocalPart()));
		}
	}
}
