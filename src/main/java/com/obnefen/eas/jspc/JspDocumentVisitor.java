package com.obnefen.eas.jspc;

import com.obnefen.util.DOMPrettyPrinter;
import com.obnefen.util.DOMVisitor;
import com.obnefen.util.dir.DirHandle;
import com.obnefen.util.dir.FileHandle;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.jsp.tagext.PageData;
import javax.servlet.jsp.tagext.TagLibraryValidator;
import javax.servlet.jsp.tagext.ValidationMessage;

import org.apache.log4j.Category;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Visits a JSP document in XML syntax and feeds its contents to a JspGenerator.
 */
public class JspDocumentVisitor extends DOMVisitor {
    static final Category log = Category.getInstance(JspDocumentVisitor.class.getName());

    JspGenerator sg;
    String jspFilename;

    HashMap taglibs;

    /**
     * Namespace URIs whose validator has already run.
     */
    HashSet invokedTaglibValidators = new HashSet();

	/**
	 * Local names of JSP-namespace elements accepted as the parent of jsp:body.
	 */
	static Set tagsAcceptingBody;

	static {
		tagsAcceptingBody = new HashSet();
		tagsAcceptingBody.add("useBean");
		tagsAcceptingBody.add("element");
		tagsAcceptingBody.add("root");
		tagsAcceptingBody.add("fallback");
		tagsAcceptingBody.add("params");
		tagsAcceptingBody.add("plugin");

    }

    /**
     * The JSP namespaces are mapped to this visitor up front, before any xmlns attribute has been
     * seen.
     */
    public JspDocumentVisitor(Document document, JspGenerator sg, String jspFilename) {
        this.sg = sg;
        this.setDocument(document);
        this.jspFilename = jspFilename;

        // The namespace haven't been mapped yet, so we set the
        // standard namespace visitor to ourself.
        addVisitMethodObject("http://java.sun.com/JSP/Page", this);
        addVisitMethodObject("http://java.sun.com/jsp_1_2", this);
    }

    public void setTaglibs(HashMap taglibs) {
        // The copy is shallow. Entries added to the caller's map afterwards are not seen here.
        this.taglibs = (HashMap) taglibs.clone();
    }

    /**
     * Scans every element for xmlns: declarations. Each non-JSP namespace is added as a tag
     * library, gets its validator run and is mapped to visitCustomTag.
     */
    public void visit( Element elm ) {
        HashMap attributes = getAttributes(elm);

        Set s = attributes.keySet();
        String[] keys = new String[s.size()];
        s.toArray(keys);
        for( int i = 0; i < keys.length; i++ ) {
            String namespaceURI = (String) attributes.get(keys[i]);
            if( keys[i].startsWith( "xmlns:" )) {
                // Strips the six characters of "xmlns:", e.g. "xmlns:c" gives prefix "c".
                String prefix = keys[i].substring(6);

                // Exclude standard namespace from custom processing
                if( !"http://java.sun.com/JSP/Page".equals( namespaceURI ) &&
                        !"http://java.sun.com/jsp_1_2".equals( namespaceURI ) ) {

                    try {
                        if( log.isDebugEnabled()) {
                            log.debug( "prefix:[" + prefix + "], value:[" + namespaceURI + "], jspFilename:[" + jspFilename + "]");
                        }

                        TagLibraryInfoImpl info = sg.addTagLibrary( prefix, namespaceURI, jspFilename );
                        if( info != null ) {
                            TagLibraryValidator validator = info.getTagLibraryValidator();
                            // Each validator runs at most once per namespace URI for this visitor,
                            // even when the same URI is declared again on other elements.
                            if( validator != null && !invokedTaglibValidators.contains(namespaceURI)) {
                                invokedTaglibValidators.add(namespaceURI);

                                // Validators see the whole owner document, not just this element,
                                // serialized as UTF-8 with an XML declaration. Every call to
                                // getInputStream serializes it again from the current DOM.
                                PageData pageData = new PageData() {
                    				public InputStream getInputStream() {
                    					ByteArrayOutputStream	os = new ByteArrayOutputStream();
                    				    try {
                                            Writer  osWriter = new OutputStreamWriter( os, "UTF-8" );
                                			Writer  writer = osWriter;
                    				        // With debug on, the document is first written to a
                    				        // StringWriter so it can be logged, then copied to
                    				        // osWriter. Otherwise it goes straight to osWriter.
                    				        if( log.isDebugEnabled()) {
                    				            writer = new StringWriter();
                    				        }
                    						writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
                                            DOMPrettyPrinter    prettyPrinter = new DOMPrettyPrinter();
                                            prettyPrinter.prettyPrint( elm.getOwnerDocument(), writer );
                                            if( log.isDebugEnabled()) {
    						                  String data = writer.toString();
    						                  log.debug( "Page data:\n" + data );
    						                  osWriter.write( data );
                                            }
						                  // Closing osWriter flushes its buffered bytes into os,
						                  // so it must happen before toByteArray below. If an
						                  // IOException occurs, the stream returned holds whatever
						                  // bytes were written by then, possibly none.
						                  osWriter.close();
                    				    }
                    				    catch( IOException ex) {
                    				        log.error( "Unexpected exception", ex );
                    				    }
                    				    return new ByteArrayInputStream( os.toByteArray() );
                    				}
                				};
                				// Validation messages are only logged; translation continues
                				// whatever the validator reports.
                				ValidationMessage[] messages =  validator.validate(prefix, namespaceURI, pageData );
                   				if( messages != null ) {
                   				    for( int j = 0; j < messages.length; j++ ) {
                   				        log.error( "Validation error for taglibrary \"" + namespaceURI +
                                            "\": " + messages[j].getMessage());
                   				    }
                   				}
                            }
                        }

                        // getMethod finds only public methods, so visitCustomTag must stay public
                        // for every tag of this namespace to be routed to it.
                        Method method = getClass().getMethod("visitCustomTag", new Class[] { Element.class });
                        registerHandler( namespaceURI, method );
                    }
                    catch( Exception ex ) {
                        log.error( "Exception adding taglibrary", ex );
                        // Any failure while adding the tag library ends the visit. The message is
                        // kept, but the original exception appears only in the log.
                        throw new IllegalStateException( "Exception adding taglibrary" );
                    }
                }
            }
        }

        // Namespace handlers are registered before delegating, so a prefix declared on this
        // element is already mapped when the element itself and its children are dispatched.
        super.visit( elm );
    }

    public void visitRoot( Element elm ) {
        if( log.isDebugEnabled()) log.debug( "Visiting jsp:root");

        // Check that the root only occurs at the document level
        Node parent = elm.getParentNode();
        // At the top of the document, the parent is the Document node. An element parent means
        // jsp:root is nested, which is logged and otherwise ignored.
        if( parent.getNodeType() == Node.ELEMENT_NODE ) {
            // TODO This is best handled by schema validation
            log.error( "jsp:root only allowed as the root element" );
        }

        Map attributes = getTagAttributes(elm);
        String version = (String) attributes.get( "version" );

        // TODO Check that the xmlns:jsp attribute, if specified, is equal to the jsp standard namespace
        if( version != null ) {
            // Only "1.2" and "2.0" are accepted. Any other value, or a missing one, is logged and
            // processing goes on.
            if( !"1.2".equals(version) && !"2.0".equals(version) ) {
                // TODO This is best handled by schema validation
                log.error( "Invalid value for jsp:root attribute \"version\": " + version );
            }
        }
        else {
            log.error( "Attribute \"version\" must be specified for jsp:root" );
        }
    }

	/** Handle page directive
	  */
	public void visitDirective_page(Element elm) {
        // no visitNestedChildren
		Map attributes = getTagAttributes(elm);
        Set s = attributes.keySet();
        String[] keys = new String[s.size()];
        s.toArray(keys);
        for( int i = 0; i < keys.length; i++ ) {
            String value = (String) attributes.get(keys[i]);
			// Namespace declarations and jsp:id are not passed on as page directive settings.
			if (!keys[i].startsWith( "xmlns:") && !"jsp:id".equals( keys[i])) {
				sg.handlePageDirective(keys[i], value);
            }
        }
    }

    public void visitDirective_include( Element elm ) {
        String filename = getAttribute(elm, "file");
        if( log.isDebugEnabled()) log.debug( "Visiting static include directive. file=" + filename );

        BufferedInputStream is = null;

        try {
            // Check if this is an absolute path
            if( filename.charAt(0) != '/' ) {
                String jspFilename = sg.getJspFilename();
                if (jspFilename == null) {
                    jspFilename = this.jspFilename;
                }
                // A relative file is resolved against the including page's directory, e.g.
                // "a/b/page.jsp" with "inc.jsp" gives "a/b/inc.jsp". A page name with no slash
                // leaves the file name unchanged.
                int x = jspFilename.lastIndexOf('/');
                if( x != -1 ) {
                    jspFilename = jspFilename.substring(0,x);
                    filename = jspFilename + "/" + filename;
                }
            }

            // All leading slashes are removed so the name is relative to the web app root
            // directory, e.g. "//x/y.jsp" becomes "x/y.jsp".
            while( filename.charAt(0) == '/' ) {
                filename = filename.substring(1);
            }

            // The file is recorded before loading, so the list passed to loadJsp already contains
            // it.
            sg.addStaticIncludedFile(filename);

            DirHandle rootdir = sg.getWebApp().getRootDir();
            FileHandle jspFileHandle = rootdir.openFile(filename);

            if (jspFileHandle != null) {
                is = new BufferedInputStream(jspFileHandle.getInputStream());

                JspCompiler jspc = new JspCompiler(sg.getWebApp(), taglibs);
                Document combinedDocument = null;

                combinedDocument = jspc.loadJsp(is, filename, rootdir, null,
                        sg.getStaticIncludedFiles());

                // The nested visitor shares the same generator, so included content is emitted in
                // place. jspFilename here is the field, the including page's name.
                JspDocumentVisitor includedvisitor = new NestedJspDocumentVisitor(
                        combinedDocument, sg, jspFilename, taglibs, this);

                if( log.isDebugEnabled()) log.debug("Visiting included document");

                includedvisitor.visitDocument();
            }
            else {
                log.error("JSP file: " + filename + " not found!");
            }
        }
        catch (Throwable t) {
            log.error("", t);
        }
        finally {
            if (is != null) {
                try {
                    is.close();
                }
                catch (IOException e) {
                    log.error("cannot close jsp file", e);
                }
            }
        }
    }

	/** Handle tag directive
	  */
	public void visitDirective_tag(Element elm) {
        // no visitNestedChildren
		Map attributes = getTagAttributes(elm);
	    Set s = attributes.keySet();
        String[] keys = new String[s.size()];
        s.toArray(keys);
        for( int i = 0; i < keys.length; i++ ) {
            String value = (String) attributes.get(keys[i]);
			if( !keys[i].startsWith( "xmlns:") ) {
				sg.handleTagDirective(keys[i], value);
            }
        }
	}

    /**
     * Only the exact, case-sensitive strings "true" and "false" are accepted. Any other value is
     * logged and yields false regardless of the default, e.g. "TRUE" gives false.
     */
    private boolean getBooleanAttr( Map attributes, String name, boolean defaultVal ) {
        String value = (String) attributes.get(name);
        if( value == null ) {
            return defaultVal;
        }
        else if( "true".equals(value)) {
            return true;
        }
        else if( "false".equals(value)) {
            return false;
        }
        else {
            log.error( "Illegal value for attribute \"" + name + "\": \"" + value +
                "\" (must be \"true\"|\"false\"" );
            return false;
        }
    }

	/** Handle attribute directive
	  */
	public void visitDirective_attribute( Element elm) {
        // no visitNestedChildren
    	Map attributes = getTagAttributes(elm);
        String name = (String) attributes.get("name" );
        if( name == null ) {
            log.error( "Name must be specified for tag attribute directive" );
            return;
        }
        boolean required = getBooleanAttr( attributes, "required", false );
        boolean fragment = getBooleanAttr( attributes, "fragment", false );
        boolean rtExprValue = getBooleanAttr( attributes, "rtexprvalue", true );
        String type = (String) attributes.get("type" );
        String description = (String) attributes.get( "description" );
        // fragment=true with a type logs an error and the attribute is not added. rtexprvalue
        // defaults to true, the other flags to false.
        if( fragment == true && type != null ) {
            log.error( "Type may not be specified for tag attribute directive when fragment=true" );
            return;
        }

        sg.addTagAttribute(name, required, fragment, rtExprValue, type, description );
	}

	/** Handle variable directive
	  */
	public void visitDirective_variable(Element elm) {
        // no visitNestedChildren
    	Map attributes = getTagAttributes(elm);
        String nameGiven = (String) attributes.get( "name-given" );
        String nameFromAttribute = (String) attributes.get( "name-from-attribute" );
        String alias = (String) attributes.get( "alias" );
        String variableClass = (String) attributes.get( "variable-class" );
        boolean declare = getBooleanAttr( attributes, "declare", true );
        String scope = (String) attributes.get( "scope" );
        String description = (String) attributes.get( "description" );

        // TODO Validate attributes
        sg.addTagVariable( nameGiven, nameFromAttribute, alias, variableClass, declare, scope, description );
	}

	/** Handle declaration.
	  */
    public void visitDeclaration(Element elm) {
        String[] decl = getCData(elm);
        for( int i = 0; i < decl.length; i++ ) {
            sg.addDeclaration(decl[i]);
        }
    }

	/** Handle scriptlet.
	  */
    public void visitScriptlet( Element elm ) {
        // no visitNestedChildren
        String[] scr = getCData(elm);
        for( int i = 0; i < scr.length; i++ ) {
            sg.addScriptlet(scr[i]);
        }
    }


	/** Handle expression.
	  */
    public void visitExpression( Element elm ) {
        // no visitNestedChildren
        String[] exp = getCData(elm);
        for( int i = 0; i < exp.length; i++ ) {
            sg.addExpression(exp[i]);
        }
    }

   // jsp:useBean
    public void visitUseBean( Element elm ) {
        sg.addBean( getTagAttributes( elm ));

        // The body is emitted between addBean and endChunk; this order must be kept.
        handleTagBody( elm );

        sg.endChunk();

        /*
                If <jsp:useBean> is provided a body, as in the syntax

                <jsp:useBean ...>
                body
                </jsp:useBean>

                the body will be interpreted only under either of the following conditions:

                The object referenced by <jsp:useBean> did not previously exist and was newly
                instantiated .
                <jsp:setProperty> was specified for that object.

                This implies that a body interpreted or not depending on the object status,
                as in

                <jsp:useBean ...>
                body
                </jsp:useBean>

                interprets only one of the action child types.

                When Expression Language scripting is enabled, as defined by the rules in
                the first subsection of this chapter, the EL must be evaluated if/when these
                actions appear.
        */
    }

    // jsp:setProperty
    public void visitSetProperty( Element elm ) {
        // Any setProperty or getProperty in the page turns on bean introspection in the generator.
        sg.setIntrospectBeans( true );
        sg.addSetProperty( getTagAttributes( elm ));
    }

    // jsp:getProperty
    public void visitGetProperty(Element elm) {
        sg.setIntrospectBeans( true );
        sg.addGetProperty( getTagAttributes( elm ));
    }


    // jsp:include
    // jsp:forward
    /*
    The <jsp:forward> action is used to pass the processing context to a
    dynamic resource such as a Java Servlet, a JSP page, etc. The target of the
    forward is specified by the value of the page attribute. If the target is
    a JSP page, the JavaServer Pages container might interpret the
    <jsp:param> subelements to imply that the request time parameters
    should change for this expansion. Such an expansion is illustrated in the
    Examples section of this chapter (search for jsp:param).
    In addition, the JSP.10.12 will, in a manner similar to the method
    getRequestDispatcher() of the class
    javax.servlet.ServletRequest, create an appropriate dispatch
    request object which is passed as a parameter to the forwarded page.
    When <jsp:forward> is used, the remainder of the entire page’s body
    (including template text) will be ignored. However, other text before
    <jsp:forward> tag should be sent to the response message.
    */
    public void visitInclude( Element elm ) {
        // LinkedHashMap keeps params in document order; it fits the HashMap type because it
        // extends HashMap.
        HashMap params = new LinkedHashMap();
        getParams( elm, params );
        sg.addJspInclude( getTagAttributes( elm ), params );
    }

    public void visitForward( Element elm ) {
        HashMap params = new LinkedHashMap();
        getParams( elm, params );
        sg.addJspForward( getTagAttributes( elm ), params );
    }
    // /jsp:forward
    // /jsp:include


    protected void getParams( Element elm, Map params ) {
        // Searches through jsp:params and jsp:body at any depth. Elements in other namespaces and
        // other JSP elements are skipped together with their contents.
        Element[] elms = getChildren(elm);
        for( int i = 0; i < elms.length; i++ ) {
            if( "http://java.sun.com/JSP/Page".equals( elms[i].getNamespaceURI())) {
                if( "param".equals( elms[i].getLocalName())) {
                    handleParam( elms[i], params );
                }
                else if( "params".equals( elms[i].getLocalName())) {
                    getParams( elms[i], params );
                }
                else if( "body".equals( elms[i].getLocalName())) {
                    getParams( elms[i], params );
                }
                // else ignore
            }
        }
    }

    /**
     * jsp:param
     *
     * Adds the name/value of a jsp:param element to params. Repeated names
     * are collected into a String array.
     */
    public void handleParam( Element elm, Map params ) {
        Map attributes = getTagAttributes( elm );

        Set s = attributes.keySet();
        String[] keys = new String[s.size()];
        s.toArray(keys);

        String name = null;
        String value = null;

        for( int i = 0; i < keys.length; i++ ) {
            String keyValue = (String) attributes.get( keys[i]);

            if( keys[i].equals("name")) {
                name = keyValue;
            }
            else if( keys[i].equals("value")) {
                value = keyValue;
            }
            else {
                // TODO Verify that this never happens via schema validation
                log.error( "\"" + keys[i] + "\" not a valid attribute for jsp:param" );
            }
        }

        if( name == null ) {
            log.error( "Attribute \"name\" must be specified for jsp:param" );
            return;
        }
        else if( value == null ) {
            log.error( "Attribute \"value\" must be specified for jsp:param" );
            return;
        }
        else if( name.startsWith( "${" )) {
            log.error( "Expression Language not valid for jsp:param attribute \"name\"" );
            return;
        }
        else if( name.startsWith( "<%=" )) {
            log.error( "Expression syntax not valid for jsp:param attribute \"name\"" );
            return;
        }

        // A repeated name turns the value into a String[] in document order. Values x, y, z for
        // "a" give "x", then {"x","y"}, then {"x","y","z"}. Map values are therefore either String
        // or String[].
        Object oldValue = params.get( name );
        if( oldValue == null ) {
            params.put( name, value );
        }
        else if( !(oldValue instanceof String)) {
            String[] oldArrayValue = (String[]) oldValue;
            String[] newValue = new String[oldArrayValue.length + 1];
            for( int i = 0; i < oldArrayValue.length; i++ ) {
                newValue[i] = oldArrayValue[i];
            }
            newValue[oldArrayValue.length] = value;
            params.put( name, newValue );
        }
        else {
            String[] newValue = new String[2];
            newValue[0] = (String) oldValue;
            newValue[1] = value;
            params.put( name, newValue );
        }
    }

    /*
    /jsp:param
    jsp:param can only appear in the context of the request including action
    elements (include and forward) in the JSP 2.0 core and the plugin
    action in the extension tags. In all cases, jsp:params can appear.
    */
    public void visitParam( Element elm ) {
        // Only checks the parent. The param itself is collected by getParams of the enclosing
        // include, forward or plugin.
        if( log.isDebugEnabled()) log.debug( "Visiting jsp:param" );

        Element parent = getParent(elm);
        if( parent == null ) {
            // TODO This is best handled by a schema
            log.error( "jsp:param has no parent" );
            return;
        }
        else if( "http://java.sun.com/JSP/Page".equals( parent.getNamespaceURI())) {
            // A param directly under jsp:plugin is not accepted here; it must sit in jsp:params.
            if( "include".equals( parent.getLocalName())) {
                return;
            }
            else if( "forward".equals( parent.getLocalName())) {
                return;
            }
            else if( "params".equals( parent.getLocalName())) {
                return;
            }
            else if( "body".equals( parent.getLocalName())) {
                return;
            }
        }

        // TODO This is best handled by a schema
        log.error( "Invalid parent for jsp:param: " + parent.getNodeName());
    }

    public void visitFallback( Element elm ) {
        // To pass = plugin or body(plugin)
        Element parent = getParent( elm );
        if( parent == null || !"http://java.sun.com/JSP/Page".equals(parent.getNamespaceURI()) ||
            (!"plugin".equals(parent.getLocalName()) && !"body".equals(parent.getLocalName())) ) {

            // TODO This is best handled by a schema
            log.error( "Invalid parent for jsp:fallback: " + (parent == null ? null : parent.getNodeName()));
        }
    }

    /*
    /jsp:plugin
    */
    public void visitPlugin( Element elm ) {
        // A plain HashMap here, so plugin params carry no defined order.
        Map params = new HashMap();
        getParams(elm, params );
        sg.addJspPlugin( getTagAttributes( elm), params );
        // Children are visited after the params are collected. jsp:params and jsp:param are then
        // only checked for a valid parent.
        visitChildren( elm );
        sg.endChunk();
    }

    public void visitParams( Element elm ) {
        // To pass = plugin or body(plugin)
        Element parent = getParent( elm );
        if( parent == null || !"http://java.sun.com/JSP/Page".equals(parent.getNamespaceURI()) ||
            (!"plugin".equals(parent.getLocalName()) && !"body".equals(parent.getLocalName())) ) {

            // TODO This is best handled by a schema
            log.error( "Invalid parent for jsp:params: " + (parent == null ? null : parent.getNodeName()));
        }
    }

    public void visitText( Element elm ) {
        if( log.isDebugEnabled()) log.debug( "Visiting text: " + getText(elm) );

        Element[] children = getChildren(elm);
        // jsp:text with child elements is logged and its text is dropped.
        if( children.length > 0 ) {
            // FIXME This is best handled by a schema
            log.error( "jsp:text cannot have child elements" );
            return;
        }

        String text = getText(elm);
        sg.addText(text, getLineNo(elm));
    }

    /**
     * jsp:id is read as "<anything>:<line>" and split at the first colon. "page:42" gives 42.
     * "a:b:5" leaves "b:5", which fails to parse and gives 1. A missing attribute reads as ""
     * under DOM, which has no colon and also gives 1.
     */
    private int getLineNo(Element elm) {
        String id = elm.getAttribute("jsp:id");
        if (id != null) {
            int idx = id.indexOf(":");
            if (idx != -1) {
                String ln = id.substring(idx+1);
                try {
                    return Integer.parseInt(ln);
                }
                catch (NumberFormatException e) {
                    // Ignore
                }
            }
        }

        if( log.isDebugEnabled()) log.debug("Unable to extract line number information from element " + elm);

        return 1;
    }

    public void visitCustomTag( Element elm ) {
        if( log.isDebugEnabled()) log.debug( "Visiting custom tag. tag=" + elm.getNodeName());

        // Output for the body is produced between addTag and endChunk, so nested tags end up
        // inside this tag's chunk.
        sg.addTag(elm.getPrefix(), elm.getLocalName(), getTagAttributes(elm));

        handleTagBody( elm );

        /*
            If the tag element is nested in the body of a parent tag, the body
            of the parent tag should be the JSP container translation of the
            body of the parent tag and the body of all nested tags.
        */

        sg.endChunk();
    }

    /*
    jsp:attribute
    jsp:attribute can only appear in the context of non-empty standard or
    custom actions (custom actions with a body or non-empty jsp:body). If
    both a jsp:body element and one or more jsp:attribute elements are
    present in an action, all jsp:attribute elements must occur before the
    jsp:body, and any non-whitespace body content occurring before the
    jsp:attribute elements is treated as though it were the body of the
    jsp:body element. Any white-space in the body of an action prior to any
    jsp:attribute elements is ignored.

    If a JSP 1.2 page uses <jsp:attribute/> and <jsp:body/> in the same
    action, the JSP 1.2 container must compile the page only if the
    <jsp:attribute/> appears before the body, as in the following:

    < bar:noBody >
        <jsp:attribute name="dynattr"><%= tagExpression %></jsp:attribute>
        body
    </ bar:noBody >

    A new-line character in the body of a jsp:attribute must be converted to
    the platform-specific encoding of a new-line before the value for the
    attribute is derived (see also Section JSP.6.3.4).

    By default, the jsp:attribute body is trimmed of white space. Authors
    can use an optional "trim" attribute which defaults to "true". To
    explicitly specify that the body of the jsp:attribute tag should not be
    trimmed, use <jsp:attribute name="doNotTrim" trim="false">white space
    preserved</jsp:attribute>.
    */
    public void visitAttribute( Element elm ) {
        if( log.isDebugEnabled()) log.debug( "Visiting jsp:attribute" );

        Element parent = getParent(elm);
        if( parent == null ) {
            // TODO This is best handled by a schema
            log.error( "jsp:attribute has no parent" );
        }
        else if( "http://java.sun.com/JSP/Page".equals( parent.getNamespaceURI())) {
            if( "attribute".equals( parent.getLocalName())) {
                // TODO This is best handled by a schema
                log.error( "Invalid parent for jsp:attribute: jsp:attribute" );
            }
        }
        else if( parent.getPrefix() != null && sg.getTaglibs().containsKey( parent.getPrefix())) {
            return;
        }
        else {
            // TODO This is best handled by a schema
            log.error( "Invalid parent type for jsp:attribute: " + parent.getNodeName());
        }
    }

    /*
    jsp:invoke
    The jsp:invoke action invokes a fragment. The resulting text is either
    written to an output stream appropriate for the containing context, if
    sent directly to the JspWriter, or converted to a Reader and scoped to
    the page, request, session or application.
    The jsp:invoke action must not have a body.
    If a variable is returned it must be a Reader and the default scope for
    the fragment is page.
    */
    public void visitInvoke( Element elm ) {
        if( log.isDebugEnabled()) log.debug( "Visiting jsp:invoke" );

        // A body other than jsp:attribute or blank text stops the invoke from being added.
        if( !checkEmptyBody( elm )) return;

        Map attributes = getTagAttributes( elm );

        String fragment = (String) attributes.get("fragment");
        String var = (String) attributes.get( "var" );
        String varReader = (String) attributes.get( "varReader" );
        String scopeStr = (String) attributes.get( "scope" );

        // fragment is required, and var and varReader exclude each other. Either error drops the
        // invoke.
        if( fragment == null ) {
            // TODO This is best handled by a schema
            log.error( "Attribute \"fragment\" must be specifiec for jsp:invoke" );
            return;
        }
        else if( var != null && varReader != null ) {
            // TODO This is best handled by a schema
            log.error( "Only one of attributes \"var\", \"varReader\" may be specified for jsp:invoke" );
            return;
        }

        // The numbers match the javax.servlet.jsp.PageContext scope constants: page 1, request 2,
        // session 3, application 4.
        int scope = 1; // page scope

        if( scopeStr != null ) {
            if( "page".equals( scopeStr )) {
                scope = 1;
            }
            else if( "request".equals( scopeStr )) {
                scope = 2;
            }
            else if( "application".equals( scopeStr )) {
                scope = 4;
            }
            else if( "session".equals( scopeStr )) {
                scope = 3;
            }
            else {
                // TODO This is best handled by a schema
                log.error( "Invalid value for attribute \"scope\" in jsp:invoke: \"" + scopeStr + "\"" );
                return;
            }

            // A scope without var or varReader is only logged; the invoke is still added.
            if( var == null && varReader == null ) {
                // TODO This is best handled by a schema
                log.error( "Either \"var\" or \"varReader\" must be specified when \"scope\" is specified for jsp:invoke" );
            }
        }

        sg.addInvoke( fragment, var, varReader, scope );
    }

    /*
    jsp:doBody
    The jsp:doBody action invokes the fragment passed to this tag file to
    generate the body content, and writes its output to the current JspWriter
    if the var attribute is not provided, or sets the named variable to the
    result of the execution. This action, similar to <jsp:invoke>, can be used
    when one or more custom action(s) are either encapsulated in another
    custom action implemented as a tag file, or used in an <attribute> element
    in the body of a <jsp:element> action.

    The jsp:doBody action must not have a body.

    If a variable is returned it must be a String and the default scope for the
    fragment is page.

    jsp:doBody can only appear in a tag file.

    jsp:doBody in the context of a <jsp:body> action is treated as a template
    text, and is copied to the main body of the page that merges the <jsp:body>
    action, where it is treated as a standard JSP construct. In other words, the
    search for jsp:doBody spans and ends with non-jsp:body parent tags,
    respectively.
    */
    public void visitDoBody( Element elm ) {
        if( log.isDebugEnabled()) log.debug( "Visiting jsp:doBody" );

        // No body content is allowed
        // The body is the fragment getJspBody returns, so this is a jsp:invoke of "jspBody".
        elm.setAttribute( "fragment", "jspBody" );
        visitInvoke( elm );
    }

    /*
    jsp:body
    jsp:body can only appear in the context of non-empty standard or
    extension tags. If both a <jsp:body> element and one or more
    <jsp:attribute> elements are present in an action, all
    <jsp:attribute> elements must occur before the <jsp:body>, and
    any non-whitespace in the body of an action prior to any
    <jsp:attribute> elements must be treated as though it were the
    body of the <jsp:body> element.

    jsp:body in the context of an EL Expression must be considered
    to be template text, and must be copied directly the output stream of
    the container, and <br> not be considered to be the beginning of
    a standard or custom action.
    */
    public void visitBody( Element elm ) {
        if( log.isDebugEnabled()) log.debug( "Visiting jsp:body" );

        Element parent = getParent(elm);
        if( parent == null ) {
            // TODO This is best handled by a schema
            log.error( "jsp:body has no parent" );
        }
        else if( "http://java.sun.com/JSP/Page".equals( parent.getNamespaceURI())) {
            // TODO Validate parents
    		String parentName = parent.getLocalName();
			if (!tagsAcceptingBody.contains(parentName)) {
                // TODO This is best handled by a schema
                log.error( "Invalid parent for jsp:body: " + parent.getNodeName());
            }
        }
    }

    /*
    jsp:element
    The <jsp:element> dynamically defines an XML element. The value for the
    name attribute of <jsp:element> is the name of the element generated at
    request time. Attribute values for the generated element are specified
    using one or more <jsp:attribute> subelements.

    The content of the element is the body of <jsp:element>.

    An XMLNS attribute appearing in the attributes of a <jsp:element> is treated
    as an xmlns definition for the element whose name was specified in the
    name attribute of <jsp:element>. The JSP Container must validate and
    qualify the element name and attributes.

    In JSP Documents, this definition is accompanied by corresponding xmlns
    definitions in the namespace prefix space. Note that non-dynamic elements
    can take xmlns definitions. In this case, the xmlns attributes are literally
    copied to the output stream along with the element.
    jsp:element can only appear in the context of non-empty standard or
    extended tags.
    The jsp:element tag must have a name attribute.
    */
	public void visitElement( Element elm ) {
		if( log.isDebugEnabled()) log.debug( "Visiting jsp:element" );

        // Raw XML attributes are used here, so xmlns: declarations and jsp:id are present and must
        // be tolerated by the check below.
        Map xmlAttributes = getAttributes( elm );

        Iterator itor = xmlAttributes.keySet().iterator();
        while( itor.hasNext()) {
            String attrName = (String) itor.next();
            if( !"name".equals( attrName ) && !"jsp:id".equals( attrName ) && !attrName.startsWith( "xmlns:")) {
                
                // TODO This should be checked by a schema
                log.error( "Unexpected attribute \"" + attrName + "\" for jsp:element" );
            }
        }

        // name is read from the XML attributes only.
        String name = (String) xmlAttributes.get( "name" );
        if( name == null ) {
            // TODO This should be checked by a schema
            log.error( "Attribute \"name\" is mandatory for jsp:element" );
            return;
        }

        // jsp:attribute children become attributes of the generated element.
        Element[] jspAttributes = getChildren( elm, "http://java.sun.com/JSP/Page", "attribute" );
        HashMap elementAttributes = new HashMap();
        extractJspAttributes( jspAttributes, elementAttributes );

        sg.addElement( name, elementAttributes );
        handleTagBody( elm );
        sg.endChunk();
	}
	
    /*
    jsp:output
    The <jsp:output> action declares the XML document type, among other
    possible options.

    At most one <jsp:output> element can occur in a JSP Document, and it
    must specify either the omit-xml-declaration property, or the
    doctype-root-element name.

    If the doctype-root-element name property is specified, the
    doctype-system identifier property should also be specified, the
    doctype-public identifier property generally should also be
    specified, and internal subsets are not supported. No other properties
    should be specified on this element.

    If the omit-xml-declaration property is specified, master XML document
    header information should not be output by the JSP Container to client
    output streams, and no other properties should be specified on this
    element.

    Strategies like conditional inclusion should be used to provide the
    default output properties appropriate to a given JSP Document. The
    default value of omit-xml-declaration is false.

    Generally, the addition of an XML document type occurs automatically
    when [1] the <jsp:output> element is used to specify the doctype-root-element property of the XML document type, and
    [2] when template text blocks containing referentially valid XML data appear in the output stream.

    In all other cases, no XML document type is generated for output.
    The default value of the doctype-system-id and doctype-public-id properties
    specified in jsp:output is undefined. Further specifications for HTML
    (and variants) may override the default value if defined appropriately.

    The specification of the doctype-public identifier should be generally
    accompanied by specification of the doctype-system identifier.

    THis method corresponds to <jsp:output> while sg.outputXmlDeclaration corresponds to
    page directive XMLDirective.
    */
    public void visitOutput( Element elm ) {
		/* Action must have no body. */
        checkEmptyBody( elm );

		// Attributes are processed even when the body check above fails.
		Map attributes = getTagAttributes( elm );

        String omitXmlDeclaration = (String) attributes.get("omit-xml-declaration");
        String doctypeRootElement = (String) attributes.get("doctype-root-element");
        String doctypeSystem = (String) attributes.get("doctype-system");
        String doctypePublic = (String) attributes.get("doctype-public");

		/** Check omit-xml-declaration attribute */
		if( omitXmlDeclaration != null ) {
			// The flag is inverted: omitting the declaration means outputXmlDeclaration(false).
			// "yes" and "no" are accepted alongside "true" and "false".
			if( "true".equals(omitXmlDeclaration) || "yes".equals(omitXmlDeclaration)) {
    			sg.outputXmlDeclaration(false);
		    }
            else if( "false".equals(omitXmlDeclaration) || "no".equals(omitXmlDeclaration)) {
    			sg.outputXmlDeclaration(true);
		    }
            else {
                log.error( "Illegal value for jsp:output \"omit-xml-declaration\" attribute: " + omitXmlDeclaration );
            }
	    }

        // A doctype is set only when doctype-system and doctype-root-element are both present.
        // doctype-public is optional and is passed through as null when absent.
        if( doctypeSystem != null ) {
            if( doctypeRootElement == null ) {
                // TODO This is best handled by a schema
                log.error( "When jsp:output has \"doctype-system\" is must also have \"doctype-root-element\"" );
            }
            else {
                sg.setDoctype( doctypeRootElement, doctypePublic, doctypeSystem );
            }
        }
        else {
            if( doctypeRootElement != null ) {
                // TODO This is best handled by a schema
                log.error( "\"doctype-root-element\" cannot be specified for jsp:output without also specifying " +
                    "\"doctype-system\"" );
            }

            if( doctypePublic != null ) {
                // TODO This is best handled by a schema
                log.error( "\"doctype-public\" cannot be specified for jsp:output without also specifying " +
                    "\"doctype-system\"" );
            }
        }
	}

    /**
     * Attributes come out in reverse NamedNodeMap order, because the loop runs from last to first.
     * jsp:id (JSP namespace, local name "id") and prefixed xmlns: declarations are left out. A
     * bare "xmlns" default declaration is kept.
     */
    public Map getTagAttributes( Element element ) {
        Map attributeMap = new LinkedHashMap();

        NamedNodeMap namedNodeMap = element.getAttributes();

        // Get all XML attributes first
        int length = namedNodeMap.getLength();
        for( int i = length - 1; i >= 0; i-- ) {
            Attr attr = (Attr) namedNodeMap.item(i);
            if( !"http://java.sun.com/JSP/Page".equals(attr.getNamespaceURI()) || !"id".equals(attr.getLocalName())) {
                // Skip namespace declarations
                if( !attr.getName().startsWith("xmlns:")) {
                    attributeMap.put( attr.getName(), attr.getValue());
                }
            }
        }

        // Optional empty jsp:attribute elements
        Element[] jspAttrElements = getChildren( element, "http://java.sun.com/JSP/Page", "attribute" );
        // Values from jsp:attribute children are added after the XML attributes. On a name clash,
        // extraction stops and later jsp:attribute elements are ignored.
        extractJspAttributes( jspAttrElements, attributeMap );

        return attributeMap;
    }

    /**
     * A body counts as empty when it holds only jsp:attribute elements, blank jsp:text and blank
     * non-element nodes. A comment with any non-blank text counts as body, since its node value is
     * its content. Other elements, including those in other namespaces, make the body non-empty.
     */
    protected boolean checkEmptyBody( Element elm ) {
        NodeList childList = elm.getChildNodes();
        for( int i = 0; i < childList.getLength(); i++ ) {
            Node child = childList.item(i);
            if( child.getNodeType() == Node.ELEMENT_NODE ) {
                if( "http://java.sun.com/JSP/Page".equals( child.getNamespaceURI())) {
                    if( "attribute".equals( child.getLocalName())) {
                        continue;
                    }
                    else if( "text".equals( child.getLocalName())) {
                        String text = getText( (Element) child );
                        if( text == null || text.trim().length() == 0 ) {
                            continue;
                        }
                    }
                }
            }
            else {
                String value = child.getNodeValue();
                if( value == null || value.trim().length() == 0 ) {
                    continue;
                }
            }

            // TODO This is best handled by a schema
            log.error( elm.getNodeName() + " element cannot have a body" );
            return false;
        }

        return true;
    }

    protected void extractJspAttributes( Element[] elements, Map resultMap ) {
        for( int i = 0; i < elements.length; i++ ) {
            // Locate name attribute
            String attrName = getAttribute(elements[i], "name");
            if( attrName != null ) {
                // A name qualified with the parent's own prefix is reduced to its local name. On a
                // c:out element, name="c:value" becomes "value"; any other prefix is kept as
                // written.
                int idx = attrName.indexOf(':');
                if( idx != -1 ) {
                    String prefix = attrName.substring( 0, idx );
                    String localName = attrName.substring( idx + 1 );
                    if( prefix.equals( elements[i].getParentNode().getPrefix())) {
                        attrName = localName;
                    }
                }

                if( resultMap.containsKey( attrName )) {
                    log.error( "Attribute jsp:" + attrName + " is also defined as an XML attribute" );
                    return;
                }
                else {
                    String trim = getAttribute( elements[i], "trim" );

                    StringBuffer body = new StringBuffer();

                    NodeList children = elements[i].getChildNodes();
                    for( int c = 0; c < children.getLength(); c++ ) {
                        Node child = children.item(c);

                        String text = "";
                        if( child.getNodeType() == Node.ELEMENT_NODE ) {
                            // The child element is added to visitedElements before its text is
                            // read.
                            visitedElements.add(child);

                            Element element = (Element) child;
                            text = getText( (Element) child );

                            if( "http://java.sun.com/JSP/Page".equals( child.getNamespaceURI())) {
                                if( "declaration".equals( child.getLocalName())) {
                                    body.append( "%!" );
                                    body.append( text );
                                    body.append( "%" );
                                }
                                else if( "scriptlet".equals( child.getLocalName())) {
                                    body.append( "%" );
                                    body.append( text );
                                    body.append( "%" );
                                }
                                else if( "expression".equals( child.getLocalName())) {
                                    body.append( "%=" );
                                    body.append( text );
                                    body.append( "%" );
                                }
                                else if( "text".equals( child.getLocalName())) {
                                    body.append( text );
                                }
                                else {
                                    // TODO This is best handled by a schema
                                    log.error( child.getNodeName() + " is not a valid child for jsp:attribute" );
                                }
                            }
                            else {
                                // A non-JSP child element contributes only its text; its tags and
                                // attributes are dropped.
                                body.append( text );
                            }
                        }
                        else if( child.getNodeType() == Node.CDATA_SECTION_NODE ||
                                 child.getNodeType() == Node.TEXT_NODE ) {
                            text = child.getNodeValue();
                            body.append( text );
                        }
                    }

                    String bodyText = body.toString();
                    // Trimming is the default. Only "false", in any case, keeps surrounding
                    // whitespace.
                    if( !"false".equalsIgnoreCase(trim)) {
                        // True is default
                        bodyText = bodyText.trim();
                    }
                    resultMap.put( attrName, bodyText );
                }
            }
            else {
                // TODO This is best handled by a schema
                log.error( "\"name\" is a required attribute of jsp:attribute" );
            }
        }
    }

    /**
     * Emits the element's tag name only, without attributes, as text with line 0. Child elements
     * go through full dispatch again.
     */
    public void visitUnhandledElement( Element elm ) {
        if( log.isDebugEnabled()) log.debug( "Visiting unhandled element: " + getText(elm) );

        if( "http://java.sun.com/JSP/Page".equals( elm.getNamespaceURI())) {
            log.error( "Unknown element using jsp namespace: " + elm.getNodeName() );
        }

        sg.addText("<" + elm.getTagName() + ">", 0);

        NodeList children = elm.getChildNodes();
        for( int i = 0; i < children.getLength(); i++ ) {
            Node child = children.item(i);
            if( child.getNodeType() == Node.ELEMENT_NODE) {
                visit( (Element) child );
            }
            else {
                String text = child.getNodeValue();

                if( text != null) {
                    sg.addText(text, getLineNo(elm));
                }
            }
        }

        sg.addText("</" + elm.getTagName() + ">", 0);
    }

    /**
     * jsp:body wins when present. Without it, any jsp:attribute child means no body is visited at
     * all. Only an element with neither gets all its child nodes visited.
     */
    protected void handleTagBody( Element elm ) {
		Element jspBody = getChild( elm, "http://java.sun.com/JSP/Page", "body" );

		/** Is the body specified as a jsp:body element? */
		if( jspBody != null ) {
            visitSubNodes( jspBody );
        }
        else {
            /*
                If a static or dynamic body is specified (including separating
                whitespace), any jsp:attribute elements must precede the body.

                For a tag with body tag, body needs to be specifed by
                jsp:body. Will not be treated as jsp:attributes.
            */
			Element jspAttribute = getChild( elm, "http://java.sun.com/JSP/Page", "attribute" );
            if( jspAttribute == null ) {
                visitSubNodes( elm );
            }
        }
    }

    /**
     * Only element, text and CDATA children are handled; comments and processing instructions are
     * dropped. Text carries the parent element's line number.
     */
    protected void visitSubNodes( Element elm ) {
        NodeList children = elm.getChildNodes();

        for( int i = 0; i < children.getLength(); i++ ) {
            Node child = children.item(i);

            if( child.getNodeType() == Node.ELEMENT_NODE) {
                Element echild = (Element) child;

                visit( echild );
            }
            else if( child.getNodeType() == Node.CDATA_SECTION_NODE ||
                     child.getNodeType() == Node.TEXT_NODE ) {
                sg.addText(child.getNodeValue(), getLineNo(elm));
            }
        }
    }
}
