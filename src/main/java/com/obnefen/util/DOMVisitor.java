package com.obnefen.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Category;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Walks a DOM tree and, for each element, invokes the visit methods found for
 * it by (against JAVA conventions) naming the method after the element:
 * "visitMyelement(Element e)", where myelement is an element in the XML file.
 * Each element is handled before its children are visited.
 */
public abstract class DOMVisitor
{
    private static final Category log = Category.getInstance(DOMVisitor.class.getName());

    protected Document document;

    /**
     * Elements whose visit methods have already run. A handler may call visit on a descendant
     * itself; that descendant's methods then do not run again when the walk reaches it.
     */
    protected Set visitedElements = new HashSet();
    protected int visitedElementsCount = 0;

    /**
     * The visitMethodObjects for a given namespace. The namespaceURI keys the
     * objects in this map and its value is the object. Visit methods on these
     * objects are looked up by the local name of the element.
     */
    protected Map namespace2visitMethodObjectsMap = new HashMap();

    /**
     * The visitMethodObjects contain several classes exposing visit[Something]
     * methods. The [Something] is calculated from the tag name, and all
     * visitMethodObjects in this list are searched for a matching method;
     * every match is invoked.
     */
    protected List visitMethodObjectsList = new ArrayList();

    /**
     * One object per namespace URI; adding another for the same URI replaces the previous one. The
     * URI must not be null, because tag2method calls equals on each key.
     */
    public void addVisitMethodObject(String namespaceURI, Object visitMethodObject)
    {
        namespace2visitMethodObjectsMap.put(namespaceURI, visitMethodObject);
    }

    /**
     * Adding the same object twice does not make it run twice, since found methods are keyed by
     * Method.
     */
    public void addVisitMethodObject(Object visitMethodObject)
    {
        visitMethodObjectsList.add(visitMethodObject);
    }

    /**
     * Triggers the visit of the document root element
     */
    public void visitDocument()
    {
        // setDocument must be called first.
        visit(document.getDocumentElement());
    }

    /**
     * set the document to be parsed.
     */
    public void setDocument(Document document)
    {
        this.document = document;
    }

    public Document getDocument()
    {
        return document;
    }

    // ----- Static helper methods for locating XML nodes and getting data out of them ------
    /**
     * @return String containing the trimmed raw XML text of the
     * <code>name</code> child node of <code>element</code>.
     */
    public static String getTextChildTrim(Element element, String name)
    {
        // A missing child gives null; a present child gives its trimmed text.
        String result = getTextChild(element, name);
        if (result == null)
            return result;
        return result.trim();
    }

    /**
     * @return String containing the raw XML text of the
     * <code>name</code> child node of <code>element</code>.
     */
    public static String getTextChild(Element element, String name)
    {
        // Only direct children are searched, and the first element whose qualified node name
        // equals name is used. Only its TEXT_NODE children are joined, so CDATA sections and
        // nested elements contribute nothing. Gives null when no such child exists and "" when it
        // is empty.
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++)
        {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE &&
                child.getNodeName().equals(name))
            {
                StringBuffer result = new StringBuffer();
                NodeList grandChildren = child.getChildNodes();
                for (int j = 0; j < grandChildren.getLength(); j++)
                {
                    Node grandChild = grandChildren.item(j);
                    if (grandChild.getNodeType() == Node.TEXT_NODE)
                        result.append(grandChild.getNodeValue());
                }
                return result.toString().trim().intern();
            }
        }
        return null;
    }

    /**
     * Matches on the qualified node name, as getTextChild does.
     */
    public static boolean getPresenseChild(Element element, String name)
    {
        NodeList children = element.getChildNodes();

        for (int i = 0; i < children.getLength(); i++)
        {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE &&
                child.getNodeName().equals(name))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * @return String containing the raw XML text of the element.
     */
    public static String getText(Element element)
    {
        // Only the first child node is read. For <a>x<b/>y</a> the result is "x", and when the
        // first child is an element the result is "".
        Node n = element.getFirstChild();
        if (n == null)
            return "";

        String s = n.getNodeValue();
        if (s == null)
            return "";

        return s;
    }

    /**
     * @return String containing the trimmed raw XML text of the element.
     */
    public static String getTextTrim(Element element)
    {
        // Same as getText, but trimmed and interned.
        Node n = element.getFirstChild();
        if (n == null)
            return "";

        String s = n.getNodeValue();
        if (s == null)
            return "";

        return s.trim().intern();
    }

    /**
     * Gives one untrimmed entry per direct text or CDATA child, in document order. Whitespace
     * between elements also yields entries; an element with no text children gives an empty array.
     */
    public static String[] getCData(Element element)
    {
        ArrayList resultList = new ArrayList();
        NodeList nl = element.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++)
        {
            Node child = nl.item(i);
            int nodeType = child.getNodeType();
            if (nodeType == Node.CDATA_SECTION_NODE
                || nodeType == Node.TEXT_NODE)
            {
                resultList.add(child.getNodeValue().intern());
            }
        }
        String[] result = new String[resultList.size()];
        resultList.toArray(result);

        return result;
    }

    /**
     * @return The first <code>element</code>s child of <code>element</code>
     * with tag <code>name</code>. If no such children exists the method
     * returns <code>null</code>.
     */
    public static Element getChild(Element element, String name)
    {
        // Compares the qualified node name, so "x:item" does not match "item".
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++)
        {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE &&
                child.getNodeName().equals(name))
            {
                return (Element) child;
            }
        }
        return null;
    }

    /**
     * @return The first <code>element</code>s child of <code>element</code>
     * with the given namespace and local name. If no such children exists the
     * method returns <code>null</code>.
     */
    public static Element getChild(Element element,
                                   String namespaceURI,
                                   String localName)
    {
        // namespaceURI must not be null. Children without a namespace never match, and the prefix
        // is ignored.
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++)
        {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE &&
                namespaceURI.equals(child.getNamespaceURI()) &&
                localName.equals(child.getLocalName()))
            {
                return (Element) child;
            }
        }
        return null;
    }

    /**
     * @return Element[] array of all Element children of <code>element</code>
     * with tag <code>name</code>
     */
    public static Element[] getChildren(Element element, String name)
    {
        NodeList children = element.getChildNodes();
        ArrayList resultList = new ArrayList();
        for (int i = 0; i < children.getLength(); i++)
        {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE &&
                child.getNodeName().equals(name))
            {
                resultList.add(child);
            }
        }
        Element[] result = new Element[resultList.size()];
        resultList.toArray(result);
        return result;
    }

    /**
     * @return Element[] array of all Element children of <code>element</code>
     * with the given namespace and local name
     */
    public static Element[] getChildren(Element element,
                                        String namespaceURI,
                                        String localName)
    {
        NodeList children = element.getChildNodes();
        ArrayList resultList = new ArrayList();
        for (int i = 0; i < children.getLength(); i++)
        {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE &&
                namespaceURI.equals(child.getNamespaceURI()) &&
                localName.equals(child.getLocalName()))
            {
                resultList.add(child);
            }
        }
        Element[] result = new Element[resultList.size()];
        resultList.toArray(result);
        return result;
    }

    /**
     * @return Element[] array of all Element children of <code>element</code>
     */
    public static Element[] getChildren(Element element)
    {
        NodeList children = element.getChildNodes();
        ArrayList resultList = new ArrayList();
        for (int i = 0; i < children.getLength(); i++)
        {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE)
                resultList.add(child);
        }
        Element[] result = new Element[resultList.size()];
        resultList.toArray(result);
        return result;
    }

    /**
     * @return String[] array of the trimmed textual content of all Element
     * children of <code>element</code> with tag <code>name</code>.
     */
    public static String[] getTextChildren(Element element, String name)
    {
        NodeList children = element.getChildNodes();
        ArrayList resultList = new ArrayList();
        for (int i = 0; i < children.getLength(); i++)
        {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE &&
                child.getNodeName().equals(name))
            {
                // Each matching child must have a child node; an empty element such as <item/>
                // gives a NullPointerException here. Only that first child's value is used.
                resultList.add(child.getFirstChild().getNodeValue().
                               trim().intern());
            }
        }
        String[] result = new String[resultList.size()];
        resultList.toArray(result);
        return result;
    }

    /**
     * @return Element of the parent of <code>element</code>, supposing the is
     * one for now.
     */
    public static Element getParent(Element element)
    {
        // For the document element the parent is the Document, and the cast throws
        // ClassCastException.
        return (Element) element.getParentNode();
    }

    /**
     * @return the node name of the parent of <code>element</code>, supposing
     * there is one for now.
     */
    public static String getParentName(Element element)
    {
        // For the document element this is "#document".
        return element.getParentNode().getNodeName();
    }

    /**
     * @return HashMap map containing the attribute names and values of the
     * Element element.
     */
    public static HashMap getAttributes(Element element)
    {
        HashMap attributeMap = new HashMap();
        NamedNodeMap namedNodeMap = element.getAttributes();
        int length = namedNodeMap.getLength();
        for (int i = 0; i < length; i++)
        {
            Attr attr = ((Attr) namedNodeMap.item(i));
            attributeMap.put(attr.getName(), attr.getValue());
        }
        return attributeMap;
    }

    /**
     * @return this method returns the value of the attribute, which is
     * resolved through a namedNodeMap.
     */
    public static String getAttribute(Element element, String name)
    {
        // Gives null both when the attribute is absent and when the node has no attribute map.
        // Element.getAttribute would give "" for an absent attribute.
        NamedNodeMap namedNodeMap = element.getAttributes();

        if (namedNodeMap == null)
            return null;

        Attr attr = (Attr) (namedNodeMap.getNamedItem(name));

        if (attr == null)
            return null;

        return attr.getValue();
    }

    /**
     * This table maps namespace URIs to the methods of this object that
     * handle elements in that namespace.
     */
    protected HashMap namespaceHandlers = new HashMap();

    /**
     * Calculates the method name that should visit the specified XML tag. This
     * is done by concatenating <code>visit</code> and the capitalized tag name;
     * each '-' is dropped and the following character capitalized. A colon
     * (':') is replaced by a dollar sign ('$') and a dot ('.') by an
     * underscore ('_'). Example: the tag <code>my:CustomTag</code> gives the
     * method name <code>visitMy$CustomTag</code>.
     *
     * @param tagName the name of the DOM XML tag
     */
    protected String calculateMethodName(String tagName)
    {
        // Example of the '-' rule: "my-tag.name" gives "visitMyTag_name". The tag must be
        // non-empty and must not end with '-' or contain "--". Otherwise charAt or substring
        // throws StringIndexOutOfBoundsException.
        int lower = 0;
        StringBuffer sbuf = new StringBuffer("visit");
        for (;;)
        {
            int idx = tagName.indexOf('-', lower);
            int upper = (idx == -1 ? tagName.length() : idx);
            sbuf.append(Character.toUpperCase(tagName.charAt(lower)));
            sbuf.append(tagName.substring(lower + 1, upper));
            lower = upper + 1;
            if (idx == -1)
            {
                break;
            }
        }

        String methodName = sbuf.toString();
        // These replacements run after capitalization, so the character after ':' keeps its case:
        // "my:tag" gives "visitMy$tag".
        methodName = methodName.replace(':', '$');
        methodName = methodName.replace('.', '_');
        return methodName;
    }

    /**
     * Finds the non-null methods to visit the tag. Visitor objects are added
     * through <code>addVisitMethodObject(Object)</code> and
     * <code>addVisitMethodObject(String, Object)</code>; namespace handlers on
     * this object are set with
     * <code>registerHandler(String namespaceURI, Method m)</code>.
     *
     * @param tag the DOM XML tag for which we are searching the methods
     *
     * @return a Map containing the methods for the given tag. The key is
     * the method and the value is the object on which the method should be
     * invoked.
     */
    protected Map tag2method(Element tag)
    {
        String tagName = null;
        String methodName = null;
        int idx = 0;

        // Keyed by Method, so invocation order follows HashMap iteration, not registration order.
        Map returnMap = new HashMap();

        // -- search the visitMethodObjectsList for methods named after the full tag name
        if (visitMethodObjectsList.size() > 0)
        {
            // List objects are searched by the full qualified tag name, prefix included.
            tagName = tag.getTagName();
            methodName = calculateMethodName(tagName);
            idx = tagName.indexOf(':');
            String tagPrefix = ((idx != -1) ? tagName.substring(0, idx + 1) : null);

            // -- iterate all possible class library objects for methods that
            //    can handle this tag
            Iterator iter = visitMethodObjectsList.iterator();
            while (iter.hasNext())
            {
                Object element = iter.next();
                Method method = findMethodOnObject(element, methodName);
                if (method != null)
                {
                    // Method equality ignores the target object. If two list objects share a
                    // class, only the last one found is invoked.
                    returnMap.put(method, element);
                }
            }

        }

        String namespaceURI = tag.getNamespaceURI();

        // -- search the objects registered for the tag's namespace, by local name
        if (namespace2visitMethodObjectsMap.size() > 0)
        {
            Iterator iter = namespace2visitMethodObjectsMap.keySet().iterator();
            while (iter.hasNext())
            {
                String storedNamespace = (String) iter.next();
                // Elements with a null namespace URI never match here. The method name comes from
                // the local name only.
                if (storedNamespace.equals(namespaceURI))
                {
                    methodName = calculateMethodName(tag.getLocalName());

                    String tagPrefix = tag.getPrefix();
                    Object element = namespace2visitMethodObjectsMap.get(storedNamespace);
                    Method method = findMethodOnObject(element, methodName);
                    if (method != null)
                    {
                        returnMap.put(method, element);
                    }
                }
            }
        }

        // -- the next operation merely merges the namespace handler methods with other methods.
        if (namespaceURI != null)
        {
            // The handler is invoked on this visitor, so the registered Method must belong to this
            // object's class or a supertype and take a single Element.
            Method handler = getHandler(namespaceURI);
            if (handler != null)
            {
                returnMap.put(handler, this);
            }
        }

        return returnMap;
    }

    /**
     * Returns null if no such method exists on the visitMethodObject
     *
     * @param visitMethodObject object on which to call the visit method
     * @param methodName name of the method to call
     *
     * @return the method, null if method was not found
     */
    protected Method findMethodOnObject(Object visitMethodObject,
                                        String methodName)
    {
        try
        {
            Class objectClass = visitMethodObject.getClass();

            // getMethod finds only public methods, inherited ones included, whose one parameter is
            // exactly Element. A visitXxx(Node) method is not found.
            Method result = objectClass.getMethod(methodName,
                                                  (new Class[]
                                                   {
                                                       Element.class
                                                   }));

            return result;
        }
        catch (NoSuchMethodException nsme)
        {
            return null;
        }
    }

    /**
     * Optional Used to register handlers for namespaces. When registering a
     * handler for a DOM XML tag: The URL should be the same as the url used in
     * the xmlns:name
     *
     * @param namespaceURI the name of the namespace that this handler will be
     * registered under
     * @param method the method to register as a handler for the namespace
     * @see #getHandler(String)
     */
    public void registerHandler(String namespaceURI, Method method)
    {
        if (log.isDebugEnabled())
        {
            log.debug("registerHandler(\"" + namespaceURI +
                      "\", " + method.getName() + ")");
        }
        // One handler per namespace URI; registering again replaces it.
        namespaceHandlers.put(namespaceURI, method);
    }

    /**
     * Returns the method for the URL, if it exists, otherweise
     * <code>null</code>.
     *
     * @param namespaceURI the name of the namespace that we want to handle
     *
     * @see #registerHandler(String,Method)
     */
    public Method getHandler(String namespaceURI)
    {
        if (log.isDebugEnabled())
        {
            log.debug("getHandler(\"" + namespaceURI + "\")");
        }
        return (Method) namespaceHandlers.get(namespaceURI);
    }

    /**
     * Visit element and then visit children recursively
     *
     * @param element element at which to continue recursive parsing of tree
     */
    protected void visit(Element element)
    {
        /*
         * first we check that we have not visited this element
         * before. Visited elements are marked and not handled again.
         */
        if (visitedElements.contains(element) == false)
        {
            // The element is marked before its methods run, so a handler that calls visit on its
            // own element does not run itself again.
            visitedElements.add(element);

            Map methodObjectMap = tag2method(element);

            Iterator iter = methodObjectMap.keySet().iterator();
            if (iter.hasNext())
            {
                while (iter.hasNext())
                {
                    Method method = (Method) iter.next();
                    if (method != null)
                    {
                        Object obj = methodObjectMap.get(method);
                        try
                        {
                            if (log.isDebugEnabled())
                            {
                                log.debug("Invoking " + obj.getClass().getName() + "." +
                                          method.getName() + " (<" +
                                          element.getTagName() + ">)");
                            }
                            method.invoke(obj, new Object[] { element });
                        }
                        catch (InvocationTargetException ex)
                        {
                            // Unchecked exceptions from a visit method propagate and end the walk.
                            // Checked exceptions and Errors are logged, and the walk continues
                            // with the next method.
                            if (ex.getTargetException() instanceof RuntimeException)
                            {
                                throw(RuntimeException) ex.getTargetException();
                            }
                            else
                            {
                                log.error("InvocationTargetException visiting element " +
                                          element.getTagName() + ": ",
                                          ex.getTargetException());
                            }
                        }
                        catch (IllegalAccessException ex)
                        {
                            // Raised, for instance, when the visitor class is not public. It is
                            // logged and the walk goes on.
                            log.error("Got IllegalAccessException for method " +
                                      method + " on object of type " +
                                      obj.getClass().getName());
                        }
                    }
                }
            }
            else
            {
                // Runs only when no method at all was found; the children are still visited
                // afterwards.
                visitUnhandledElement(element);
            }
        }

        /*
         * whether the element has been visited, it might have children
         * unvisited
         */
        visitChildren(element);
    }

    /**
     * Called if no handler for the elemet is found.  We log the skipping
     * action at debug level. The method exists such that we can override the
     * logging behaviour.
     */
    protected void visitUnhandledElement(Element element)
    {
        if (log.isDebugEnabled())
        {
            log.debug("Skipping <" + element.getTagName() + ">");
        }
    }

    /**
     * Visits all Element children of <code>element</code>.
     */
    public void visitChildren(Element element)
    {
        // -- visit children
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++)
        {
            Node child = children.item(i);
            // Only element children are visited; text, comments and processing instructions are
            // skipped.
            if (child.getNodeType() == Node.ELEMENT_NODE)
                visit((Element) child);
        }
    }
}
