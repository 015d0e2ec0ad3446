/*
 * Checks the XML view that the JSP front end builds from pages in standard syntax. parse feeds a
 * page's UTF-8 bytes to Jsp2Dom.jsp2Dom, and view flattens the resulting DOM into a compact string
 * for comparison. The tests cover how directives, scripting elements, template text and actions
 * are translated, the dropping of whitespace between actions, and a null document for malformed
 * pages.
 */
package com.obnefen.eas.jspc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.util.HashSet;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The XML view JSPLexer and JSPParser build from pages in standard syntax.
 */
class JSPLexerTest {

    /**
     * A null Document is the failure result, which the malformed-page test asserts.
     */
    static Document parse(String page) throws Exception {
        return Jsp2Dom.jsp2Dom(new ByteArrayInputStream(page.getBytes("UTF-8")), null, "p.jsp", new JspCompiler(null), new HashSet());
    }

    /**
     * The elements below the root as name{attributes}(content), without the jsp:id locations.
     */
    static String view(Node node) {
        StringBuffer sb = new StringBuffer();
        // Recurses depth-first; text and other non-element nodes are appended as their raw value.
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                sb.append(((Element) child).getTagName());
                NamedNodeMap attributes = child.getAttributes();
                for (int i = 0; i < attributes.getLength(); i++) {
                    // jsp:id is skipped because its value depends on where the construct sits in
                    // the page.
                    if (!"jsp:id".equals(attributes.item(i).getNodeName())) {
                        sb.append('{').append(attributes.item(i).getNodeName()).append('=').append(attributes.item(i).getNodeValue()).append('}');
                    }
                }
                // An element with no children still shows as "()", for example
                // jsp:param{name=n}{value=v}().
                sb.append('(').append(view(child)).append(')');
            } else {
                sb.append(child.getNodeValue());
            }
        }
        return sb.toString();
    }

    @Test
    void eachConstructBecomesItsXmlViewElement() throws Exception {
        Document doc = parse("<%@ taglib prefix=\"x\" uri=\"urn:x\" %><%-- gone --%><%@ page import=\"java.util.*\" %>"
            + "<%! int i; %><% i++; %><%= i %>a <\\% b<x:tag v=\"<%= i %>\" w='q\\'s'>${i}</x:tag><y:tag/>");
        // The taglib directive turns into an xmlns:x attribute on the root rather than an element,
        // which is why neither it nor the JSP comment appears in the expected view.
        assertEquals("urn:x", doc.getDocumentElement().getAttribute("xmlns:x"));
        // Traced: <\% becomes literal <% in the text, the request-time attribute <%= i %> is kept
        // as %= i %, \' inside a single-quoted value becomes ', and y:tag, whose prefix has no
        // taglib, stays template text.
        assertEquals("jsp:directive.page{import=java.util.*}()jsp:declaration( int i; )jsp:scriptlet( i++; )"
            + "jsp:expression( i )jsp:text(a <% b)x:tag{v=%= i %}{w=q's}(jsp:text(${i}))jsp:text(<y:tag/>)",
            view(doc.getDocumentElement()));
        // The x:tag element is bound to the namespace that the taglib directive declared.
        assertEquals("urn:x", doc.getDocumentElement().getElementsByTagName("x:tag").item(0).getNamespaceURI());
    }

    @Test
    void whitespaceBetweenActionsIsDropped() throws Exception {
        // The newline and space between actions are dropped, but the leading space in the jsp:body
        // content " b" is kept.
        Document doc = parse("<jsp:include page=\"a.jsp\">\n <jsp:param name=\"n\" value=\"v\"/>\n</jsp:include>"
            + "<jsp:element name=\"e\">\n <jsp:attribute name=\"a\">1</jsp:attribute>\n <jsp:body> b</jsp:body>\n</jsp:element>");
        assertEquals("jsp:include{page=a.jsp}(jsp:param{name=n}{value=v}())"
            + "jsp:element{name=e}(jsp:attribute{name=a}(jsp:text(1))jsp:body(jsp:text( b)))",
            view(doc.getDocumentElement()));
    }

    @Test
    void malformedPagesGiveNoDocument() throws Exception {
        // The four pages hold an unterminated scriptlet, an unclosed action, a mismatched end tag
        // and an unquoted attribute value.
        assertNull(parse("<% int x = 1;"));
        assertNull(parse("<jsp:useBean id=\"b\" class=\"B\">"));
        assertNull(parse("<jsp:useBean id=\"b\" class=\"B\"></jsp:include>"));
        assertNull(parse("<jsp:include page=a.jsp/>"));
    }
}
