package com.obnefen.eas.jspc;

import antlr.CharBuffer;
import antlr.CharScanner;
import antlr.CharStreamException;
import antlr.CharStreamIOException;
import antlr.InputBuffer;
import antlr.LexerSharedInputState;
import antlr.RecognitionException;
import antlr.Token;
import antlr.TokenStream;
import antlr.TokenStreamException;
import antlr.TokenStreamIOException;
import antlr.TokenStreamRecognitionException;

import com.obnefen.util.dir.FileHandle;

import java.io.IOException;
import java.io.Reader;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Category;

/**
 * Lexer for JSP pages in standard syntax. Each call of nextToken reads one construct (template
 * text, a comment, a directive, a scripting element, or the start or end tag of a standard or
 * custom action), has the parser add it to the XML view of the page, and returns it as an
 * ELEMENT token.
 *
 * A static include runs a sub-lexer over the included file: it is pushed on the parser's
 * selector and pops itself at its end, so the included constructs land in the same document.
 */
public class JSPLexer extends CharScanner implements JSPParserTokenTypes, TokenStream {

    private static final Category log = Category.getInstance(JSPLexer.class.getName());

    protected JSPParser parser;
    protected DynInputStreamReader reader;
    protected boolean isSubLexer;

    public JSPLexer(Reader in) {
        this(new CharBuffer(in));
    }

    public JSPLexer(InputBuffer ib) {
        this(new LexerSharedInputState(ib));
    }

    public JSPLexer(LexerSharedInputState state) {
        super(state);
        caseSensitiveLiterals = true;
        setCaseSensitive(true);
        literals = new Hashtable();
    }

    public void setParser(JSPParser parser) {
        this.parser = parser;
    }

    /**
     * The reader the input comes through; a pageEncoding sets its encoding.
     */
    public void setReader(DynInputStreamReader reader) {
        this.reader = reader;
    }

    /**
     * A sub-lexer reads a statically included file and gives the input back at its end.
     */
    public void setIsSubLexer(boolean isSubLexer) {
        this.isSubLexer = isSubLexer;
    }

    public void reportError(RecognitionException ex) {
        parser.reportError(ex);
    }

    public void uponEOF() throws TokenStreamException, CharStreamException {
        if (isSubLexer) {
            try {
                reader.close();
            } catch (IOException ex) {
                log.error("Closing " + getFilename(), ex);
            }
            parser.selector.pop();
            parser.selector.retry();
        }
    }

    public Token nextToken() throws TokenStreamException {
        try {
            resetText();
            if (LA(1) == EOF_CHAR) {
                uponEOF();
                return makeToken(Token.EOF_TYPE);
            }
            String location = getFilename() + ":" + getLine();
            if (ahead("<%--")) {
                mCOMMENT(location);
            } else if (ahead("<%@")) {
                mDIRECTIVE(location);
            } else if (ahead("<%!")) {
                mSCRIPTING("declaration", 3, location);
            } else if (ahead("<%=")) {
                mSCRIPTING("expression", 3, location);
            } else if (ahead("<%")) {
                mSCRIPTING("scriptlet", 2, location);
            } else if (LA(1) == '<' && LA(2) == '/' && tagAhead(3)) {
                mEND_TAG(location);
            } else if (LA(1) == '<' && tagAhead(2)) {
                mSTART_TAG(location);
            } else {
                mTEXT(location);
            }
            return makeToken(ELEMENT);
        } catch (RecognitionException e) {
            throw new TokenStreamRecognitionException(e);
        } catch (CharStreamException cse) {
            if (cse instanceof CharStreamIOException) {
                throw new TokenStreamIOException(((CharStreamIOException) cse).io);
            }
            throw new TokenStreamException(cse.getMessage());
        }
    }

    /**
     * True if the input continues with s.
     */
    protected boolean ahead(String s) throws CharStreamException {
        for (int i = 0; i < s.length(); i++) {
            if (LA(i + 1) != s.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * True if a tag name with the prefix of a standard or custom action starts at LA(pos).
     */
    protected boolean tagAhead(int pos) throws CharStreamException {
        StringBuffer prefix = new StringBuffer();
        for (int i = pos; i < pos + 64; i++) {
            char c = LA(i);
            if (c == ':') {
                return parser.isTagPrefix(prefix.toString()) && isNameChar(LA(i + 1));
            }
            if (!isNameChar(c)) {
                return false;
            }
            prefix.append(c);
        }
        return false;
    }

    protected static boolean isNameChar(char c) {
        return c != EOF_CHAR && (Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' || c == ':');
    }

    /**
     * Consumes one character, counting lines.
     */
    protected char next() throws CharStreamException {
        char c = LA(1);
        consume();
        if (c == '\n') {
            newline();
        }
        return c;
    }

    protected void skip(int count) throws CharStreamException {
        for (int i = 0; i < count; i++) {
            next();
        }
    }

    protected void skipWhitespace() throws CharStreamException {
        while (Character.isWhitespace(LA(1)) && LA(1) != EOF_CHAR) {
            next();
        }
    }

    protected void unterminated(String what, String location) throws RecognitionException {
        throw new RecognitionException("Unterminated " + what + " starting at " + location, getFilename(), getLine(), getColumn());
    }

    /**
     * Template text, up to the next JSP construct. "&lt;\%" stands for "&lt;%".
     */
    protected void mTEXT(String location) throws CharStreamException {
        StringBuffer sb = new StringBuffer();
        do {
            if (ahead("<\\%")) {
                skip(3);
                sb.append("<%");
            } else {
                sb.append(next());
            }
        } while (LA(1) != EOF_CHAR && !ahead("<%") && !(LA(1) == '<' && (tagAhead(2) || (LA(2) == '/' && tagAhead(3)))));
        parser.addText(sb.toString(), location);
    }

    /**
     * &lt;%-- ... --%&gt; is dropped.
     */
    protected void mCOMMENT(String location) throws RecognitionException, CharStreamException {
        skip(4);
        while (!ahead("--%>")) {
            if (LA(1) == EOF_CHAR) {
                unterminated("comment", location);
            }
            next();
        }
        skip(4);
    }

    /**
     * &lt;% ... %&gt;, &lt;%= ... %&gt; and &lt;%! ... %&gt;. "%\&gt;" stands for "%&gt;".
     */
    protected void mSCRIPTING(String kind, int start, String location) throws RecognitionException, CharStreamException {
        skip(start);
        StringBuffer code = new StringBuffer();
        while (!ahead("%>")) {
            if (LA(1) == EOF_CHAR) {
                unterminated(kind, location);
            }
            if (ahead("%\\>")) {
                skip(3);
                code.append("%>");
            } else {
                code.append(next());
            }
        }
        skip(2);
        parser.addScripting(kind, code.toString(), location);
    }

    /**
     * &lt;%@ name attr="value" ... %&gt;. The include directive is read here by a sub-lexer; a
     * pageEncoding, or else the charset of the contentType, sets the encoding of the input.
     */
    protected void mDIRECTIVE(String location) throws RecognitionException, CharStreamException, TokenStreamException {
        skip(3);
        skipWhitespace();
        String name = readName();
        Map attributes = readAttributes("%>", location);
        // Nothing is looked at past the "%>" before the encoding is set.
        match("%>");
        if ("include".equals(name)) {
            include((String) attributes.get("file"), location);
            return;
        }
        if ("page".equals(name) || "tag".equals(name)) {
            String encoding = (String) attributes.get("pageEncoding");
            String contentType = (String) attributes.get("contentType");
            if (encoding == null && contentType != null && contentType.indexOf("charset=") >= 0) {
                encoding = contentType.substring(contentType.indexOf("charset=") + 8).trim();
            }
            if (encoding != null && !isSubLexer) {
                try {
                    reader.setEncoding(encoding);
                    parser.setEncoding(encoding);
                } catch (Exception ex) {
                    parser.error("Cannot use encoding " + encoding + ": " + ex.getMessage(), location);
                }
            }
        }
        parser.addDirective(name, attributes, location);
    }

    /**
     * Pushes a sub-lexer for the included file. The file name is relative to the including file,
     * or to the root directory if it starts with '/'.
     */
    protected void include(String file, String location) throws TokenStreamException {
        if (file == null) {
            parser.error("include directive without file attribute", location);
            return;
        }
        String path = file;
        if (!path.startsWith("/")) {
            String current = getFilename();
            int idx = current == null ? -1 : current.lastIndexOf('/');
            if (idx != -1) {
                path = current.substring(0, idx) + "/" + path;
            }
        }
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        FileHandle fileHandle = parser.rootDir == null ? null : parser.rootDir.openFile(path);
        if (fileHandle == null) {
            parser.error("Included file not found: " + file, location);
            return;
        }
        DynInputStreamReader subReader;
        try {
            subReader = new DynInputStreamReader(fileHandle.getInputStream());
            if (parser.getEncoding() != null) {
                subReader.setEncoding(parser.getEncoding());
            }
        } catch (IOException ex) {
            parser.error("Cannot read included file " + file + ": " + ex.getMessage(), location);
            return;
        }
        if (parser.includedFiles != null) {
            parser.includedFiles.add(path);
        }
        JSPLexer sub = new JSPLexer(subReader);
        sub.setReader(subReader);
        sub.setFilename(path);
        sub.setIsSubLexer(true);
        sub.setParser(parser);
        parser.selector.push(sub);
        parser.selector.retry();
    }

    /**
     * &lt;prefix:name attr="value" ... &gt; or .../&gt;
     */
    protected void mSTART_TAG(String location) throws RecognitionException, CharStreamException {
        next();
        String name = readName();
        Map attributes = readAttributes(">", location);
        boolean empty = LA(1) == '/';
        if (empty) {
            next();
        }
        match('>');
        parser.startElement(name, attributes, empty, location);
    }

    /**
     * &lt;/prefix:name&gt;
     */
    protected void mEND_TAG(String location) throws RecognitionException, CharStreamException {
        skip(2);
        String name = readName();
        skipWhitespace();
        match('>');
        parser.endElement(name, location);
    }

    protected String readName() throws CharStreamException {
        StringBuffer sb = new StringBuffer();
        while (isNameChar(LA(1))) {
            sb.append(next());
        }
        return sb.toString();
    }

    /**
     * Reads name="value" pairs up to end (which is not consumed), or up to "/&gt;" for tags.
     */
    protected Map readAttributes(String end, String location) throws RecognitionException, CharStreamException {
        Map attributes = new LinkedHashMap();
        while (true) {
            skipWhitespace();
            if (ahead(end) || ahead("/>")) {
                return attributes;
            }
            if (LA(1) == EOF_CHAR) {
                unterminated("tag or directive", location);
            }
            String name = readName();
            if (name.length() == 0) {
                throw new RecognitionException("Attribute name expected, found '" + LA(1) + "'", getFilename(), getLine(), getColumn());
            }
            skipWhitespace();
            match('=');
            skipWhitespace();
            attributes.put(name, readValue(location));
        }
    }

    /**
     * A quoted attribute value. A request-time value "&lt;%= expr %&gt;" becomes "%= expr %", as
     * in the XML view; \', \", \\, "&lt;\%" and "%\&gt;" stand for ', ", \, "&lt;%" and "%&gt;".
     */
    protected String readValue(String location) throws RecognitionException, CharStreamException {
        char quote = LA(1);
        if (quote != '"' && quote != '\'') {
            throw new RecognitionException("Quoted attribute value expected, found '" + quote + "'", getFilename(), getLine(), getColumn());
        }
        next();
        StringBuffer value = new StringBuffer();
        if (ahead("<%=")) {
            skip(3);
            value.append("%=");
            while (!ahead("%>")) {
                if (LA(1) == EOF_CHAR) {
                    unterminated("expression", location);
                }
                value.append(next());
            }
            skip(2);
            value.append('%');
        } else {
            while (LA(1) != quote) {
                if (LA(1) == EOF_CHAR) {
                    unterminated("attribute value", location);
                }
                if (LA(1) == '\\' && (LA(2) == '\'' || LA(2) == '"' || LA(2) == '\\')) {
                    next();
                    value.append(next());
                } else if (ahead("<\\%")) {
                    skip(3);
                    value.append("<%");
                } else if (ahead("%\\>")) {
                    skip(3);
                    value.append("%>");
                } else {
                    value.append(next());
                }
            }
        }
        match(quote);
        return value.toString();
    }
}
