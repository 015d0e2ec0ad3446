package com.obnefen.jaxrpc.wsdl.fromjava.converters;

import com.obnefen.jaxrpc.metamodel.xsd.SchemaElement;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Category;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A base class for simplifying the process of appending XML elements to a DOM
 * document
 * 
 */
public abstract class XSDModelDumper {
    
    /** the Log4J logger */
    private static final Category log = Category.getInstance(XSDModelDumper.class.getName());
    
    /** the current document object */
    protected Document doc;

    /** the Builder to create documents */
    protected DocumentBuilder docBuilder;

    // XML Namespace counter and mapping
    protected int nsPrefixCounter = 1;

    /**
     * Maps a namespace URI to its prefix, so that each namespace is declared only once on the
     * document element.
     */
    protected Map/* String -> String */ns2PrefixMap = new HashMap();

    /**
     * Constructor
     */
    public XSDModelDumper() {
        // If no builder can be created, the error is only logged and docBuilder stays null.
        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();

        try {
            docBuilder = docBuilderFactory.newDocumentBuilder();
        } catch (Exception ex) {
            log.error("Creating DocumentBuilder", ex);
        }
    }

    /**
     * Creates a new document.
     */
    protected void createDocument() {
        // Must be called before any append method. Each call replaces doc, but ns2PrefixMap and
        // nsPrefixCounter carry over between documents.
        doc = docBuilder.newDocument();
    }

    /**
     * Subclasses build a new document for the given model and return it.
     */
    public abstract Document dump(SchemaElement model);

    /**
     * Appends a new empty child tag to a parent element
     * 
     * @param parent the parent element
     * @param tag the tag to add
     */
    protected void appendEmptyChild(Element parent, String tag) {
        Element elm = doc.createElement(tag);
        parent.appendChild(elm);
    }

    /**
     * Appends a new tag with character data to a parent element if data is not
     * null
     * 
     * @param parent the parent element
     * @param tag the tag to add
     * @param data the character data to add to the element. Might be null.
     */
    protected void appendPCDataOpt(Element parent, String tag, String data) {
        // A null value adds no element at all, whereas appendPCData with a null Class writes an
        // empty one.
        if (data != null)
            appendPCData(parent, tag, data);
        return;
    }

    /**
     * Appends a new tag with character data to a parent element if data is not
     * null
     * 
     * @param parent the parent element
     * @param tag the tag to add
     * @param data the character data to add to the element. Might be null.
     */
    protected void appendPCDataOpt(Element parent, String tag, Class data) {
        if (data != null)
            appendPCData(parent, tag, data.getName());
        return;
    }

    /**
     * Appends a new tag with character data to a parent element
     * 
     * @param parent the parent element
     * @param tag the tag to add
     * @param data the character data to add to the element.
     */
    protected void appendPCData(Element parent, String tag, String data) {
        Element elm = doc.createElement(tag);
        parent.appendChild(elm);

        elm.appendChild(doc.createTextNode(data));
    }

    /**
     * Appends a new tag with character data to a parent element
     * 
     * @param parent the parent element
     * @param tag the tag to add
     * @param data the character data to add to the element.
     */
    protected void appendPCData(Element parent, String tag, Class data) {
        // A null class still adds the tag, with empty text.
        if (data != null)
            appendPCData(parent, tag, data.getName());
        else
            appendPCData(parent, tag, "");
    }

    /**
     * Appends a new tag with character data to a parent element
     * 
     * @param parent the parent element
     * @param tag the tag to add
     * @param data the character data to add to the element.
     */
    protected void appendPCData(Element parent, String tag, QName data) {
        // This goes through calculateQNameRepresentation, so it may also add an xmlns declaration
        // to the document element.
        String qnameRepresentation = calculateQNameRepresentation(data);
        appendPCData(parent, tag, qnameRepresentation);
    }

    /**
     * Returns prefix:localPart and declares xmlns:prefix on the document element the first time a
     * namespace appears, so the document element must already exist. Example: an unprefixed QName
     * in urn:a, with the counter at 1, gives prefix ns1, the text ns1:local and the attribute
     * xmlns:ns1="urn:a".
     */
    protected String calculateQNameRepresentation(QName qname) {
        String prefix;
        boolean knownNamespace = false;

        if (ns2PrefixMap.containsKey(qname.getNamespaceURI()))
            knownNamespace = true;

        // A namespace keeps the first prefix it was mapped to, even if later QNames in it carry a
        // different prefix.
        if (knownNamespace) {
            // Get the known prefix.
            prefix = (String) ns2PrefixMap.get(qname.getNamespaceURI());
        } else {
            // Determine the prefix.
            if (qname.getPrefix() == null || qname.getPrefix().length() == 0)
                prefix = getNextNSPrefix();
            else
                prefix = qname.getPrefix();

            // Save the prefix.
            ns2PrefixMap.put(qname.getNamespaceURI(), prefix);

            // Add XML name space attribute.
            appendAttribute(doc.getDocumentElement(), new StringBuffer("xmlns:").append(prefix).toString(), qname
                    .getNamespaceURI());
        }

        // Generate the QName
        if (prefix.length() == 0)
            return qname.getLocalPart();
        else
            return new StringBuffer().append(prefix).append(":").append(qname.getLocalPart()).toString();
    }

    /**
     * Creates a new element with the specified tag name
     * 
     * @param parent the parent element
     * @param tag the tag to add
     * @return the newly added element
     */
    protected Element newElement(Element parent, String tag) {
        Element elm = doc.createElement(tag);
        parent.appendChild(elm);
        return elm;
    }

    protected void appendAttribute(Element elm, String attribute, String value) {
        elm.setAttribute(attribute, value);
    }

    protected void appendAttribute(Element elm, String attribute, int value) {
        // Writes the decimal form of value.
        elm.setAttribute(attribute, new StringBuffer().append(value).toString());
    }

    protected void appendAttribute(Element elm, String attribute, QName value) {
        // May add an xmlns declaration to the document element before the attribute is set.
        String qnameRepresentation = calculateQNameRepresentation(value);
        elm.setAttribute(attribute, qnameRepresentation);
    }

    protected String getNextNSPrefix() {
        // Post-increment: successive calls return ns1, ns2 and so on, and the counter is left one
        // ahead.
        return new StringBuffer().append("ns").append(nsPrefixCounter++).toString();
    }
}
