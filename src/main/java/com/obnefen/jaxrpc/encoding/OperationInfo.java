/*
 * Base for the metadata of one operation: subclasses supply style, use, direction, QNames and
 * parts, while this class keeps the state they share. That state is an operation-level exception,
 * a body/header section marker, a headers flag and an ordered list of MIME parts. toString walks
 * getBodyParts, so it relies on subclasses returning an iterator of PartInfo.
 */
package com.obnefen.jaxrpc.encoding;

import com.obnefen.jaxrpc.wsdl.javatypes.MimeType;

import java.util.Iterator;
import java.util.LinkedList;

import javax.xml.namespace.QName;

/**
 * Root class for keeping operation meta data.
 *
 */
public abstract class OperationInfo {

    /**
     * Style is a boolean: true means RPC and false means document; getOperationStyle results are
     * compared against these constants.
     */
    public static final boolean RPC_OPERATIONSTYLE      = true;
    public static final boolean DOCUMENT_OPERATIONSTYLE = false;

    /**
     * Use flags have the same values as SerializerFactoryConstants.ENCODED and LITERAL.
     */
    public static final boolean ENCODED = false;
    public static final boolean LITERAL = true;

    private Exception operationException;

    public void setOperationException(Exception e) {
        operationException = e;
    }

    public Exception getOperationException() {
        return operationException;
    }

    public abstract boolean getPartUse();

    public abstract boolean isRequest();

    public abstract boolean getOperationStyle();

    public abstract PartInfo findPart(QName partName);

    // Iterator is of type PartInfo
    public abstract Iterator getBodyParts();

    // Iterator is of type PartInfo
    public abstract Iterator getHeaderParts();

    public abstract int getNrOfParts();

    /**
     * The default does nothing and never throws; ServerOperationInfo overrides it to look up and
     * bind the operation.
     */
    public void setOperationQName(QName operationQName) throws NonExistentOperationException {}

    public abstract QName getMessageQName();

    public abstract QName getOperationQName();

    public String toString()
    {
        StringBuffer result = new StringBuffer();

        result.append(this.getClass().getName());
        result.append(":\n");

        Iterator iter = getBodyParts();
        while (iter.hasNext()) {
            PartInfo element = (PartInfo)iter.next();

            result.append("   ");
            result.append(element.toString());
            result.append("\n");
        }

        return result.toString();
    }


    /**
     * Codes for currentSection; the int field starts at 0, so a new instance is in BODYSECTION.
     */
    public static final int BODYSECTION   = 0x0;
    public static final int HEADERSECTION = 0x1;

    private int currentSection;

    public int getCurrentSection()
    {
	return currentSection;
    }
    public void setCurrentSection(int section)
    {
	this.currentSection = section;
    }


    private boolean headers = false;

    public boolean hasHeaders()
    {
	return headers;
    }

    /**
     * Overloaded setter: this boolean-argument form stores the flag returned by hasHeaders().
     */
    public void hasHeaders(boolean headers)
    {
	this.headers = headers;
    }

    private LinkedList mimeParts = new LinkedList();

    /**
     * Counts by walking the iterator, which gives the same number as mimeParts.size().
     */
    public int getNumberOfMimeParts()
    {
	int i = 0;

	Iterator iter = getMimeParts();
	while (iter.hasNext()) {
	    iter.next();

	    i++;
	}

	return i;
    }

    /**
     * Parts are appended, so getMimeParts yields them in insertion order, and duplicates are kept.
     */
    public void addMimePart(MimeType type, Object value)
    {
	mimeParts.add(new MimePartInfo(type, value));
    }

    public Iterator getMimeParts()
    {
	return mimeParts.iterator();
    }
}
