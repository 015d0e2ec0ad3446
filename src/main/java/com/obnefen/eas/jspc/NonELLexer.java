package com.obnefen.eas.jspc;

import antlr.ByteBuffer;
import antlr.CharBuffer;
import antlr.CharScanner;
import antlr.CharStreamException;
import antlr.CharStreamIOException;
import antlr.InputBuffer;
import antlr.LexerSharedInputState;
import antlr.NoViableAltForCharException;
import antlr.RecognitionException;
import antlr.Token;
import antlr.TokenStream;
import antlr.TokenStreamException;
import antlr.TokenStreamIOException;
import antlr.TokenStreamRecognitionException;
import antlr.TokenStreamSelector;

import java.io.InputStream;
import java.io.Reader;
import java.util.Hashtable;

import org.apache.log4j.Category;

public class NonELLexer extends CharScanner implements NonELLexerTokenTypes, TokenStream {

    private static final Category log = Category.getInstance(JSPLexer.class.getName());
    protected ELParser parser;
    protected TokenStreamSelector selector;
    protected int tokColumn = 1;
    protected int column = 1;

    public NonELLexer(InputStream in) {

        this(new ByteBuffer(in));
    }

    public NonELLexer(Reader in) {

        this(new CharBuffer(in));
    }

    public NonELLexer(InputBuffer ib) {

        this(new LexerSharedInputState(ib));
    }

    public NonELLexer(LexerSharedInputState state) {

        super(state);
        caseSensitiveLiterals = true;
        setCaseSensitive(true);
        literals = new Hashtable();
    }

    public void setParser(ELParser parser) {

        this.parser = parser;
    }

    public void setSelector(TokenStreamSelector selector) {

        this.selector = selector;
    }

    public int getColumn() {

        return column;
    }

    public void consume() throws CharStreamException {

        if (text.length() == 0) {
            tokColumn = column;
        }
        if (LA(1) == '\n') {
            column = 1;
        } else {
            column++;
        }
        super.consume();
    }

    protected Token makeToken(int t) {

        Token tok = super.makeToken(t);
        tok.setColumn(tokColumn);
        return tok;
    }

    public void reportError(RecognitionException ex) {

        parser.reportError(ex);
    }

    public void uponEOF() throws CharStreamException, TokenStreamException {

        super.uponEOF();
        if (parser.emittingText) {
            parser.out.append('"');
            parser.endOutput();
        }
    }

    public Token nextToken() throws TokenStreamException {

        while (true) {
            int _ttype = Token.INVALID_TYPE;
            setCommitToPath(false);
            int _m;
            _m = mark();

            resetText();

            try {   // for char stream error handling
                try {   // for lexical error handling
                    if (LA(1) == '$') {
                        mEXPR_START(true);
                        Token token = _returnToken;
                    } else if (LA(1) == '\uFFFF') { // EOF
                        uponEOF();
                        _returnToken = makeToken(Token.EOF_TYPE);
                    } else {
                        commit();
                        try {
                            mIGNORE(false);
                        } catch (RecognitionException ee) {
                            reportError(ee);
                            consume();
                        }
                        continue;
                    }
                    commit();
                    if (_returnToken == null) {
                        continue;
                    }
                    _ttype = _returnToken.getType();
                    _ttype = testLiteralsTable(_ttype);
                    _returnToken.setType(_ttype);
                    return _returnToken;
                } catch (RecognitionException e) {
                    if (!getCommitToPath()) {
                        rewind(_m);
                        resetText();
                        try {
                            mIGNORE(false);
                        } catch (RecognitionException ee) {
                            reportError(ee);
                            consume();
                        }
                        continue;
                    }
                    throw new TokenStreamRecognitionException(e);
                }
            } catch (CharStreamException cse) {
                if (cse instanceof CharStreamIOException) {
                    throw new TokenStreamIOException(((CharStreamIOException) cse).io);
                } else {
                    throw new TokenStreamException(cse.getMessage());
                }
            }
        }
    }

    public final void mEXPR_START(boolean _createToken) throws RecognitionException, CharStreamException, TokenStreamException {

        Token _token = null;
        int _begin = text.length();
        int _ttype = EXPR_START;
        match("${");
        selector.push("ELLexer");
        if (_createToken && (_token == null) && (_ttype != Token.SKIP)) {
            _token = makeToken(_ttype);
            _token.setText(new String(text.getBuffer(), _begin, text.length() - _begin));
        }
        _returnToken = _token;
    }

    private final void mIGNORE(boolean _createToken) throws RecognitionException, CharStreamException, TokenStreamException {

        Token _token = null;
        int _begin = text.length();
        int _ttype = IGNORE;

        if (LA(1) == '\r') {
            match('\r');
            text.setLength(_begin);
            text.append("\\r");
        } else if (LA(1) == '\n') {
            match('\n');
            text.setLength(_begin);
            text.append("\\n");
            newline();
        } else if (LA(1) == '\t') {
            match('\t');
            text.setLength(_begin);
            text.append("\\t");
        } else if (LA(1) == '"') {
            match('"');
            text.setLength(_begin);
            text.append("\\\"");
        } else if (LA(1) == '\\') {
            match('\\');
            text.setLength(_begin);
            text.append("\\\\");
        } else if (((LA(1) >= '\u0000') && (LA(1) <= '\uFFFE'))) {
            matchNot(EOF_CHAR);
        } else {
            throw new NoViableAltForCharException(LA(1), getFilename(),
                    getLine(), getColumn());
        }
        parser.emitText(new String(text.getBuffer(), _begin, text.length() - _begin));
        if (_createToken && (_token == null) && (_ttype != Token.SKIP)) {
            _token = makeToken(_ttype);
            _token.setText(new String(text.getBuffer(), _begin, text.length() - _begin));
        }
        _returnToken = _token;
    }
}
