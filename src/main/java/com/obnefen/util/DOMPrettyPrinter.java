package com.obnefen.util;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Serializes a DOM element tree as XML text. Each element is written with its attributes, the
 * value of its first child node as text, and then its element children. No other child nodes are
 * written.
 */
public class DOMPrettyPrinter
{
    String indent = "";

    /// this can be set to "\r" or "\n" or "\r\n" if line seperation is desired
    String elementSeparator = "";

    public DOMPrettyPrinter()
    {
    }

    /**
     * Constructs a prettyprinter which will use the specified string for
     * indentation and the specified string as separator after each element.
     *
     * An typical use of this would be using DOMPrettyPrinter("   ", "\n") to
     * use three spaces as indentation and newline as element seperator.
     */
    public DOMPrettyPrinter(String indent, String elementSeparator)
    {
        this.indent = indent;
        this.elementSeparator = elementSeparator;
    }

    /**
     * Writes out the document, starting at its root element, in an XML format.
     */
    public void prettyPrint(Document document, Writer writer)
        throws IOException
    {
        Element rootElement = document.getDocumentElement();
        prettyPrint(rootElement, writer, 0);
    }

    public void prettyPrint(Element element, Writer writer)
        throws IOException
    {
        prettyPrint(element, writer, 0);
    }

    /**
     * indentLevel counts nesting depth. The indent string is repeated that many times before the
     * opening tag.
     */
    void prettyPrint(Element element, Writer writer, int indentLevel)
        throws IOException
    {
        writeIndent(writer, indentLevel);
        writer.write('<');
        writer.write(element.getNodeName());

        // write out attributes
        Map attributes = getAttributes(element);
        // Attribute order follows HashMap iteration, not document order.
        Iterator itor = attributes.entrySet().iterator();
        while (itor.hasNext())
        {
            Map.Entry entry = (Map.Entry)itor.next();
            writer.write(' ');
            writer.write((String)entry.getKey());
            writer.write("=\"");

            // escape attribute string
            String value = (String)entry.getValue();
            // '&' must be replaced first, or the '&' of "&quot;" and "&lt;" would be escaped a
            // second time. Example: a"b&c becomes a&quot;b&amp;c.
            value = value.replaceAll("&", "&amp;"); // This is how & is escaped
            value = value.replaceAll("\"", "&quot;"); // This is how " is escaped
            value = value.replaceAll("<", "&lt;"); // make XML validating parsers happy

            writer.write(value);
            writer.write('"');
        }

        String text = getText(element);
        Element[] children = getChildren(element);
        // An element with no element children and empty text is written self-closing, e.g. <br/>.
        if (children.length == 0 && (text == null || text.length() == 0))
            writer.write("/>");
        else
        {
            writer.write('>');

            if (text != null && text.length() != 0)
            {
                // text containing markup characters is wrapped in a CDATA block
                if (text.indexOf('<') != -1 || text.indexOf('&') != -1)
                {
                    writer.write("<![CDATA[");

                    /*
                     * CDATA section cannot contain "]]>", that would terminate the block.
                     * Instead we can cut the CDATA block into two partial blocks, with the offending token, ]]>, split in-between them.
                     * This works:
                     * <code><![CDATA[mystring ]]]]><![CDATA[> awef]]></code>
                     */
                    text = text.replaceAll("\\x5d\\x5d>", "]]]]><![CDATA[>");
                    writer.write(text);
                    writer.write("]]>");
                }
                else
                    writer.write(text);
            }

            if (children.length != 0)
            {
                for (int i = 0; i < children.length; i++)
                {
                    // The separator comes before each child and once more before the closing tag.
                    // With "\n" the closing tag therefore starts its own line at the parent's
                    // indent. The root element gets no separator before or after it.
                    writer.write(elementSeparator);
                    prettyPrint(children[i], writer, indentLevel + 1);
                }
                writer.write(elementSeparator);
                writeIndent(writer, indentLevel);
            }

            writer.write("</");
            writer.write(element.getNodeName());
            writer.write('>');
        }
    }

    /**
     * Example: indent "   " at level 2 writes six spaces.
     */
    void writeIndent(Writer writer, int indentLevel)
        throws IOException
    {
        for (int i = 0; i < indentLevel; i++)
            writer.write(indent);
    }

    /**
     * @return String containing the raw XML text of the element.
     */
    public static String getText(Element element)
    {
        Node n = element.getFirstChild();
        if (n == null)
            return "";

        String s = n.getNodeValue();
        if (s == null)
            return "";

        // The result is interned, so equal texts share one String instance.
        return s.intern();
    }

    /**
     * @return Element[] array of all Element children of element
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
     * @return HashMap map containing the attribute names and values of the
     *         Element element.
     */
    public static HashMap getAttributes(Element element)
    {
        HashMap attributeMap = new HashMap();
        NamedNodeMap namedNodeMap = element.getAttributes();
        int length = namedNodeMap.getLength();
        for (int i = 0; i < length; i++)
        {
            Attr attr = ((Attr)namedNodeMap.item(i));
            attributeMap.put(attr.getName(), attr.getValue());
        }
        return attributeMap;
    }
}
