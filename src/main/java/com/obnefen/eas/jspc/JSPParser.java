package com.obnefen.eas.jspc;

import antlr.LLkParser;
import antlr.ParserSharedInputState;
import antlr.RecognitionException;
import antlr.TokenBuffer;
import antlr.TokenStream;
import antlr.TokenStreamException;
import antlr.TokenStreamSelector;
import antlr.collections.impl.BitSet;

import com.obnefen.util.dir.DirHandle;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.xml.parsers.DocumentBuilder;

import org.apache.log4j.Category;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class JSPParser extends LLkParser
       implements JSPParserTokenTypes
 {

/**
 * Log4j Category
 */
private static final Category log = Category.getInstance(JSPParser.class.getName());

/**
 * JSP namespace used both for the root element and for its xmlns:jsp declaration.
 */
static final String JSP_NS = "http://java.sun.com/JSP/Page";

/**
 * The original JspCompiler
 */
protected JspCompiler jspCompiler;

/**
 * Tag libraries and their URIs
 */
protected Map taglibs;

/**
 * The XML Document
 */
protected Document doc;

/**
 * The bottom-most element all others must be added to.
 */
protected Element root;

/**
 * Stacked elements
 */
protected Stack elmStack;

/**
 * The DocumentBuilder
 */
protected DocumentBuilder docBuilder;

/**
 * The TokenStreamSelector
 */
protected TokenStreamSelector selector;

/**
 * The InputProvider
 */
protected InputProvider inputProvider;

/**
 * JSP page encoding, if set
 */
protected String encoding = null;

/**
 * If parsing/generating fails for some reason, this is set to true.
 */
protected boolean failed = false;

/** The root directory */
protected DirHandle rootDir;

/** Statically included files */
protected Set includedFiles;

/**
 * @param jspCompiler
 *            the jspCompiler to set
 */
public void setJspCompiler(JspCompiler jspCompiler) {
    // The taglib map is read from the compiler here, so this must be called before jspspec, which
    // iterates it.
    this.jspCompiler = jspCompiler;
    this.taglibs = jspCompiler.getTaglibs();
}

/**
 * @param docBuilder
 *            the docBuilder to set
 */
public void setDocumentBuilder(DocumentBuilder docBuilder) {
    this.docBuilder = docBuilder;
}

/**
 * @param selector
 *            the selector to set
 */
public void setSelector(TokenStreamSelector selector) {
    this.selector = selector;
}

/**
 * @param inputProvider
 *            the inputProvider to set
 */
public void setInputProvider(InputProvider inputProvider) {
    this.inputProvider = inputProvider;
}

/**
 * @param e
 *            the encoding to set
 */
public void setEncoding(String e) {
    // The encoding may be set again only to the same value, compared ignoring case ("UTF-8" then
    // "utf-8" is accepted). A different value throws.
    if ((this.encoding != null) && !this.encoding.equalsIgnoreCase(e)) {
        throw new IllegalStateException("Encoding already set");
    }
    this.encoding = e;
}

/**
 * @return Returns the encoding.
 */
public String getEncoding() {
    return this.encoding;
}

/**
 * @param includedFiles
 *            The includedFiles to set.
 */
public void setIncludedFiles(Set includedFiles) {
    this.includedFiles = includedFiles;
}

public void setFailed() {
    this.failed = true;
}

public boolean isFailed() {
    return this.failed;
}

/**
 * Errors are logged and recorded in the failed flag instead of being thrown, so callers must check
 * isFailed after parsing.
 */
public void reportError(RecognitionException e) {
    log.error(e.getFilename()
        + ":" + e.getLine()
        + ": " + e.getMessage());
    setFailed();
}

public String getFilename() {
    return "unknown file";
}

/**
 * @param rootDir
 *            the rootDir to set
 */
public void setRootDir(DirHandle rootDir) {
    this.rootDir = rootDir;
}

/**
 * The stack holds the open elements. Root is pushed first, so exactly one entry left at the end
 * means every element was closed.
 */
void pushElm(Element elm) {
    elmStack.push(elm);
}

Element peekElm() {
    return (Element) elmStack.peek();
}

Element popElm() {
    return (Element) elmStack.pop();
}

/**
 * Standard actions whose bodies hold only other actions, so whitespace between these is dropped.
 */
static final Set NO_TEXT_ACTIONS = new HashSet(Arrays.asList(new String[] {
    "include", "forward", "params", "param", "plugin", "invoke", "doBody", "setProperty", "getProperty" }));

/**
 * JSP elements whose text content is kept as it is, not wrapped in jsp:text.
 */
static final Set RAW_TEXT_ELEMENTS = new HashSet(Arrays.asList(new String[] {
    "text", "scriptlet", "expression", "declaration" }));

/**
 * Logs a translation error and marks the parse as failed.
 */
void error(String message, String location) {
    log.error(location + ": " + message);
    setFailed();
}

/**
 * True for "jsp" and the prefixes of the tag libraries declared so far.
 */
boolean isTagPrefix(String prefix) {
    return "jsp".equals(prefix) || taglibs.containsKey(prefix);
}

/**
 * Creates an element of the JSP namespace or of the tag library of its prefix, with the
 * location as jsp:id.
 */
Element createElement(String name, Map attributes, String location) {
    int idx = name.indexOf(':');
    String prefix = idx == -1 ? "" : name.substring(0, idx);
    String uri = "jsp".equals(prefix) ? JSP_NS : (String) taglibs.get(prefix);
    Element elm = doc.createElementNS(uri, name);
    if (attributes != null) {
        for (Iterator it = attributes.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            elm.setAttribute((String) entry.getKey(), (String) entry.getValue());
        }
    }
    elm.setAttributeNS(JSP_NS, "jsp:id", location);
    return elm;
}

/**
 * Template text becomes a jsp:text element, or plain text inside jsp:text and the scripting
 * elements.
 */
void addText(String text, String location) {
    Element parent = peekElm();
    boolean jspParent = JSP_NS.equals(parent.getNamespaceURI());
    if (jspParent && RAW_TEXT_ELEMENTS.contains(parent.getLocalName())) {
        parent.appendChild(doc.createTextNode(text));
        return;
    }
    if (jspParent && NO_TEXT_ACTIONS.contains(parent.getLocalName()) && text.trim().length() == 0) {
        return;
    }
    Element elm = createElement("jsp:text", null, location);
    elm.appendChild(doc.createTextNode(text));
    parent.appendChild(elm);
}

/**
 * kind is "scriptlet", "expression" or "declaration".
 */
void addScripting(String kind, String code, String location) {
    Element elm = createElement("jsp:" + kind, null, location);
    elm.appendChild(doc.createTextNode(code));
    peekElm().appendChild(elm);
}

/**
 * A taglib directive declares its prefix on the root element, with the uri, or for a tagdir
 * the "urn:jsptagdir:" uri; the other directives become jsp:directive.name elements.
 */
void addDirective(String name, Map attributes, String location) {
    if ("taglib".equals(name)) {
        String prefix = (String) attributes.get("prefix");
        String uri = (String) attributes.get("uri");
        if (uri == null && attributes.get("tagdir") != null) {
            uri = "urn:jsptagdir:" + attributes.get("tagdir");
        }
        if (prefix == null || uri == null) {
            error("taglib directive needs a prefix and a uri or tagdir", location);
            return;
        }
        taglibs.put(prefix, uri);
        root.setAttribute("xmlns:" + prefix, uri);
        return;
    }
    peekElm().appendChild(createElement("jsp:directive." + name, attributes, location));
}

void startElement(String name, Map attributes, boolean empty, String location) {
    Element elm = createElement(name, attributes, location);
    peekElm().appendChild(elm);
    if (!empty) {
        pushElm(elm);
    }
}

/**
 * Closes the innermost open element, which must carry the name. If the element has
 * jsp:attribute or jsp:body children, the whitespace between them is dropped.
 */
void endElement(String name, String location) {
    Element elm = peekElm();
    if (elm == root || !name.equals(elm.getTagName())) {
        error("end tag </" + name + "> does not match " + (elm == root ? "any open element" : "<" + elm.getTagName() + ">"), location);
        return;
    }
    popElm();
    NodeList children = elm.getChildNodes();
    boolean hasAttributeOrBody = false;
    for (int i = 0; i < children.getLength(); i++) {
        Node child = children.item(i);
        if (JSP_NS.equals(child.getNamespaceURI())
            && ("attribute".equals(child.getLocalName()) || "body".equals(child.getLocalName()))) {
            hasAttributeOrBody = true;
        }
    }
    for (int i = children.getLength() - 1; hasAttributeOrBody && i >= 0; i--) {
        Node child = children.item(i);
        if (JSP_NS.equals(child.getNamespaceURI()) && "text".equals(child.getLocalName())
            && child.getTextContent().trim().length() == 0) {
            elm.removeChild(child);
        }
    }
}

protected JSPParser(TokenBuffer tokenBuf, int k) {
  super(tokenBuf,k);
  tokenNames = _tokenNames;
}

/**
 * The public constructors default to 3 tokens of lookahead.
 */
public JSPParser(TokenBuffer tokenBuf) {
  this(tokenBuf,3);
}

protected JSPParser(TokenStream lexer, int k) {
  super(lexer,k);
  tokenNames = _tokenNames;
}

public JSPParser(TokenStream lexer) {
  this(lexer,3);
}

public JSPParser(ParserSharedInputState state) {
  super(state,3);
  tokenNames = _tokenNames;
}

	public final Document  jspspec() throws RecognitionException, TokenStreamException {
		 Document  doc = null;
		
		
		// docBuilder and the taglib map must be set before this runs.
		this.doc = doc = docBuilder.newDocument();
		Element root = doc.createElementNS(JSP_NS, "root");
		doc.appendChild(root);
		this.root = root = doc.getDocumentElement();
		root.setAttribute("xmlns:jsp", JSP_NS);
		root.setAttribute("version", "2.0");
		root.setPrefix("jsp");
		// Register taglibs
		for (Iterator it = taglibs.keySet().iterator(); it.hasNext(); ) {
		    String prefix = (String) it.next();
		    String uri = (String) taglibs.get(prefix);
		    root.setAttribute("xmlns:" + prefix, uri);
		}
		elmStack = new Stack();
		pushElm(root);
		
		
		try {      // for error handling
			{
			_loop3:
			do {
				// Only ELEMENT tokens are matched. Any other token ends the loop.
				if ((LA(1)==ELEMENT)) {
					match(ELEMENT);
				}
				else {
					break _loop3;
				}
				
			} while (true);
			}
			// More than one entry means an element was opened and never closed. Only the innermost
			// one is reported.
			if (elmStack.size() != 1) {
			    log.error("unterminated jsp element " + popElm());
			    setFailed();
			}
		}
		catch ( RecognitionException ex) {
			
			// On a recognition error, skip the bad token and resync to EOF. The partial document
			// is still returned, with failed set.
			reportError(ex);
			consume();
			consumeUntil(_tokenSet_0);
		}
		return doc;
	}
	
	
	/**
	 * Indexed by token type, so the order must match the numbers in JSPParserTokenTypes.
	 */
	public static final String[] _tokenNames = {
		"<0>",
		"EOF",
		"<2>",
		"NULL_TREE_LOOKAHEAD",
		"ELEMENT",
		"DIRECTIVE",
		"SCRIPTLET",
		"SCRIPTLET_BODY",
		"DECLARATION",
		"DECLARATION_BODY",
		"EXPRESSION",
		"EXPRESSION_BODY",
		"SCRIPTING_PART",
		"ACTION",
		"ATTRIBUTE_LIST",
		"PAGE_ATTRIBUTE_LIST",
		"COMMENT",
		"WS",
		"IGNORE",
		"STRING",
		"SINGLE_QUOTE_ESC",
		"DOUBLE_QUOTE_ESC",
		"IDENT"
	};
	
	private static final long[] mk_tokenSet_0() {
		// 2L has only bit 1 set, which is token type 1 (EOF), so error recovery skips to the end
		// of input.
		long[] data = { 2L, 0L};
		return data;
	}
	public static final BitSet _tokenSet_0 = new BitSet(mk_tokenSet_0());
	
	}
