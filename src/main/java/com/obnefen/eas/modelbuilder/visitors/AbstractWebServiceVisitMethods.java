package com.obnefen.eas.modelbuilder.visitors;

import com.obnefen.eas.api.metamodel.MetaModelFactory;
import com.obnefen.eas.api.metamodel.XMLNamespace;
import com.obnefen.eas.api.metamodel.XMLNamespaceAwareNamespace;
import com.obnefen.eas.modelbuilder.ModelBuilder;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Visitor for web service descriptor file.
 */
public class AbstractWebServiceVisitMethods extends AbstractVisitMethods implements VisitMethods
{
    /**
     * Abstract visitor class.
     */
    public AbstractWebServiceVisitMethods(MetaModelFactory factory, ModelBuilder modelBuilder)
    {
        super(factory, modelBuilder);
    }


    /**
     * Declare any namespaces present as attributes on the current element.
     * @param elm web services web service element.
     * @param xmlNSAwareNS root namespace.
     */
    protected void declareNamespaces(Element elm, XMLNamespaceAwareNamespace xmlNSAwareNS)
    {
        // Every declaration on this element is added to the given namespace. Nothing is removed,
        // so declarations from successive elements accumulate.
        NamedNodeMap namedNodeMap = elm.getAttributes();
        for (int i = 0; i < namedNodeMap.getLength(); ++i)
        {
            Node node = namedNodeMap.item(i);
            // A default declaration xmlns="..." has local name "xmlns" and no prefix, and is
            // stored with an empty prefix.
            if ("xmlns".equals(node.getLocalName()))
            {
                // Add default namespace to current scope.
                XMLNamespace xmlNamespace = factory.createXMLNamespace();
                xmlNamespace.setPrefix("");
                xmlNamespace.setURI(node.getNodeValue());
                xmlNSAwareNS.addNamespaceDeclaration(xmlNamespace);
            }
            else if ("xmlns".equals(node.getPrefix()))
            {
                // Store namespace declaration on namespace element.
                XMLNamespace xmlNamespace = factory.createXMLNamespace();
                // The name is set to the URI, not the prefix. For example, xmlns:tns="urn:a" gives
                // prefix "tns", URI "urn:a" and name "urn:a".
                xmlNamespace.setName(node.getNodeValue());
                xmlNamespace.setPrefix(node.getLocalName());
                xmlNamespace.setURI(node.getNodeValue());
                xmlNSAwareNS.addNamespaceDeclaration(xmlNamespace);
            }
        }
    }
}
