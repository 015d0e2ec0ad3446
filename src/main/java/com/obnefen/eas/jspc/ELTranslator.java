/*
 * Translates a JSP EL string into Java source text by running an ANTLR parser over two lexers that
 * share one input state, joined by a TokenStreamSelector. The printToOut flag sets how output
 * pieces are wrapped: as separate out.print(...) statements, or joined with + into one expression.
 * The parsed result is coerced to the expected type. When the input has no EL syntax, or a
 * recognition or token stream error occurs, the method returns null; errors are logged with the
 * JSP file and adjusted line.
 */
package com.obnefen.eas.jspc;

import antlr.CharScanner;
import antlr.Parser;
import antlr.RecognitionException;
import antlr.TokenStreamException;
import antlr.TokenStreamSelector;

import java.io.Reader;
import java.io.StringReader;
import java.util.Map;

import javax.servlet.jsp.el.FunctionMapper;

import org.apache.log4j.Category;

/**
 * Compiles JSP EL into a Java expression.
 */
public class ELTranslator {

    private final static Category log = Category.getInstance(ELTranslator.class);


    /**
     * Compiles the input EL into Java code.
     * 
     * @param jspFile Filename of current jsp file, for error reporting. 
     * @return EL output expression, or <code>null</code> if the input is not
     *         EL syntax or cannot be parsed.
     */
    public static String compile(
        String elstring,
        Map tagLibs,
        String defaultNameSpace,
        Class expectedType,
        boolean printToOut,
        boolean useVariableResolver,
        final String jspFile,
        int line)
    {
		// The taglib map is wrapped in a TaglibFunctionMapper, and the overload that takes a
		// FunctionMapper does the work.
		FunctionMapper functionMapper = new TaglibFunctionMapper(tagLibs);
		return compile(elstring, functionMapper, defaultNameSpace, expectedType,
				printToOut, useVariableResolver, jspFile, line);
    }
    	
    public static String compile(
            String elstring,
            FunctionMapper functionMapper,
            String defaultNameSpace,
            Class expectedType,
            boolean printToOut,
            boolean useVariableResolver,
            final String jspFile,
            int line)
        {
            ELParser parser = null;
            ELLexer lexer = null;
            NonELLexer non_lexer = null;
            int lineOffset = line - 1;
            try {
                Reader reader = new StringReader(elstring);
                lexer = new ELLexer(reader);
                ((CharScanner)lexer).setFilename(jspFile);
                // Sharing the ELLexer's input state makes both lexers consume the same characters.
                non_lexer = new NonELLexer(((CharScanner) lexer).getInputState());
                TokenStreamSelector selector = new TokenStreamSelector();
                lexer.setSelector(selector);
                non_lexer.setSelector(selector);
                selector.addInputStream(lexer,"ELLexer");
                selector.addInputStream(non_lexer, "NonELLexer");
                // Reading begins with the NonELLexer stream; both lexers hold the selector and the
                // parser.
                selector.select("NonELLexer");
                parser = new ELParser(selector);
                lexer.setParser(parser);
                non_lexer.setParser(parser);
                parser.setFunctionMapper(functionMapper);
                parser.setDefaultNameSpace(defaultNameSpace);
                parser.setUseVariableResolver(useVariableResolver);
                ((Parser)parser).setFilename(jspFile);
                parser.setLineNoOffset(lineOffset);
                parser.setExprType(expectedType);
                if (printToOut) {
                    // With printToOut, each output piece is emitted as its own out.print(...);
                    // statement.
                    parser.setOutputStart("out.print(");
                    parser.setOutputCont("out.print(");
                    parser.setOutputEnd(");\n");
                } else {
                    parser.setOutputStart("");
                    // Without printToOut, pieces are concatenated with " + " into a single
                    // expression.
                    parser.setOutputCont(" + ");
                    parser.setOutputEnd("");
                }
                TypedExpression te = parser.multiExpr();
                // A successful parse still returns null when the text contained no EL syntax.
                if (parser.isElSyntax()) {
                    return te.coerceTo(expectedType);
                } else {
                    return null;
                }
            } catch (RecognitionException e) {
                int errLine = lexer.getLine();
                lexer.getColumn();
                // Error messages take the form file:line: message, with the lexer's current line
                // shifted by lineOffset.
                log.error(jspFile + ":" + (lineOffset+errLine) + ": " + e.getMessage());

            } catch (TokenStreamException e) {
                int errLine = lexer.getLine();
                lexer.getColumn();
                log.error(jspFile + ":" + (lineOffset+errLine) + ": " + e.getMessage());
            }
            return null;
        }

    public static void interpret(String elstring) {
	}

}
