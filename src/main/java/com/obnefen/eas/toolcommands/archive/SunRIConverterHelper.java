/*
 * Converts a set of runtime deployment descriptor files into a single obnefen-app-conf XML
 * document and returns it as text. A DescriptorList subclass wraps either path strings or
 * FileHandle objects, sorts them by descriptor type using processingOrder, and then hands out
 * names and input streams one at a time. generateObnefenDescriptor walks that list, runs each file
 * through one stylesheet via transformDocument, and merges the output into one DOM tree, with
 * extra merging for web and CMP mapping files. An app-name taken from the archive file name is put
 * first, and DOMPrettyPrinter writes the tree after a hand-written XML declaration and DOCTYPE.
 * The docBuilder field is shared: generateObnefenDescriptor creates it before transformDocument
 * parses with it.
 */
package com.obnefen.eas.toolcommands.archive;

import com.obnefen.eas.util.Util;
import com.obnefen.util.dir.FileHandle;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Category;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Holds per-instance state (the parser and stylesheet directory), so one instance should not run
 * two conversions at once; docBuilder is replaced at the start of each generateObnefenDescriptor
 * call.
 */
public class SunRIConverterHelper {
    private static final Category log =
        Category.getInstance(SunRIConverterHelper.class.getName());

    /**
     * Parser shared between generateObnefenDescriptor, which creates it and sets its entity
     * resolver, and transformDocument, which parses every descriptor with it; transformDocument
     * relies on this being set first.
     */
    DocumentBuilder docBuilder;

    /**
     * These file names serve twice: as suffixes matched with endsWith to pick a branch, and as
     * keys of processingOrder that getRuntimeFileType results must equal for sorting to find a
     * rank.
     */
    private static final String EJB_RUNTIME_FILE = "sun-ejb-jar.xml";
    private static final String WEB_RUNTIME_FILE = "sun-web.xml";
    private static final String APC_RUNTIME_FILE = "sun-application-client.xml";
    private static final String APP_RUNTIME_FILE = "sun-application.xml";
    private static final String CMP_MAPPING_FILE = "sun-cmp-mappings.xml";
    private static final String RAR_RUNTIME_FILE = "sun-connector.xml";

    /**
     * Directory holding the stylesheet, lib/xml under the file Util.getFile returns for the
     * install-dir key; resolved once when the instance is built.
     */
    File xslDir =
        new File(Util.getFile("obnefen.install.dir"),
                 "lib" + File.separator + "xml");

    /**
     * Rank of each descriptor type; the comparators subtract ranks, so lower ranks are processed
     * first: application, web, EJB, CMP mappings, client, connector. EJB before CMP mappings
     * matters because the CMP branch looks up ejb elements that the EJB transform has already
     * merged into the tree.
     */
    static HashMap processingOrder;
    static {
        processingOrder = new HashMap();
        processingOrder.put(APP_RUNTIME_FILE, new Integer(1));
        processingOrder.put(WEB_RUNTIME_FILE, new Integer(2));
        processingOrder.put(EJB_RUNTIME_FILE, new Integer(3));
        processingOrder.put(CMP_MAPPING_FILE, new Integer(4));
        processingOrder.put(APC_RUNTIME_FILE, new Integer(5));
        processingOrder.put(RAR_RUNTIME_FILE, new Integer(6));
    }

    /**
     * Each entry is a file path; the list keeps the caller's array and sorts it in place, so the
     * caller sees the reordered array afterwards.
     */
    public String generateObnefenDescriptor(String[] ddFiles, String earFile) {
        DescriptorList descriptorList =
            new FileBasedDescriptorList(ddFiles);

        return generateObnefenDescriptor(descriptorList, earFile);
    }

    /**
     * Same as the path overload, but names come from FileHandle.toString and streams from
     * FileHandle.getInputStream; the caller's array is also sorted in place.
     */
    public String generateObnefenDescriptor(FileHandle[] ddFiles, String earFile) {
        DescriptorList descriptorList =
            new FileHandleDescriptorList(ddFiles);

        return generateObnefenDescriptor(descriptorList, earFile);
    }

    /**
     * Builds one obnefen-app-conf document from all runtime descriptors and returns it serialized
     * with an XML declaration and DOCTYPE. docBuilder is replaced on every call and reused by
     * transformDocument.
     */
    protected String generateObnefenDescriptor(DescriptorList descriptorList, String earFile) {
        try {
            DocumentBuilderFactory documentBuilderFactory =
                DocumentBuilderFactory.newInstance();

            // Validation is off, so descriptors are not checked against their DTDs; external
            // entities such as DOCTYPE references still go through the resolver set below.
            documentBuilderFactory.setValidating(false);
            docBuilder = documentBuilderFactory.newDocumentBuilder();
        }
        catch (ParserConfigurationException ex) {
            log.error("XML Parser configuration error: " + ex);
        }

        docBuilder.setEntityResolver(new SunRIResolver("/products/j2eeri-1.4/lib"));

        // The obnefen-app-conf root is the merge target for every descriptor; transformed output
        // is appended under it in processing order.
        Document mainDoc = null;
        mainDoc = docBuilder.newDocument();
        Element obnefenAppConfElement =
            mainDoc.createElement("obnefen-app-conf");
        mainDoc.appendChild(obnefenAppConfElement);

        // Descriptors arrive in rank order because the list constructor already sorted them; files
        // of the same type keep their given order.
        while (descriptorList.next()) {
            String descriptorName =
                descriptorList.getDescriptorName();
            log.debug("Transforming runtime file: " + descriptorName);
            InputSource inputSource = null;
            try {
                inputSource = descriptorList.getInputSource();
                // The EJB runtime file is tested first; its branch, at the final else, appends the
                // transformed children straight to the root like the application, client and
                // connector branches.
                if (!descriptorName.endsWith(EJB_RUNTIME_FILE)) {
                    // Web output goes into a temporary tmp element first so its web-app children
                    // can be merged into one web-app under the root. Example: a first web file
                    // yielding web-app with A and B, then a second yielding web-app with C, leaves
                    // one web-app holding A, B and C.
                    if (descriptorName.endsWith(WEB_RUNTIME_FILE)) {
                        File styleSheet =
                            new File(xslDir, "ri14totrifork.xsl");
                        Element tmpElement =
                            mainDoc.createElement("tmp");
                        obnefenAppConfElement.appendChild(tmpElement);
                        DOMResult result =
                            new DOMResult(tmpElement);
                        transformDocument(inputSource,
                                          styleSheet,
                                          result);

                        Element[] webAppElements = 
                            getChildren(obnefenAppConfElement, "web-app");
                        // Counts web-app elements directly under the root, such as ones from
                        // descriptors transformed straight into it; only the first is merged into
                        // below.
                        if (webAppElements.length > 1) {
                            System.out.println("WARN: Multiple web-apps not correctly handled!");
                        }
                        // On the first web file no direct web-app exists yet (the new one sits
                        // inside tmp), so an empty one is created and filled from tmp.
                        Element webAppElement =
                            getChild(obnefenAppConfElement, "web-app");
                        if (webAppElement == null) {
                            webAppElement =
                                mainDoc.createElement("web-app");
                            obnefenAppConfElement.appendChild(webAppElement);
                        }
                        Element addedWebAppElement =
                            getChild(tmpElement, "web-app");
                        // When the transform produced no web-app nothing is moved, though the
                        // empty web-app created above stays in the tree.
                        Element[] children = addedWebAppElement == null
                            ? new Element[0] : getChildren(addedWebAppElement);
                        for (int j = 0; j < children.length; j++) {
                            webAppElement.appendChild(children[j]);
                        }
                        // Removing tmp drops the now-emptied transformed web-app so only the
                        // merged content remains.
                        obnefenAppConfElement.removeChild(tmpElement);
                    } else if (descriptorName.endsWith(APC_RUNTIME_FILE)) {
                        File styleSheet =
                            new File(xslDir, "ri14totrifork.xsl");
                        DOMResult result =
                            new DOMResult(obnefenAppConfElement);
                        transformDocument(inputSource,
                                          styleSheet,
                                          result);
                    } else if (descriptorName.endsWith(RAR_RUNTIME_FILE)) {
                        File styleSheet =
                            new File(xslDir, "ri14totrifork.xsl");
                        DOMResult result =
                            new DOMResult(obnefenAppConfElement);
                        transformDocument(inputSource,
                                          styleSheet,
                                          result);
                    } else if (descriptorName.endsWith(APP_RUNTIME_FILE)) {
                        File styleSheet =
                            new File(xslDir, "ri14totrifork.xsl");
                        DOMResult result =
                            new DOMResult(obnefenAppConfElement);
                        transformDocument(inputSource,
                                          styleSheet,
                                          result);
                    } else if (descriptorName.endsWith(CMP_MAPPING_FILE)) {
                        System.out.println("Handling cmp-mappings file");
                        File styleSheet =
                            new File(xslDir, "ri14totrifork.xsl");
                        Element resultElement =
                            obnefenAppConfElement;
                        DOMResult result =
                            new DOMResult(resultElement);
                        transformDocument(inputSource,
                                          styleSheet,
                                          result);

                        // Index of ejb-name text to ejb element across every enterprise-beans
                        // section; getTextChild trims the text, and for a repeated name the last
                        // element seen wins.
                        HashMap ejbElements = new HashMap();
                        {
                            Element[] enterpriseBeans =
                                  getChildren(obnefenAppConfElement, "enterprise-beans");
                            for (int eb = 0; eb < enterpriseBeans.length; eb++) {
                                Element[] ejbs = getChildren(enterpriseBeans[eb], "ejb");
                                for (int j = 0; j < ejbs.length; j++) {
                                    String ejbName =
                                        getTextChild(ejbs[j], "ejb-name");
                                    ejbElements.put(ejbName, ejbs[j]);
                                }
                            }
                            System.out.println("Handling cmp-mapping elements");
                            Element[] cmpMappings =
                                getChildren(obnefenAppConfElement, "cmp-mapping");
                            for (int m = 0; m < cmpMappings.length; m++) {
                                System.out.println("Moving cmp-mapping section");
                                Element[] ejbs = getChildren(cmpMappings[m], "ejb");
                                for (int j = 0; j < ejbs.length; j++) {
                                    String ejbName =
                                        getTextChild(ejbs[j], "ejb-name");
                                    System.out.println("Handling cmp mapping for ejb \"" + ejbName + "\"");
                                    Element cmp =
                                        getChild(ejbs[j], "cmp");
                                    Element ejb =
                                          (Element)ejbElements.get(ejbName);
                                    // The cmp element is moved so it follows jndi-name, or
                                    // ejb-name when there is no jndi-name. Example: an ejb with
                                    // ejb-name, jndi-name, bean-pool gets cmp between jndi-name
                                    // and bean-pool; if jndi-name is the last child, cmp is
                                    // appended at the end.
                                    if (ejb != null) {
                                        Node prevSibling =
                                              getChild(ejb, "jndi-name");
                                        if (prevSibling == null) {
                                            prevSibling = getChild(ejb, "ejb-name");
                                        }
                                        Node nextSibling =
                                              prevSibling.getNextSibling();
                                        if (nextSibling == null) {
                                            ejb.appendChild(cmp);
                                        } else {
                                            ejb.insertBefore(cmp, nextSibling);
                                        }
                                    } else {
                                        log.debug("Did not find an ejb element with name \"" + ejbName + "\"");
                                        // An ejb entry with no match is moved whole to the front
                                        // of the first enterprise-beans section instead of being
                                        // merged.
                                        enterpriseBeans[0].insertBefore(ejbs[j], enterpriseBeans[0].getFirstChild());
                                    }
                                }
                                // The mapping container is dropped once its ejb entries are
                                // handled; whatever was not moved out of it goes with it.
                                obnefenAppConfElement.removeChild(cmpMappings[m]);
                            }
                        }
                    } else {
                        // Any other file name adds nothing to the result.
                        log.debug("Ignoring runtime file \""
                                  + descriptorName + "\"");
                    }
                } else {
                    File styleSheet =
                        new File(xslDir, "ri14totrifork.xsl");
                    DOMResult result =
                        new DOMResult(obnefenAppConfElement);
                    transformDocument(inputSource,
                                      styleSheet,
                                      result);
                }
            }
            catch (TransformerException ex) {
                // A failing transform is logged and the loop goes on with the next descriptor, so
                // the result may lack that file's content.
                log.debug("Error transforming runtime files: " + ex);
                ex.printStackTrace();
            }
            finally {
                // Closes the stream whether or not the transform succeeded; getInputSource returns
                // null when a file cannot be opened, hence the null check.
                if (inputSource != null && inputSource.getByteStream() != null) {
                    try {
                        inputSource.getByteStream().close();
                    }
                    catch (IOException ex) {
                        /* Ignored */
                    }
                }
            }
        }

        // Set the app name
        String appName = getAppName(earFile);
        log.debug("Setting app-name to \"" + appName + "\"");
        Element appNameElement =
            mainDoc.createElement("app-name");
        appNameElement.appendChild(mainDoc.createTextNode(appName));
        // app-name becomes the first child of the root; on an empty root item(0) is null and
        // insertBefore then appends.
        obnefenAppConfElement.insertBefore(appNameElement,
                                           obnefenAppConfElement.getChildNodes().item(0));

        // Print out the tree
        log.debug("Result: ");
        // The declaration and DOCTYPE are written by hand because DOMPrettyPrinter writes elements
        // only.
        StringWriter sw = new StringWriter();
        sw.write("<?xml version=\"1.0\" ?>\n\n");
        sw.write("<!DOCTYPE obnefen-app-conf PUBLIC '-//Obnefen, AS.//DTD Application Configuration//EN' 'http://dtds.example/j2ee/dtds/app-conf_2_0.dtd'>\n\n");

        DOMPrettyPrinter prettyPrinter =
            new DOMPrettyPrinter();
        try {
            // Writing to a StringWriter does not raise IOException, so the catch is not reached in
            // practice.
            prettyPrinter.prettyPrint(mainDoc, sw);
        }
        catch (IOException ex) {
            /* Does not happen */
        }
        return sw.toString();
    }

    /**
     * Parses input, applies styleSheet, and appends the children of the output's obnefen-app-conf
     * root to result's node. That node must be an element or other node with an owner document.
     */
    protected void transformDocument(InputSource input, File styleSheet, DOMResult result)
            throws TransformerException {
        // A new factory and transformer are built on every call, so the stylesheet file is read
        // and compiled once per descriptor.
        TransformerFactory tFactory =
            TransformerFactory.newInstance();

        Transformer transformer =
            tFactory.newTransformer(new StreamSource(styleSheet));

        ByteArrayOutputStream out =
            new ByteArrayOutputStream();
        StreamResult streamResult =
            new StreamResult(out);

        Document inputDoc = null;
        try {
            // A parse failure is logged and nothing is added for this descriptor; the caller's
            // finally still closes the stream.
            inputDoc = docBuilder.parse(input);
        }
        catch (Exception ex) {
            log.error("XML Parser error: " + ex);
            return;
        }

        Source source =
            new DOMSource(inputDoc);

        // The staging element is created from the target's own document, so its children can be
        // appended there without importNode. Only children of a obnefen-app-conf root in the
        // stylesheet output are copied. Any other root adds nothing.
        Node resultNode = result.getNode();
        Element tmpElement =
            resultNode.getOwnerDocument().createElement("tmp");
        DOMResult tmpResult =
            new DOMResult(tmpElement);

        // The stylesheet output lands under the staging element, where its root element can be
        // found by name.
        transformer.transform(source,
                              tmpResult);

        Element tmpRoot = getChild(tmpElement, "obnefen-app-conf");

        if (tmpRoot != null) {
            // The children are copied into an array first because appendChild moves each node out
            // of tmpRoot, which would shift a live NodeList and skip nodes; only elements are
            // moved, so text and comments are dropped.
            Element[] children = getChildren(tmpRoot);
            for (int i = 0; i < children.length; i++) {
                resultNode.appendChild(children[i]);
            }
        }
    }

    /**
     * Searches direct children only and returns the first element whose node name, prefix
     * included, equals name exactly; null when there is none.
     */
    protected static Element getChild(Element element, String name) {
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child instanceof Element &&
                child.getNodeName().equals(name)) {
                return (Element)child;
            }
        }
        return null;
    }

    /**
     * Returns every matching direct child element in document order, or an empty array. The array
     * is a snapshot, so callers can move the nodes while looping over it.
     */
    protected static Element[] getChildren(Element element, String name) {
        NodeList children = element.getChildNodes();
        ArrayList resultList = new ArrayList();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child instanceof Element &&
                child.getNodeName().equals(name)) {
                resultList.add(child);
            }
        }
        Element[] result =
            new Element[resultList.size()];
        resultList.toArray(result);
        return result;
    }

    /**
     * All direct element children in document order; text, comment and other nodes are skipped.
     */
    public static Element[] getChildren(Element element) {
        NodeList children = element.getChildNodes();
        ArrayList resultList = new ArrayList();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child instanceof Element) {
                resultList.add(child);
            }
        }
        Element[] result =
            new Element[resultList.size()];
        resultList.toArray(result);
        return result;
    }

    /**
     * Joins the node values of every child of the first matching element, then trims and interns
     * the result. Example: <ejb-name> Foo </ejb-name> gives "Foo". Returns null when no such child
     * exists.
     */
    public static String getTextChild(Element element, String name) {
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child instanceof Element &&
                child.getNodeName().equals(name)) {
                StringBuffer result =
                    new StringBuffer();
                NodeList grandChildren =
                    child.getChildNodes();
                for (int j = 0; j < grandChildren.getLength(); j++) {
                    Node grandChild =
                        grandChildren.item(j);
                    result.append(grandChild.getNodeValue());
                }
                return result.toString().trim().intern();
            }
        }
        return null;
    }

    /**
     * Writes only elements, their attributes and each element's leading text; comments and
     * processing instructions are not written.
     */
    static class DOMPrettyPrinter {
        String indent = "    ";
        /**
         * Defaults to the platform line separator, falling back to a newline.
         */
        String elementSeparator = System.getProperty("line.separator", "\n");

        public DOMPrettyPrinter() {};

        public DOMPrettyPrinter(String indent, String elementSeparator) {
            this.indent = indent;
            this.elementSeparator = elementSeparator;
        }

        /**
         * Starts from the document element at indent level 0.
         */
        public void prettyPrint(Document document, Writer writer) throws IOException {
            Element rootElement =
                document.getDocumentElement();
            prettyPrint(rootElement, writer, 0);
        }

        public void prettyPrint(Element element, Writer writer) throws IOException {
            prettyPrint(element, writer, 0);
        }

        /**
         * Writes the open tag, attributes, leading text, then each child element one indent level
         * deeper, and puts the closing tag on its own line. Example with the default indent: a
         * level-1 ejb-name holding Foo is written as four spaces, <ejb-name>Foo, a line break,
         * four spaces, </ejb-name>, then another line break.
         */
        void prettyPrint(Element element, Writer writer, int indentLevel) throws IOException {
            writeIndent(writer, indentLevel);
            
            writer.write('<');
            writer.write(element.getNodeName());

            // Attributes come from a HashMap, so they are written in hash order rather than source
            // order.
            Map attributes = getAttributes(element);
            Iterator itor = attributes.entrySet().iterator();
            while (itor.hasNext()) {
                Map.Entry entry = (Map.Entry) itor.next();
                writer.write(' ');
                writer.write((String) entry.getKey());
                writer.write("=\"");
                writer.write(escape((String) entry.getValue()));
                writer.write('"');
            }

            String text = getText(element);

            Element[] children = getChildren(element);
            // The open-and-close form is used when the element has child elements or non-empty
            // leading text; otherwise it is written self-closing, as <x/>.
            if (children.length != 0 || text != null && text.length() != 0) {
                writer.write('>');
        
                if (text != null) {
                    writer.write(escape(text));
                }
                
                for (int i = 0; i < children.length; i++) {
                    prettyPrint(children[i], writer, indentLevel + 1);
                }
                
                writer.write(elementSeparator);
                writeIndent(writer, indentLevel);
                writer.write("</");
                writer.write(element.getNodeName());
                writer.write('>');
            } else {
                writer.write("/>");
            }
        
            writer.write(elementSeparator);
        }

        /**
         * Writes the indent string indentLevel times; level 0 writes nothing.
         */
        void writeIndent(Writer writer, int indentLevel) throws IOException {
            for (int i = 0; i < indentLevel; i++) {
                writer.write(indent);
            }
        }

        /**
         * Escapes &, <, > and the double quote; single quotes pass through. Example: a<b&"c"
         * becomes a&lt;b&amp;&quot;c&quot;. Used for both attribute values and text.
         */
        private static String escape(String value) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);
                switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
                }
            }
            return sb.toString();
        }

        /**
         * Only the first child node is read, so text after a child element is not written; an
         * element with no children, or whose first child is an element (null node value), gives
         * "".
         */
        public static String getText(Element element) {
            Node firstChild = element.getFirstChild();
            if (firstChild == null) return "";
        
            String value = firstChild.getNodeValue();
            if (value == null) return "";
        
            return value.intern();
        }

        /**
         * Same element-only child listing as the outer class's getChildren, kept local to the
         * printer.
         */
        public static Element[] getChildren(Element element) {
            NodeList children = element.getChildNodes();
            ArrayList resultList = new ArrayList();
            for (int i = 0; i < children.getLength(); i++) {
                Node child = children.item(i);
                if (child instanceof Element) {
                    resultList.add(child);
                }
            }
            Element[] result =
                new Element[resultList.size()];
            resultList.toArray(result);
            return result;
        }

        /**
         * Keys are qualified attribute names; a HashMap holds them, so their order is not kept.
         */
        public static HashMap getAttributes(Element element) {
            HashMap attributeMap =
                new HashMap();
            NamedNodeMap namedNodeMap =
                element.getAttributes();
            int length =
                namedNodeMap.getLength();
            for (int i = 0; i < length; i++) {
                Attr attr =
                    (Attr)namedNodeMap.item(i);
                attributeMap.put(attr.getName(), attr.getValue());
            }
            return attributeMap;
        }
    }

    /**
     * Prints an element's pretty-printed form to standard output with a "result: " prefix; print
     * errors are only dumped as stack traces.
     */
    void prettyPrint(Element elm) {
        StringWriter sw = new StringWriter();
        try {
            new DOMPrettyPrinter().prettyPrint(elm, sw);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        System.out.println("result: " + sw.toString());
    }

    /**
     * Takes the file name and cuts it at the last dot. Example: "/x/myapp.ear" gives "myapp", and
     * "a.b.ear" gives "a.b".
     */
    protected String getAppName(String archiveFile) {
        String appName = new File(archiveFile).getName();
        appName = appName.substring(0, appName.lastIndexOf('.'));
        return appName;
    }

    // Supporting classes
    protected abstract class DescriptorList {
        /**
         * Holds String paths or FileHandle objects depending on the subclass; the subclass casts
         * each entry back to its own type.
         */
        protected Object[] ddFiles;
        protected int nrOfDDs = 0;
        /**
         * The cursor starts at -1 so the first next() moves to entry 0; getDescriptorName and
         * getInputSource read the current entry and are valid only after next() has returned true.
         */
        protected int currentDDNr = -1;

        /**
         * Advances and reports whether the cursor is still in range. Example with three files:
         * true, true, true, then false.
         */
        public boolean next() {
            currentDDNr++;
            if (currentDDNr < nrOfDDs) {
                return true;
            }
            return false;
        }

        public abstract String getDescriptorName();

        public abstract InputSource getInputSource();

        /**
         * Sorts ddFiles in place and logs the order before and after. Arrays.sort on objects is
         * stable, so files of equal rank keep their given order.
         */
        protected void sortDDs(Comparator comparator) {
            StringBuffer sb;
            sb = new StringBuffer("Runtime files before sort: ");
            for (int i = 0; i < ddFiles.length; i++) {
                sb.append(ddFiles[i]);
                if (i < ddFiles.length - 1) {
                    sb.append(", ");
                }
            }
            log.debug(sb.toString());
            
            Arrays.sort(ddFiles, comparator);
            
            sb = new StringBuffer("Runtime files after sort: ");
            for (int i = 0; i < ddFiles.length; i++) {
                sb.append(ddFiles[i]);
                if (i < ddFiles.length - 1) {
                    sb.append(", ");
                }
            }
            log.debug(sb.toString());
        }

        /**
         * Drops directory parts split on slash or backslash, then returns the text from the
         * second-to-last dot. Example: "WEB-INF\sun-web.xml" has only one dot, so the whole name
         * "sun-web.xml" is returned and matches a processingOrder key; "a.b.c" gives ".b.c". A
         * name with no dot is returned whole.
         */
        String getRuntimeFileType(String fileName) {
            String[] parts = fileName.split("[\\\\/]");
            fileName = parts[parts.length - 1];
            int idx1 = fileName.lastIndexOf('.');
            int idx2 = fileName.lastIndexOf('.', idx1 - 1);
            if (idx2 != -1) {
                return fileName.substring(idx2).intern();
            }
            return fileName;
        }
    }

    protected class FileBasedDescriptorList extends DescriptorList {
        /**
         * Keeps the caller's array rather than a copy, sets the count, then sorts it by rank. The
         * ranks run from 1 to 6, so subtracting them cannot overflow.
         */
        public FileBasedDescriptorList(String[] ddFiles) {
            this.ddFiles = ddFiles;
            nrOfDDs = ddFiles.length;

            sortDDs(new Comparator() {
                    public int compare(Object o1, Object o2) {
                        String type1 =
                            getRuntimeFileType((String)o1);
                        String type2 =
                            getRuntimeFileType((String)o2);
                        return ((Integer)processingOrder.get(type1)).intValue() -
                            ((Integer)processingOrder.get(type2)).intValue();
                    }

                    public boolean equals(Object o1, Object o2) {
                        String type1 =
                            getRuntimeFileType((String)o1);
                        String type2 =
                            getRuntimeFileType((String)o2);
                        if (type1 == type2) {
                            return true;
                        }
                        return false;
                    }
                });
        }


        /**
         * Returns the path exactly as given; the caller matches its suffix with endsWith to pick a
         * branch.
         */
        public String getDescriptorName() {
            return (String)ddFiles[currentDDNr];
        }

        /**
         * Opens a buffered stream on the current path; if opening fails the error is logged at
         * debug level and null is returned, so the caller must check for null.
         */
        public InputSource getInputSource() {
            InputSource inputSource = null;
            try {
                inputSource =
                    new InputSource(new BufferedInputStream(new FileInputStream((String)ddFiles[currentDDNr])));
            }
            catch (IOException ex) {
                log.debug("Could not open " + ddFiles[currentDDNr] + ": " + ex.getMessage());
            }
            return inputSource;
        }
    }

    protected class FileHandleDescriptorList extends DescriptorList {
        /**
         * Keeps the caller's FileHandle array and sorts it by rank, deriving each type from
         * FileHandle.toString.
         */
        public FileHandleDescriptorList(FileHandle[] ddFiles) {
            this.ddFiles = ddFiles;
            nrOfDDs = ddFiles.length;

            sortDDs(new Comparator() {
                    public int compare(Object o1, Object o2) {
                        String type1 =
                            getRuntimeFileType(((FileHandle)o1).toString());
                        String type2 =
                            getRuntimeFileType(((FileHandle)o2).toString());
                        return ((Integer)processingOrder.get(type1)).intValue() -
                            ((Integer)processingOrder.get(type2)).intValue();
                    }

                    public boolean equals(Object o1, Object o2) {
                        String type1 =
                            getRuntimeFileType(((FileHandle)o1).toString());
                        String type2 =
                            getRuntimeFileType(((FileHandle)o2).toString());
                        if (type1 == type2) {
                            return true;
                        }
                        return false;
                    }
                });
        }


        /**
         * The FileHandle's toString is used as the name for suffix matching, for logging and for
         * sorting.
         */
        public String getDescriptorName() {
            FileHandle fh =
                (FileHandle)ddFiles[currentDDNr];
            return fh.toString();
        }

        /**
         * Wraps the handle's own input stream; if opening fails the error is logged and null is
         * returned, and the caller's finally closes any stream it got.
         */
        public InputSource getInputSource() {
            InputSource inputSource = null;
            try {
                inputSource =
                    new InputSource(((FileHandle)ddFiles[currentDDNr]).getInputStream());
            }
            catch (IOException ex) {
                log.debug("Could not open " + ((FileHandle)ddFiles[currentDDNr]).toString() + ": " + ex.getMessage());
            }
            return inputSource;
        }
    }

}
