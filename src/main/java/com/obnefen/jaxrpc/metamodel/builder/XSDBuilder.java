/*
 * Turns an XML Schema DOM element into an XSDSchema metamodel by visiting it with XSDVisitMethods,
 * which are registered for the XML Schema namespace. It then parses each schema that this one
 * imports or includes and builds it the same way. buildMetaModel appends every schema it builds to
 * a list shared across the recursion. The same list is handed to the visit methods as the schemas
 * known so far. Locations of imported and included schemas are resolved through the Locator given
 * to the constructor.
 */
package com.obnefen.jaxrpc.metamodel.builder;

import com.obnefen.jaxrpc.metamodel.wsdl.WSDLDefinition;
import com.obnefen.jaxrpc.metamodel.xsd.SchemaElement;
import com.obnefen.jaxrpc.metamodel.xsd.SchemaElementType;
import com.obnefen.jaxrpc.metamodel.xsd.XSDImport;
import com.obnefen.jaxrpc.metamodel.xsd.XSDInclude;
import com.obnefen.jaxrpc.metamodel.xsd.XSDSchema;
import com.obnefen.jaxrpc.util.locator.Locator;
import com.obnefen.util.DOMVisitor;

import java.io.IOException;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Builder of XSD XML DOM to java metamodel.
 *
 */
public class XSDBuilder extends DOMVisitor
{

    /**
     * JAXP attribute name, paired with W3C_XML_SCHEMA when the document builder for referenced
     * schemas is configured.
     */
    static final String JAXP_SCHEMA_LANGUAGE =
        "http://java.sun.com/xml/jaxp/properties/schemaLanguage";

    static final String W3C_XML_SCHEMA = "http://www.w3.org/2001/XMLSchema";

    /**
     * A single visit-method object serves every schema this instance builds, including the
     * recursively parsed ones.
     */
    protected XSDVisitMethods xsdVisitMethods;

    private Locator twl;

    /**
     * Constructor
     * @param wsdlDefinition the WSDL definition the schemas belong to
     * @param twl locator used to resolve imported and included schemas
     */
    public XSDBuilder(WSDLDefinition wsdlDefinition, Locator twl)
    {
        this.twl = twl;
        xsdVisitMethods = new XSDVisitMethods(wsdlDefinition);
        addVisitMethodObject(
            "http://www.w3.org/2001/XMLSchema",
            xsdVisitMethods);

    }

    /** Builds the schema rooted at the given element, adds it to
     * xsdSchemas and recursively builds its imported and included schemas.
     */
    void buildMetaModel(Element rootElement, List xsdSchemas)
    {

        // Shares the caller's list with the visit methods before visiting, so they receive the
        // schemas built so far, including those from outer recursion levels.
        xsdVisitMethods.setKnownSchemas(xsdSchemas);

        this.visit(rootElement);

        // The schema is read right after this visit and before any recursion, because nested calls
        // visit other documents with the same visit-method object.
        XSDSchema xsdSchema = xsdVisitMethods.getSchema();

        xsdSchemas.add(xsdSchema);

        // Both arrays are held in locals before recursing, so nested calls do not change which
        // elements these loops walk.
        SchemaElement[] importElements =
            xsdSchema.getSchemaElements(SchemaElementType.IMPORT_VALUE);

        SchemaElement[] includeElements =
            xsdSchema.getSchemaElements(SchemaElementType.INCLUDE_VALUE);

        // A parser is only set up when there is at least one import or include element; a schema
        // with neither ends here.
        if ( ((importElements != null) && (importElements.length != 0))
            || ((includeElements != null)
                && (includeElements.length != 0))) {

            DocumentBuilderFactory docBuilderFactory =
                DocumentBuilderFactory.newInstance();

            docBuilderFactory.setNamespaceAware(true);

            try {
                // Turns off expansion of external entities in each referenced schema; if the
                // parser rejects the first feature, the second one is not attempted.
                docBuilderFactory.setFeature(
                    "http://xml.org/sax/features/external-general-entities", false);
                docBuilderFactory.setFeature(
                    "http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException x) {
                // feature not supported by this parser
            }

            try {
                docBuilderFactory.setAttribute(
                    JAXP_SCHEMA_LANGUAGE,
                    W3C_XML_SCHEMA);
            } catch (IllegalArgumentException x) {
                // attribute not supported by this parser
            }

            DocumentBuilder docBuilder = null;

            try {
                docBuilder = docBuilderFactory.newDocumentBuilder();

                if (importElements != null) {
                    for (int i = 0; i < importElements.length; i++) {
                        XSDImport importElement = (XSDImport) importElements[i];

                        // Elements already marked as built are skipped, and an import without a
                        // schemaLocation is not fetched.
                        if (!importElement.isBuild()) {
                            String schemaLocation =
                                importElement.getSchemaLocation();

                            if ((schemaLocation == null)||(schemaLocation.length() == 0)) {
                                continue;
                            }
                            // The base for resolving schemaLocation is whatever the locator
                            // reports through getLatestImportURI at this point.
                            String currentURI = twl.getLatestImportURI();

                            InputSource inputSource =
                                twl.getImportInputSource(currentURI, schemaLocation);

                            Document doc = docBuilder.parse(inputSource);

                            // The element is marked as built before the recursive call, so the
                            // same element object is not parsed again if the recursion reaches it.
                            importElement.setBuild(true);
                            doc.getDocumentElement().normalize();
                            buildMetaModel(doc.getDocumentElement(), xsdSchemas);
                        }
                    }
                }

                if (includeElements != null) {
                    for (int i = 0; i < includeElements.length; i++) {
                        XSDInclude includeElement = (XSDInclude) includeElements[i];

                        // Includes follow the same steps as imports, and run only after all
                        // imports of this schema have been built.
                        if (!includeElement.isBuild()) {
                            String schemaLocation =
                                includeElement.getSchemaLocation();

                            if ((schemaLocation == null) || (schemaLocation.length() == 0)) {
                                continue;
                            }

                            String currentURI = twl.getLatestImportURI();

                            InputSource inputSource =
                                twl.getImportInputSource(currentURI, schemaLocation);

                            Document doc = docBuilder.parse(inputSource);
                            doc.getDocumentElement().normalize();
                            includeElement.setBuild(true);

                            // Each recursive call appends its schema after the current one, so
                            // xsdSchemas ends up in depth-first discovery order with the root
                            // schema first.
                            buildMetaModel(doc.getDocumentElement(), xsdSchemas);
                        }
                    }
                }

            } catch (ParserConfigurationException | SAXException | IOException e) {
                // Any of these exceptions ends both loops and is passed on to the caller.
                throw new RuntimeException("Could not build imported or included schema", e);
            }

        }

    }

}
