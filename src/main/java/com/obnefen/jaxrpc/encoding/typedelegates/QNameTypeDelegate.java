/*
 * Writes a QName as prefixed text and declares the QName's own namespace on the writer, so the
 * prefix resolves in the document. It replaces the writeValue of SimpleTypeDelegateBase.
 * getValueOf alone gives only the local part.
 */
package com.obnefen.jaxrpc.encoding.typedelegates;

import com.obnefen.jaxrpc.util.xml.XMLWriter;

import javax.xml.namespace.QName;

import org.apache.log4j.Category;

public class QNameTypeDelegate extends SimpleTypeDelegateBase {

	private static final Category log = Category.getInstance(QNameTypeDelegate.class);
	protected static QNameTypeDelegate instance;

	private QNameTypeDelegate() {
	}

	public String getValueOf(Object val) {
		QName qName = (QName)val;
		return qName.getLocalPart();
	}

	public void writeValue(Object val, String elementName, XMLWriter xmlWriter, boolean isLiteral) {
		// The base class keeps uri private, so getUri supplies the element namespace set through
		// setUri.
		startElement(xmlWriter, getUri(), elementName);
		if (!isLiteral) {
			xmlWriter.writeAttribute("type", "http://www.w3.org/2001/XMLSchema-instance", getSOAPType(val, xmlWriter));
		}

		if (val instanceof QName) {
			if (log.isDebugEnabled())
				log.debug("NamespaceURI: " + ((QName)val).getNamespaceURI());

			String qNameElementURI = ((QName)val).getNamespaceURI();
			String prefix = null;
			// A null or empty namespace gets no declaration, so the local part is written bare.
			// With writer prefix p, the name b in namespace urn:a becomes p:b, while b with no
			// namespace stays b.
			if ((qNameElementURI != null) && (qNameElementURI.length() != 0)) {
				prefix = xmlWriter.addNamespaceDeclaration(qNameElementURI);
			}
			if (prefix != null) {
				xmlWriter.writeCData(prefix + ":" + getValueOf(val));
			} else {
				xmlWriter.writeCData(getValueOf(val));
			}
		} else {
			// Null, or the NullValue marker, is written as xsi:nil="true".
			xmlWriter.writeAttribute("nil", "http://www.w3.org/2001/XMLSchema-instance", "true");
		}
		xmlWriter.endElement();
	}

	public static SimpleTypeDelegate getInstance() {
		return instance;
	}

	static {
		instance = new QNameTypeDelegate();
	}
}
