package com.obnefen.eas.jspc;

import antlr.RecognitionException;
import antlr.TokenStreamException;
import antlr.TokenStreamSelector;

import com.obnefen.util.dir.DirHandle;

import java.io.InputStream;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Category;
import org.w3c.dom.Document;

/**
 * Utility class for parsing JSP.
 */

public class Jsp2Dom
{
    private static final Category log =
	Category.getInstance(Jsp2Dom.class.getName());
    
    /**
     * Parses the JSP passed on the InputStream and returns an XML DOM
     * of the result, or null if parsing fails.
     * 
     * @param jspStream  a JSP page
     * 
     * @param rootDir    the root directory for this compilation
     * 
     * @param jspFileName  the name of the JSP file, used in error messages.
     */
    public static Document
	jsp2Dom(InputStream jspStream,
		DirHandle rootDir,
		String jspFileName,
		JspCompiler jspCompiler,
		Set includedFiles)
    {
	JSPLexer         lexer    = null;
	JSPParser        parser   = null;
	TokenStreamSelector selector  = null;
	Document         doc      = null;
	
	// The context class loader is switched to this class's loader so
	// DocumentBuilderFactory.newInstance resolves through it. The finally block restores the
	// previous loader, even on the early return.
	ClassLoader classLoader =
	    Jsp2Dom.class.getClassLoader();
	ClassLoader ccl =
	    Thread.currentThread().getContextClassLoader();
	Thread.currentThread().setContextClassLoader(classLoader);
	try {
	    DocumentBuilderFactory builderFactory =
		DocumentBuilderFactory.newInstance();
	    
	    DocumentBuilder docBuilder = null;
	    try {
		docBuilder = builderFactory.newDocumentBuilder();
	    }
	    catch (Exception ex) {
		log.error("Parsing " + jspFileName, ex);
		// If no builder can be created, null is returned without any parsing.
		return null;
	    }
	    
	    try {
		// Build lexer and parser
		DynInputStreamReader reader = new DynInputStreamReader(jspStream);
		lexer = new JSPLexer(reader);
		lexer.setReader(reader);
		lexer.setFilename(jspFileName);
		
		lexer.setIsSubLexer(false);
		selector = new TokenStreamSelector();
		selector.select(lexer);
		
		parser = new JSPParser(selector);
		parser.setDocumentBuilder(docBuilder);
		parser.setSelector(selector);
		parser.setJspCompiler(jspCompiler);
		parser.setRootDir(rootDir);
		
		parser.setIncludedFiles(includedFiles);

		// The lexer gets the parser only after the parser is fully configured.
		lexer.setParser(parser);
		
		// Do the parsing
		doc = parser.jspspec();
		
		// Recoverable errors set the failed flag rather than throwing, so a document that was
		// still built is discarded here.
		if (parser.isFailed())
		    doc = null;
	    }
	    catch (RecognitionException ex) {
		// Thrown parse errors leave doc null, so the method returns null.
		log.error("Parsing " + jspFileName + ", "
		    + "line " + lexer.getLine()
		    + ", column " + lexer.getColumn()
		    + ": " + ex.getMessage());
	    }
	    catch (TokenStreamException ex) {
		 log.error("Parsing " + jspFileName + ", "
		    + "line " + lexer.getLine()
		    + ", column " + lexer.getColumn()
		    + ": " + ex.getMessage());
	    }
	}
	finally {
	    Thread.currentThread().setContextClassLoader(ccl);
	}
	return doc;
    }
    
}
