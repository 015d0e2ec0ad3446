package com.obnefen.eas.modelbuilder.visitors;

import com.obnefen.eas.api.metamodel.MetaModelFactory;
import com.obnefen.eas.api.metamodel.ModelElement;
import com.obnefen.eas.api.metamodel.Namespace;
import com.obnefen.eas.api.metamodel.Predicate;
import com.obnefen.eas.api.metamodel.XMLNamespaceAwareNamespace;
import com.obnefen.eas.modelbuilder.ModelBuilder;
import com.obnefen.util.DOMVisitor;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.log4j.Category;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Abstract base class for XML visitors.
 */
public abstract class AbstractVisitMethods implements VisitMethods
{


    private static final Category log = Category.getInstance(AbstractVisitMethods.class.getName());


    protected MetaModelFactory factory;

    protected ModelBuilder modelBuilder;


    /**
     * Abstract visitor class.
     */
    public AbstractVisitMethods(MetaModelFactory factory, ModelBuilder modelBuilder)
    {
        this.factory = factory;
        this.modelBuilder = modelBuilder;
    }


    /**
     * Get text from child element with given name.
     * @param element current XML element.
     * @param name child element name.
     * @return Text if any. null otherwise.
     */
    public static String getTextChild(Element element, String name)
    {
        return DOMVisitor.getTextChild(element, name);
    }


    /**
     * Get children from current element with a given name.
     * @param element current element to search in.
     * @param name name of elements to match.
     * @return array of elements.
     */
    public static Element[] getChildren(Element element, String name)
    {
        return DOMVisitor.getChildren(element, name);
    }


    public static Element getParent(Element element)
    {
        return DOMVisitor.getParent(element);
    }


    /**
     *
     * @param element XML parent element.
     * @param string Name of child element to search.
     * @return Found element or null.
     */
    public static Element getChild(Element element, String string)
    {
        return DOMVisitor.getChild(element, string);
    }


    /**
     * Return all named child elements.
     * @param element XML parent element.
     * @param string Name of child elements to search.
     * @return Found elements as string array.
     */
    public static String[] getTextChildren(Element element, String string)
    {
        return DOMVisitor.getTextChildren(element, string);
    }


    /**
     * Check for a child element with the given name to exist.
     * @param element Current element to search.
     * @param string Name of element.
     * @return true if child exists. false otherwise.
     */
    public static boolean getPresenseChild(Element element, String string)
    {
        return DOMVisitor.getPresenseChild(element, string);
    }


    /**
     * Get text from child element with given name.
     * @param elem current XML element.
     * @param name child element name.
     * @return trimmed text if any. null otherwise.
     */
    public static String getTextChildTrim(Element elem, String name)
    {
        return DOMVisitor.getTextChildTrim(elem, name);
    }


    /**
     * @param element XML parent element.
     * @return String null or with whitespace trimmed.
     */
    public static String getTextTrim(Element element)
    {
        return DOMVisitor.getTextTrim(element);
    }


    /**
     * The spec version named by the DOCTYPE public ID of the element's document: the last
     * space-separated token before the last "//". For example, "-//X//DTD Web Application 2.3//EN"
     * gives "2.3"; with no space before that "//" everything before it is taken. A document
     * without a DOCTYPE, or whose DOCTYPE has no public ID containing "//", gets defaultVersion.
     * @param element an element of the descriptor.
     * @param defaultVersion version used when the public ID names none.
     * @return the version.
     */
    protected static String getSpecVersion(Element element, String defaultVersion)
    {
        DocumentType docType = element.getOwnerDocument().getDoctype();
        if (docType == null || docType.getPublicId() == null)
        {
            return defaultVersion;
        }
        String publicId = docType.getPublicId();
        int end = publicId.lastIndexOf("//");
        if (end < 0)
        {
            return defaultVersion;
        }
        int start = publicId.lastIndexOf(" ", end) + 1;
        return publicId.substring(start, end);
    }


    /**
     * Top, set and select all go straight to the shared ModelBuilder, so every visitor built on
     * the same builder sees the same top namespace.
     */
    public Namespace getTop()
    {
        return modelBuilder.getTop();
    }


    public void setTop(Namespace space)
    {
        modelBuilder.setTop(space);
    }


    public void addModelElementToTop(Namespace space)
    {
        modelBuilder.addModelElementToTop(space);
    }


    public ModelElement selectModelElementFromTop(Predicate p)
    {
        return modelBuilder.selectModelElement(p);
    }


    /**
     * Get a QName from the named child element by reading its text, and by looking up on the namespace attributes in
     * both the child element as well as the stack of parent namespace elements.
     *
     * @param element parent element to search in.
     * @param name name of the child element.
     * @param xmlNSAwareNS root namespace.
     * @return QName, or null if there is no such child.
     */
    public static QName getQNameChild(Element element, String name, XMLNamespaceAwareNamespace xmlNSAwareNS)
    {
        // Returns null only when the child element is absent. A present child is always parsed
        // into a QName.
        Element wsdlServiceNameElement = getChild(element, name);
        if (wsdlServiceNameElement == null)
        {
            return null;
        }

        return getQName(wsdlServiceNameElement, xmlNSAwareNS);
    }


    /**
     * Get a QName by reading the element text, and by looking up on the namespace attributes in both the current element
     * as well as the stack of parent namespace elements.
     *
     * @param element XML element.
     * @param xmlNSAwareNS Stack of parent namespace elements.
     * @return QName.
     */
    public static QName getQName(Element element, XMLNamespaceAwareNamespace xmlNSAwareNS)
    {
        QName qname;

        // Only xmlns declarations made directly on this element go into the map. They take
        // precedence over the enclosing namespace stack.
        NamedNodeMap attributes = element.getAttributes();
        Map attribNSMap = new HashMap();

        for (int i = 0; i < attributes.getLength(); ++i)
        {
            Node attribute = attributes.item(i);
            // This is the reserved namespace that DOM assigns to xmlns attributes. A DOM built
            // without namespace awareness reports null here, and nothing is collected.
            if ("http://www.w3.org/2000/xmlns/".equals(attribute.getNamespaceURI()))
            {
                // Add all namespace references to collection.
                attribNSMap.put(attribute.getLocalName(), attribute.getNodeValue());
            }
        }

        // Get value as text. i.e. might be like "prefix:localPart".
        String wsdlServiceNameValue = getTextTrim(element);
        // Split on ":" to get name and namespace.
        String[] parts = wsdlServiceNameValue.split(":");
        // Example: "tns:MyService" splits into prefix "tns" and local part "MyService". A value
        // with two or more colons, or one ending in a colon such as "a:", does not give two parts
        // and is taken whole as the local name. Unprefixed names never receive the default
        // namespace.
        if (parts.length == 2)
        {
            String prefix = parts[0];
            String localPart = parts[1];
            if (attribNSMap.containsKey(prefix))
            {
                // The map key is the attribute's local name. For example, xmlns:tns="urn:a" maps
                // "tns" to "urn:a", and the prefix is kept in the QName.
                qname = new QName((String)attribNSMap.get(prefix), localPart, prefix);
            }
            else
            {
                String nsURI = xmlNSAwareNS.findNamespaceURIFromPrefix(prefix);
                if (nsURI != null)
                {
                    qname = new QName(nsURI, localPart, prefix);
                }
                else
                {
                    // An unresolved prefix is dropped, leaving a QName with only the local part
                    // and no namespace.
                    qname = new QName(localPart);
                }
            }
        }
        else
        {
            // Just a plain text name. So let it be just that.
            qname = new QName(wsdlServiceNameValue);
        }

        return qname;
    }
}
