/*
 * Builds string and QName forms of XML qualified names: the given uri, then ":", then the local
 * part, with an optional "[n]" or "[]" array suffix.
 */
package com.obnefen.jaxrpc.util;

import javax.xml.namespace.QName;

public class QNameUtil
{
	public static String asValue (String _namespaceUri, QName _qname)
	{
		return _namespaceUri + ":" + _qname.getLocalPart();
	}

	/**
	 * For example, "urn:t" with local part "int" and length 3 gives "urn:t:int[3]".
	 */
	public static String asArrayValue (String _namespaceUri, QName _qname, int _arrayLength)
	{
		return _namespaceUri + ":" + _qname.getLocalPart() + "[" + _arrayLength + "]";
	}

	public static QName asArray (QName _qname)
	{
		String uri = _qname.getNamespaceURI();
		String localPart = _qname.getLocalPart();
		String prefix = _qname.getPrefix();

		if (prefix != null)
			return new QName(uri, localPart + "[]", prefix);

		return new QName(uri, localPart + "[]");
	}

}
