/*
 * Turns the parse events of one JSP page into the Java source of a servlet class. A parser calls
 * the add* and directive methods: each content chunk is attached to the chunk on top of a stack
 * that starts with a TopLevel, and container chunks (custom tags, beans, plugins, elements) are
 * also pushed, so later content nests inside them until endChunk pops them. Directives and
 * declarations only set fields or collect chunks, so they must arrive before generate().
 * generate() writes the imports, class header and service preamble, then the buffered body, then
 * the catch/finally footer and the static-include list. All chunks share one FormattingPrintWriter
 * whose indentation the header and footer raise and lower in matching pairs.
 */
package com.obnefen.eas.jspc;

import com.obnefen.eas.api.metamodel.NameTypePredicate;
import com.obnefen.eas.api.metamodel.Tag;
import com.obnefen.eas.api.metamodel.TagLibrary;
import com.obnefen.eas.api.metamodel.WebApplication;
import com.obnefen.eas.jspc.chunks.Bean;
import com.obnefen.eas.jspc.chunks.Chunk;
import com.obnefen.eas.jspc.chunks.CustomTag;
import com.obnefen.eas.jspc.chunks.Declaration;
import com.obnefen.eas.jspc.chunks.Expression;
import com.obnefen.eas.jspc.chunks.GetProperty;
import com.obnefen.eas.jspc.chunks.Info;
import com.obnefen.eas.jspc.chunks.JspElement;
import com.obnefen.eas.jspc.chunks.JspForward;
import com.obnefen.eas.jspc.chunks.JspInclude;
import com.obnefen.eas.jspc.chunks.JspPlugin;
import com.obnefen.eas.jspc.chunks.Scriptlet;
import com.obnefen.eas.jspc.chunks.SetProperty;
import com.obnefen.eas.jspc.chunks.Text;
import com.obnefen.eas.jspc.chunks.TopLevel;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.log4j.Category;

public class ServletGenerator implements JspGenerator {

	private static final Category log = Category.getInstance(ServletGenerator.class);

	protected WebApplication webApp;
	protected ArrayList serviceChunks;
	protected ArrayList declarationChunks;
	protected ArrayList pageImportStatements;
	/**
	 * Maps a taglib prefix to its TagLibraryInfoImpl; this map is handed to chunks and to the EL
	 * translator.
	 */
	protected HashMap taglibs;
	/**
	 * Maps the same prefixes to the metamodel TagLibrary, which addTag searches for tag
	 * definitions.
	 */
	protected HashMap metaModelTaglibs;
	/**
	 * Wraps the caller's writer; every chunk is built with this same instance, so its indentation
	 * level and current target writer are shared by all generated code.
	 */
	protected FormattingPrintWriter out;
	protected boolean nestedMode;
	/**
	 * The bottom entry is the TopLevel chunk pushed by the constructor; top() is where new content
	 * is attached.
	 */
	protected ChunkStack chunkStack = new ChunkStack();

	protected Info info = null;
	protected boolean isErrorPage = false;

	protected boolean elIgnored = false;
	protected boolean scriptingDisallowed = false;

	protected boolean session = true;
	protected boolean autoFlush = true;
	protected boolean isThreadSafe = true;
	/**
	 * Size in bytes passed to getPageContext; 0 stands for buffer="none".
	 */
	protected int bufferSize = 8192;
	protected String errorPage;
	protected String pageContentType = "text/html";

	protected String className;
	protected String extendClass;
	protected String jspFilename;

	protected String pageLanguage = "java";

	protected boolean introspectBeans = false;
	
	protected String pageEncoding = null;

	/**
	 * Handed to every CustomTag and printed by declareScriptingVariables, one value per entry.
	 */
	protected HashMap declaredVariables;
	
	protected String doctype;
	
	protected boolean outputXmlDecl = false;
	

	public ServletGenerator(WebApplication webApp, String className, PrintWriter out, String jspFilename) {

		this.className = className;
		this.out = new FormattingPrintWriter(out);
		this.webApp = webApp;
		this.jspFilename = jspFilename;

		serviceChunks = new ArrayList();
		declarationChunks = new ArrayList();
		pageImportStatements = new ArrayList();
		taglibs = new HashMap();
		metaModelTaglibs = new HashMap();
		nestedMode = false;
		declaredVariables = new HashMap();

		// EL defaults to ignored for web applications at spec 2.3 or lower: 2.3 and 1.x give true,
		// 2.4 gives false. A page directive isELIgnored can still override this.
		if ((webApp.getMajorVersion() == 2 && webApp.getMinorVersion() <= 3) || webApp.getMajorVersion() <= 1) {
			elIgnored = true;
		} else {
			elIgnored = false;
		}

		chunkStack.push(new TopLevel(this.out));
	}

	public void generate() {

		if (log.isDebugEnabled()) {
			log.debug("generateServlet");
		}

		generateHeader();

		// Buffer service code generation.
		Writer directWriter = out.getWriter();
		Writer bufferingWriter = new StringWriter();
		
		out.setWriter(bufferingWriter);
		// Output service code.
		chunkStack.top().generate(elIgnored);
		// The direct writer is restored before the declarations, so they and the footer go
		// straight to the real output.
		out.setWriter(directWriter);
		
		declareScriptingVariables();

		try {
			// A failed write is ignored, so body output can be lost without any error reaching the
			// caller.
			directWriter.write(bufferingWriter.toString());
		} catch (IOException ioe) {
		}

		generateFooter();

		out.close();
	}

	protected void generateHeader() {

		if (log.isDebugEnabled()) {
			log.debug("generateHeader");
		}

		out.println("import javax.servlet.*;");
		out.println("import javax.servlet.http.*;");
		out.println("import javax.servlet.jsp.*;");
		out.println("import javax.servlet.jsp.tagext.*;");
		out.println("import javax.servlet.jsp.el.*;");
		out.println("import java.io.*;");
		out.println("import java.beans.*;");
		out.println("import com.obnefen.eas.servlet.*;");

		Iterator i = pageImportStatements.iterator();
		while (i.hasNext()) {
			out.println("import " + i.next() + ";");
		}

		out.println("");
		out.print("public class " + className + " extends ");
		out.incr();
		if (extendClass != null) {
			out.println(extendClass);
		} else {
			out.println("HttpJspBaseServlet");
		}
		out.decr();
		out.print("implements ObnefenGeneratedServlet");
		if (!isThreadSafe) {
			out.print(", SingleThreadModel");
		}
		out.println();
		out.println("{");
		out.incr();

		i = declarationChunks.iterator();
		while (i.hasNext()) {
			Declaration dc = (Declaration) i.next();
			dc.generate(elIgnored);
		}

		if (info != null) {
			info.generate(elIgnored);
		}
		out.println("");
		// The outer service method only delegates, turning any ELException from the inner one into
		// a ServletException.
		out.println("public void _jspService(final HttpServletRequest request, final HttpServletResponse response)");
		out.incr();
		out.println("throws IOException, ServletException");
		out.decr();
		out.println("{");
		out.incr();

		out.println("try {");
		out.incr();
		out.println("_t4_jspService(request, response);");
		out.decr();
		out.println("} catch (javax.servlet.jsp.el.ELException ele) {");
		out.incr();
		out.println("throw new ServletException(ele.getMessage(), ele);");
		out.decr();
		out.println("}");

		out.decr();
		out.println("}");

		out.println("");
		out.println("public void _t4_jspService(final HttpServletRequest request, final HttpServletResponse response)");
		out.incr();
		out.println("throws IOException, ServletException, javax.servlet.jsp.el.ELException");
		out.decr();
		out.println("{");
		out.incr();

        if (isErrorPage) {
            out.println("Throwable exception = (Throwable) request.getAttribute(\"javax.servlet.jsp.jspException\");");
        }
        out.println("JspFactory _t4_factory = JspFactory.getDefaultFactory();");

        // Only set the content type when this page is not being included.
		out.println(  "if(request.getAttribute(\"javax.servlet.include.context_path\") == null) {");
		out.incr();
		out.print("response.setContentType(\"");
		out.print(pageContentType);
		out.println("\");");
	    // A charset is set separately only when the content type lacks one. "text/html" yields
	    // setCharacterEncoding("ISO-8859-1") when no pageEncoding was given, while "text/html;
	    // charset=UTF-8" yields no such call. The default is also stored into the pageEncoding
	    // field.
	    if (pageContentType.indexOf("charset=") < 0) {
            if (pageEncoding == null) {
                pageEncoding = "ISO-8859-1";
            }
            out.print("response.setCharacterEncoding(\"");
            out.print(pageEncoding);
            out.println("\");");
	    }
		out.decr();
		out.println("}");

		// Set up pageContext
		out.print("final PageContext pageContext = _t4_factory.getPageContext(");
		out.print("this, ");
		out.print("request, ");
		out.print("response, ");
		// An error page never names an error page of its own, so null is passed for it even when
		// errorPage is set.
		if (errorPage != null && !isErrorPage) {
			out.print("\"" + errorPage + "\", ");
		} else {
			out.print(" null, ");
		}
		// The session argument is always true here; the session flag only decides whether the
		// local session variable is declared.
		out.print("true, ");
		out.print(bufferSize + ", ");
		out.println(autoFlush + ");");

		if (session) {
			out.println("HttpSession session = pageContext.getSession();");
		}

		out.println("JspWriter out = pageContext.getOut();");
		out.println("pageContext.setAttribute(PageContext.OUT, out);");
		out.println("Object page = this;");

		out.println("final ServletContext application = pageContext.getServletContext();");
		out.println("final ServletConfig config = pageContext.getServletConfig();");

		if (introspectBeans) {
			out.println("final BeanIntrospector beanIntrospector = new BeanIntrospector();");
		}
		
		// This try is left open; generateFooter writes its catch and finally and closes the method
		// and class.
		out.println("try {");
		out.incr();
		
		generatePrologue();
	}

	/**
	 * Emits the code that prints the XML declaration and the doctype, when the page asks for
	 * them. Used by this generator's header and by TagGenerator's.
	 */
	protected void generatePrologue() {
		// The declared encoding is the response's character encoding.
		if (outputXmlDecl) {
			out.println("out.print(\"<?xml version=\\\"1.0\\\" encoding=\\\"\");");
			out.println("out.print(response.getCharacterEncoding());");
			out.println("out.println(\"\\\"?>\");");
		}

		if (doctype != null) {
			// Backslashes are doubled before quotes are escaped so the generated string literal
			// reproduces the doctype exactly; for a"b the emitted literal is a\"b. In the other
			// order, the backslashes added for the quotes would be doubled as well.
			out.println("out.println(\"" + doctype.replaceAll("\\\\", "\\\\\\\\").replaceAll("\"", "\\\\\"") + "\");");
		}
	}

	/**
	 * Prints each collected declaration on its own line, in HashMap iteration order, which is
	 * undefined.
	 */
	protected void declareScriptingVariables() {
		Iterator decl = declaredVariables.values().iterator();

		while (decl.hasNext()) {
			String declaration = (String) decl.next();
			out.println(declaration);
		}
	}

	protected void generateFooter() {

		if (log.isDebugEnabled()) {
			log.debug("generateFooter");
		}

		// Closes the try block opened at the end of generateHeader.
		out.decr();
		// Pages for spec 2.2 catch Exception; all other spec versions catch Throwable.
		if ("2.2".equals(webApp.getSpecVersion())) {
			out.println("} catch (Exception e) {");
		} else {
			out.println("} catch (Throwable e) {");
		}
		out.incr();
		
		// A SkipPageException ends the page silently; the finally below still releases the page
		// context.
		out.println("if (e instanceof SkipPageException) {");
		out.incr();
		out.println("return;");
		out.decr();
		out.println("}");

		// Buffered output is discarded before the error page is handled, which is only possible
		// when there is a buffer.
		if (bufferSize != 0) {
			out.println("try { out.clear(); } catch (java.io.IOException ioe) { /*ignore*/ }");
		}
		
		// JSPs delegate exception handling to the error page, if there is one.
		out.println("pageContext.handlePageException(e);");

		out.decr();
		out.println("} finally {");
		out.incr();
		out.println("_t4_factory.releasePageContext(pageContext);");
		out.decr();
		out.println("}");
		out.decr();
		out.println("}");

		// Written after the service method is closed but before the class brace, so it becomes a
		// sibling method.
		generateStaticIncludedFiles();

		out.decr();
		out.println("}");
	}

	/**
	 * Emits getStaticIncludedFiles returning the recorded names as a string array, or null when
	 * none were recorded.
	 */
	protected void generateStaticIncludedFiles() {
		out.println("");
		out.println("public String[] getStaticIncludedFiles() {");
		out.incr();
		if (includedFiles != null) {
			Iterator it = includedFiles.iterator();
			out.print("String[] includedFiles = { ");
			out.incr();
			int i = 1;
			int size = includedFiles.size();
			while (it.hasNext()) {
				out.print("\"" + (String) it.next() + "\"");
				// A separator follows every name but the last: with three names, i goes from 1 to
				// 2 to 3, so " , " is printed twice.
				if (size > 1 && i < size) {
					out.print(" , "); i++;
				}
			}
			out.decr();
			out.println(" };");
			out.println("return includedFiles;");
		} else {
			out.println("return null;");
		}
		out.decr();
		out.println("}");
	}

	/**
	 * Returns null, registering nothing, when the web application has no library for the uri. A
	 * later call with the same prefix replaces the earlier entries in both maps.
	 */
	public TagLibraryInfoImpl addTagLibrary(String prefix, String uri, String jspUri) {

		if (log.isDebugEnabled()) {
			log.debug("addTaglibrary: prefix=" + prefix + " uri=" + uri);
		}

		TagLibrary taglib = webApp.getTagLibrary(uri, jspUri);

		if (taglib != null) {

			TagLibraryInfoImpl info = new TagLibraryInfoImpl(webApp, taglib, prefix, uri);
			taglibs.put(prefix, info);
			metaModelTaglibs.put(prefix, taglib);

			return info;
		}
		return null;
	}

	/**
	 * Finds the innermost custom tag on the stack, which is not always the top chunk; a bean
	 * nested inside a tag, for example, sits above the tag.
	 */
	protected CustomTag currentTag() {
		return (CustomTag) chunkStack.peek(CustomTag.class);
	}

	public void addTag(String prefix, String name, Map attributes) {

		String tagName = prefix + ":" + name;

		if (log.isDebugEnabled()) {
			log.debug("addTag: tagName=" + tagName);
		}

		CustomTag currentTag = currentTag();

		// Get the metamodel taglib descriptor
		TagLibrary metaModelTaglib = (TagLibrary) metaModelTaglibs.get(prefix);
		// Unknown prefixes and unknown tag names both stop compilation with a JSPCompileException.
		if (metaModelTaglib == null) {
			String error = "addTag: No taglibrary found for prefix \"" + prefix + "\"";
			log.error(error);
			throw new JSPCompileException(error);
		}

		Tag tag;

		tag = (Tag) metaModelTaglib.selectModelElement(new NameTypePredicate(name, Tag.class));

		if (tag == null) {
			String error = "addTag: tagName=" + tagName + " CustomTag, not found";
			log.error(error);
			throw new JSPCompileException(error);
		}

		//
		// Compile any unclassifed tag files
		//
		if (tag.isTagFile() && tag.getTagClass() == null) {
			
			// Compile tagfile
			JspCompiler jspCompiler = new JspCompiler(webApp, null);
			Class tagClass = jspCompiler.translateTagFile(metaModelTaglib.getLocation(),
																										tag);
			// If the tag file could not be compiled, nothing is added or pushed for this tag.
			if (tagClass == null) {
				return;
			}
			tag.setTagClass(tagClass);
		}

		// The enclosing tag is passed as parent, and the new tag is both attached to the current
		// chunk and pushed, so following content becomes its body until endChunk.
		CustomTag tempTag = new CustomTag(webApp, out, tag, prefix, attributes, taglibs, currentTag, declaredVariables);
		chunkStack.top().addContent(tempTag);
		chunkStack.push(tempTag);
	}


	public void addBean(Map attributes) {

		if (log.isDebugEnabled()) {
			log.debug("addBean");
		}

		Bean bean = new Bean(out, attributes, taglibs);
		chunkStack.top().addContent(bean);
		chunkStack.push(bean);
	}

	/**
	 * Ends the innermost container chunk begun by addTag, addBean, addJspPlugin or addElement.
	 */
	public void endChunk() {
		chunkStack.pop();
	}

	public void addSetProperty(Map attributes) {

		if (log.isDebugEnabled()) {
			log.debug("addSetProperty");
		}

		// Property actions are leaves: they are attached but not pushed, so no endChunk is
		// expected for them.
		chunkStack.top().addContent(new SetProperty(out, attributes, taglibs));
	}

	public void addGetProperty(Map attributes) {

		if (log.isDebugEnabled()) {
			log.debug("addGetProperty");
		}

		chunkStack.top().addContent(new GetProperty(out, attributes));
	}

	public void addScriptlet(String scriptlet) {

		if (log.isDebugEnabled()) {
			log.debug("addScriptlet");
		}

		// When scripting is disallowed, the error is only logged and the scriptlet is still added.
		if (scriptingDisallowed) {
			log.error("Scripting is disallowed");
		}

		chunkStack.top().addContent(new Scriptlet(out, scriptlet));
	}

	public void addExpression(String expression) {

		if (log.isDebugEnabled()) {
			log.debug("addExpression");
		}

		if (scriptingDisallowed) {
			log.error("Scripting is disallowed");
		}

		chunkStack.top().addContent(new Expression(out, expression));
	}

	public void addText(String text, int lineNo) {

		if (log.isDebugEnabled()) {
			log.debug("addText");
		}

		String expression = null;

		CustomTag currentTag = currentTag();
		// Text is run through the EL translator unless EL is ignored or the enclosing tag declares
		// a tagdependent body.
		if ((currentTag == null || !"tagdependent".equals(currentTag.getTagInfo().getBodyContent())) && !elIgnored) {
			Map taglibs = getTaglibs();
			expression = ELTranslator.compile(text, taglibs, null, String.class, true, false, jspFilename, lineNo);
		}
		// A non-null translation is added as a scriptlet, and so it also passes the scripting
		// check; a null result means the text is added literally.
		if (expression != null) {
			addScriptlet(expression);
		} else {
			chunkStack.top().addContent(new Text(out, text));
		}
	}

	public void addDeclaration(String declaration) {

		if (log.isDebugEnabled()) {
			log.debug("addDeclaration");
		}

		if (scriptingDisallowed) {
			log.error("Scripting is disallowed");
		}

		// Declarations are kept apart from the chunk stack and emitted at class level by
		// generateHeader, wherever they appear in the page.
		declarationChunks.add(new Declaration(out, declaration));
	}

	public void addJspInclude(Map attributes, Map params) {

		if (log.isDebugEnabled()) {
			log.debug("addJspInclude");
		}

		chunkStack.top().addContent(new JspInclude(out, attributes, params, taglibs));
	}

	public void addJspForward(Map attributes, Map params) {

		if (log.isDebugEnabled()) {
			log.debug("addJspForward");
		}

		chunkStack.top().addContent(new JspForward(out, attributes, params, taglibs));
	}

	public void addJspPlugin(Map attributes, Map params) {

		if (log.isDebugEnabled()) {
			log.debug("addJspPlugin");
		}

		JspPlugin plugin = new JspPlugin(out, attributes, params, taglibs);
		chunkStack.top().addContent(plugin);
		chunkStack.push(plugin);
	}

	/**
	 * Dispatches one page-directive attribute to its setter; unknown keys are only logged.
	 */
	public void handlePageDirective(String key, String value) {

		if (key.equals("language")) {
			setPageLanguage(value);
		} else if (key.equals("extends")) {
			setPageExtends(value);
		} else if (key.equals("import")) {
			setPageImport(value);
		} else if (key.equals("session")) {
			setPageSession(value);
		} else if (key.equals("buffer")) {
			setPageBuffer(value);
		} else if (key.equals("autoFlush")) {
			setPageAutoFlush(value);
		} else if (key.equals("isThreadSafe")) {
			setPageIsThreadSafe(value);
		} else if (key.equals("info")) {
			setPageInfo(value);
		} else if (key.equals("errorPage")) {
			setPageErrorPage(value);
		} else if (key.equals("contentType")) {
			setPageContentType(value);
		} else if (key.equals("pageEncoding")) {
			setPageEncoding(value);
		} else if (key.equals("isErrorPage")) {
			setPageIsErrorPage(value);
		} else if (key.equals("isELIgnored")) {
			setPageIsELIgnored(value);
		} else {
			log.error("Illegal Page Directive (" + key + ")");
		}
	}

	public void handleTagDirective(String key, String value) {
		log.error("Tag directive not allowed in JSP page");
	}

	boolean pageLanguageIsSet = false;

	public void setPageLanguage(String value) {

		// Repeating a directive attribute with the same value is accepted; only a different value
		// fails. This holds for each setter that keeps an IsSet flag.
		if (pageLanguageIsSet && !pageLanguage.equals(value)) {
			String error = "Multiple use of page directive language, is illegal";
			log.error(error);
			throw new JSPCompileException(error);
		}

		if (log.isDebugEnabled()) {
			log.debug("setPageLanguage: language=" + value);
		}

		// Any language other than "java" is rejected, even on its first use.
		if (!value.equals("java")) {
			String error = "page directive Language: must be \"java\", but is " + value;
			log.error(error);
			throw new JSPCompileException(error);
		}
		pageLanguage = value;
		pageLanguageIsSet = true;
	}

	boolean pageExtendsIsSet = false;

	public void setPageExtends(String value) {

		if (pageExtendsIsSet && !extendClass.equals(value)) {
			String error = "Multiple use of page directive extends, is illegal";
			log.error(error);
			throw new JSPCompileException(error);
		}

		if (log.isDebugEnabled()) {
			log.debug("setPageExtends: extendClass=" + value);
		}

		extendClass = value;
		pageExtendsIsSet = true;
	}

	public void setPageImport(String imports) {

		if (log.isDebugEnabled()) {
			log.debug("setPageImport: imports=" + imports);
		}

		// Splits on commas only, so surrounding spaces stay in the names: "java.util.*, java.io.*"
		// gives "java.util.*" and " java.io.*". Imports accumulate across directives with no
		// duplicate check.
		StringTokenizer tkz = new StringTokenizer(imports, ",");

		while (tkz.hasMoreElements()) {
			pageImportStatements.add(tkz.nextToken());
		}
	}

	boolean pageSessionIsSet = false;

	public void setPageSession(String value) {

		boolean boolValue;

		try {
			boolValue = new Boolean(value).booleanValue();
		} catch (IllegalArgumentException iae) {
			String error = "Page directive session, must be either true or false";
			log.error(error);
			throw new JSPCompileException(error);
		}

		if (pageSessionIsSet && boolValue != session) {
			String error = "Multiple inconsistent uses of page directive session";
			log.error(error);
			throw new JSPCompileException(error);
		}

		if (log.isDebugEnabled()) {
			log.debug("setPageSession: value=" + value);
		}

		session = boolValue;
		pageSessionIsSet = true;
	}

	boolean pageBufferIsSet = false;
	boolean autoFlushIsSet = false;

	public void setPageBuffer(String value) {

		if (log.isDebugEnabled()) {
			log.debug("setPageBuffer: value=" + value);
		}

		int intValue = 0;

		// "none" maps to 0 bytes. When autoFlush was already set false, this is only logged, and
		// the line below then forces autoFlush to true.
		if (value.equals("none")) {
			if (autoFlushIsSet && !autoFlush) {
				log.error("Cannot set buffer size to \"none\" when autoFlush disabled");
			}
			intValue = 0;
		} else if (!value.endsWith("kb")) {
			String error = "Page directive buffer, must end with \"kb\" or be \"none\"";
			log.error(error);
			throw new JSPCompileException(error);
		} else {
			// "8kb" gives 8 * 1024 = 8192, the default. A non-numeric prefix such as "xkb" makes
			// Integer throw a NumberFormatException.
			intValue = (new Integer(value.substring(0, value.length() - 2))).intValue() * 1024;
		}

		// The comparison uses the stored size, so a first "8kb" agrees with the default and a
		// later "16kb" is rejected.
		if (pageBufferIsSet && intValue != bufferSize) {
			String error = "Multiple inconsistent uses of page directive buffer";
			log.error(error);
			throw new JSPCompileException(error);
		}

		if (intValue == 0) {
			autoFlush = true;
		}

		bufferSize = intValue;
		pageBufferIsSet = true;
	}

	public void setPageAutoFlush(String value) {

		if (log.isDebugEnabled()) {
			log.debug("setPageAutoFlush: value=" + value);
		}

		boolean boolValue;
		try {
			boolValue = Boolean.valueOf(value).booleanValue();
		} catch (IllegalArgumentException iae) {
			String error = "Page directive autoflush, must be either true or false";
			log.error(error);
			throw new JSPCompileException(error);
		}

		if (autoFlushIsSet && boolValue != autoFlush) {
			log.error("Duplicate and inconsistent values for autoflush page directive");
		}

		// autoFlush=false needs a buffer; with buffer="none" already applied, it is rejected.
		if (bufferSize == 0 && !boolValue) {
			String error = "Page directive autoFlush, can't be \"false\" when bufferSize is set to \"none\"";
			log.error(error);
			throw new JSPCompileException(error);
		}

		autoFlush = boolValue;
		autoFlushIsSet = true;
	}

	boolean threadSafeIsSet = false;

	public void setPageIsThreadSafe(String value) {

		boolean boolValue;
		try {
			boolValue = Boolean.valueOf(value).booleanValue();
		} catch (IllegalArgumentException iae) {
			String error = "Page directive isThreadSafe, must be either true or false";
			log.error(error);
			throw new JSPCompileException(error);
		}

		if (log.isDebugEnabled()) {
			log.debug("setPageIsThreadSafe: value=" + value);
		}

		if (threadSafeIsSet && isThreadSafe != boolValue) {
			String error = "Duplicate and inconsistent values for isThreadSafe page directive";
			log.error(error);
			throw new JSPCompileException(error);
		}

		isThreadSafe = boolValue;
		threadSafeIsSet = true;
	}

	boolean pageInfoIsSet = false;

	public void setPageInfo(String value) {

		// The comparison is against the content of the previously built Info chunk; generateHeader
		// emits the Info inside the class body.
		if (pageInfoIsSet && !info.getContent().equals(value)) {
			String error = "Multiple, inconsistent uses of page directive info";
			log.error(error);
			throw new JSPCompileException(error);
		}
		if (log.isDebugEnabled()) {
			log.debug("setPageInfo: value=" + value);
		}
		info = new Info(out, value);
		pageInfoIsSet = true;
	}

	boolean pageErrorPageIsSet = false;

	public void setPageErrorPage(String value) {

		if (pageErrorPageIsSet && !errorPage.equals(value)) {
			String error = "Multiple, inconsistent uses of page directive errorPage";
			log.error(error);
			throw new JSPCompileException(error);
		}

		if (log.isDebugEnabled()) {
			log.debug("setPageErrorPage: value=" + value);
		}

		errorPage = value;
		pageErrorPageIsSet = true;
	}

	boolean pageContentTypeIsSet = false;

	public void setPageContentType(String value) {

		if (pageContentTypeIsSet && !value.equals(pageContentType)) {
			String error = "Multiple, inconsistent uses of page directive contentType";
			log.error(error);
			throw new JSPCompileException(error);
		}

		if (log.isDebugEnabled()) {
			log.debug("setPageContentType: value=" + value);
		}

		pageContentType = value;
		pageContentTypeIsSet = true;
	}

	boolean isErrorPageIsSet = false;

	public void setPageIsErrorPage(String value) {

		boolean boolValue;
		try {
			boolValue = Boolean.valueOf(value).booleanValue();
		} catch (IllegalArgumentException iae) {
			String error = "Page directive isErrorPage, must be either true or false";
			log.error(error);
			throw new JSPCompileException(error);
		}

		if (log.isDebugEnabled()) {
			log.debug("setPageIsErrorPage: value=" + value);
		}

		if (isErrorPageIsSet && isErrorPage != boolValue) {
			String error = "Multiple use of page directive isErrorPage, is illegal";
			log.error(error);
			throw new JSPCompileException(error);
		}
		isErrorPage = boolValue;
		isErrorPageIsSet = true;
	}

	/**
	 * Sets the flag directly, bypassing the consistency check of setPageIsELIgnored.
	 */
	void setELIgnored(boolean elIgnored) {
		this.elIgnored = elIgnored;
	}

	boolean isELIgnoredIsSet = false;

	public void setPageIsELIgnored(String value) {

		boolean boolValue;
		try {
			boolValue = Boolean.valueOf(value).booleanValue();
		} catch (IllegalArgumentException iae) {
			String error = "Page directive isELIgnored, must be either true or false";
			log.error(error);
			throw new JSPCompileException(error);
		}

		if (log.isDebugEnabled()) {
			log.debug("setPageIsELIgnored: value=" + value);
		}

		// The version-based default from the constructor is not checked here; only a second
		// explicit directive with a different value fails.
		if (isELIgnoredIsSet && elIgnored != boolValue) {
			String error = "Multiple use of page directive isELIgnored, is illegal";
			log.error(error);
			throw new JSPCompileException(error);
		}

		elIgnored = boolValue;
		isELIgnoredIsSet = true;
	}

	/**
	 * No consistency check; the value is used only when the content type carries no charset.
	 */
	public void setPageEncoding(String pageEncoding) {
		this.pageEncoding = pageEncoding;
	}
	
	public void setScriptingDisallowed(boolean scriptingDisallowed) {
		this.scriptingDisallowed = scriptingDisallowed;
	}

	public WebApplication getWebApp() {
		return webApp;
	}
	
	public String getJspFilename() {
		return jspFilename;
	}
	
	Set includedFiles;
	/**
	 * Names collect in a HashSet, so repeats collapse and the order of the emitted array is
	 * undefined.
	 */
	public void addStaticIncludedFile(String filename) {
		if (includedFiles == null) {
			includedFiles = new HashSet();
		}
		includedFiles.add(filename);
	}
	/**
	 * Only allowed before any add or get, since both of those create the set; after either one
	 * this throws.
	 */
	public void setStaticIncludedFiles(Set filenames) {
		if (includedFiles != null) {
			throw new IllegalStateException("unexpected");
		}
		includedFiles = filenames;
	}
	/**
	 * Returns the live set, creating it if needed, so changes made by the caller reach the
	 * generated getStaticIncludedFiles.
	 */
	public Set getStaticIncludedFiles() {
		if (includedFiles == null) {
			includedFiles = new HashSet();
		}
		
		return includedFiles;
	}
	
	public void setIntrospectBeans(boolean introspectBeans) {
		this.introspectBeans = introspectBeans;
	}

	public Map getTaglibs() {
		return taglibs;
	}
	
	/**
	 * A list-backed stack of chunks with its top at the end of the list.
	 */
	class ChunkStack {

		ArrayList rep = new ArrayList();

		void push(Chunk chunk) {
			rep.add(chunk);
		}

		Chunk pop() {
			return (Chunk) rep.remove(rep.size() - 1);
		}

		Chunk top() {
			if (rep.size() == 0) {
				return null;
			}
			return (Chunk) rep.get(rep.size() - 1);
		}

		/**
		 * Scans from the top down and returns the first chunk whose class is cls or a subclass of
		 * it, or null when none matches.
		 */
		Chunk peek(Class cls) {
			for (int i = rep.size() - 1; i >= 0; i--) {
				Object chunk = rep.get(i);
				if (cls.isAssignableFrom(chunk.getClass())) {
					return (Chunk) chunk;
				}
			}
			return null;
		}

		int size() {
			return rep.size();
		}
	}

	/**
	 * Tag-file directives are not valid in a JSP page; this and the similar methods below only log
	 * an error and change nothing.
	 */
	public void setTagBodyContent(String bodyContent) {
		log.error("Tag directives only allowed in tag files");
	}

	public void setTagDynamicAttributes(String value) {
		log.error("Tag directives only allowed in tag files");
	}

	public void setTagDisplayName(String displayName) {
		log.error("Tag directives only allowed in tag files");
	}

	public void setTagSmallIcon(String smallIcon) {
		log.error("Tag directives only allowed in tag files");
	}

	public void setTagLargeIcon(String largeIcon) {
		log.error("Tag directives only allowed in tag files");
	}

	public void setTagDescription(String description) {
		log.error("Tag directives only allowed in tag files");
	}

	public void setTagExample(String example) {
		log.error("Tag directives only allowed in tag files");
	}

	public void addTagAttribute(String name, boolean required, boolean fragment, boolean rtExprValue, String type, String description) {
		log.error("Tag attribute directive not allowed in JSP page");
	}

	public void addTagVariable(String nameGiven, String nameFromAttribute, String alias, String variableClass, boolean declare, String scope, String description) {
		log.error("Tag variable directive not allowed in JSP page");
	}
	
    /**
     * Builds the class name of a tag file. Tags under WEB-INF/tags use their tag file path alone;
     * for the others the library location is prefixed, so location META-INF/x.tld and path
     * tags/a.tag give META-INF/x.tld_tags/a.tag. The result is mangled together with the
     * application URI.
     */
    public static String getClassName(WebApplication webApp, Tag tag) {
	StringBuffer longName = new StringBuffer();
	String taglibLocation = ((TagLibrary)tag.getOwner()).getLocation();
	if (taglibLocation.startsWith("WEB-INF/tags")) {
	    longName = new StringBuffer(tag.getTagFilePath());
	} else {
	    longName = new StringBuffer(taglibLocation);
	    longName.append('_');
	    longName.append(tag.getTagFilePath());
	}
	return JspCompiler.mangleClassName(webApp.getURI(), longName.toString());
    }
 
    public void addInvoke(String fragment, String var, String varReader, int scope) {
    	log.error("jsp:invoke not allow in jsp page");
    }

	/**
	 * Dynamic elements are containers: attached and pushed, so an endChunk must close each one.
	 */
	public void addElement(String name, Map attributes) {
		JspElement element = new JspElement(out, name, attributes, taglibs);
		chunkStack.top().addContent(element);
		chunkStack.push(element);
	}

	public void outputXmlDeclaration(boolean outputXmlDecl) {
		this.outputXmlDecl = outputXmlDecl;
	}

	public void setDoctype(String doctypeRootElement, String doctypePublic, String doctypeSystem) {
		// The public id and system id are inserted as given, with no added quoting: root html,
		// public P and system S give <!DOCTYPE html PUBLIC P S>, and without a public id the
		// result is <!DOCTYPE html SYSTEM S>.
		final String doctype 
				= "<!DOCTYPE " + doctypeRootElement 
				+ (doctypePublic!=null 
						? (" PUBLIC " + doctypePublic + " ") 
						: " SYSTEM ") 
				+ doctypeSystem + ">";
		// A conflicting second doctype is only logged; the latest one replaces the earlier.
		if (this.doctype!=null && !this.doctype.equals(doctype)) {
			log.error("Multiple inconsistent doctype definitions: " + this.doctype + "/" + doctype);
		}
		this.doctype = doctype;
	}
	
}
