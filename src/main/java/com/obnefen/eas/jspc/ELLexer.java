/*
 * Splits the body of one EL expression into tokens, one per call of nextToken, skipping blanks and
 * counting lines. One-character operators go through single; two-character operators are chosen by
 * looking one character ahead; words become IDENT unless the literals table gives them a keyword
 * type. Numbers and quoted strings have their own readers, the string reader building its token
 * text itself. The setters must run before lexing, since the closing brace and every reported
 * error dereference the selector or parser.
 */
package com.obnefen.eas.jspc;

import antlr.ANTLRHashString;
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

import java.io.Reader;
import java.util.Hashtable;

/**
 * Lexer for the inside of an EL expression, from after "${" up to and including the closing "}".
 * NonELLexer pushes it on the selector at "${"; at "}" it pops itself, so the text after the
 * expression is read by NonELLexer again. Both share one input state. The token types are the
 * parser's, as ELParser reads the tokens of both lexers.
 */
public class ELLexer extends CharScanner implements ELParserTokenTypes, TokenStream {

    /**
     * Receives every error this lexer reports, so it must be set before any input is read.
     */
    protected ELParser parser;
    /**
     * Popped when the closing brace is read; a null here fails at the first brace.
     */
    protected TokenStreamSelector selector;

    public ELLexer(Reader in) {
        this(new CharBuffer(in));
    }

    public ELLexer(InputBuffer ib) {
        this(new LexerSharedInputState(ib));
    }

    public ELLexer(LexerSharedInputState state) {
        super(state);
        // With case-sensitive literals, "AND" or "True" stay IDENT and only the lower-case words
        // below become keywords.
        caseSensitiveLiterals = true;
        setCaseSensitive(true);
        literals = new Hashtable();
        addLiteral("or", LITERAL_or);
        addLiteral("and", LITERAL_and);
        addLiteral("not", LITERAL_not);
        addLiteral("empty", LITERAL_empty);
        addLiteral("ne", LITERAL_ne);
        addLiteral("eq", LITERAL_eq);
        addLiteral("gt", LITERAL_gt);
        addLiteral("ge", LITERAL_ge);
        addLiteral("lt", LITERAL_lt);
        addLiteral("le", LITERAL_le);
        addLiteral("div", LITERAL_div);
        addLiteral("mod", LITERAL_mod);
        addLiteral("true", LITERAL_true);
        addLiteral("false", LITERAL_false);
        addLiteral("null", LITERAL_null);
    }

    private void addLiteral(String word, int type) {
        // Keys carry this lexer so their hashing and comparison follow its case sensitivity when
        // testLiteralsTable looks a word up.
        literals.put(new ANTLRHashString(word, this), new Integer(type));
    }

    public void setParser(ELParser parser) {
        this.parser = parser;
    }

    public void setSelector(TokenStreamSelector selector) {
        this.selector = selector;
    }

    public void reportError(RecognitionException ex) {
        parser.reportError(ex);
    }

    public Token nextToken() throws TokenStreamException {
        try {
            while (true) {
                // Consumed characters accumulate in text, so clearing it on each pass keeps
                // skipped blanks out of the next token's text.
                resetText();
                char c = LA(1);
                switch (c) {
                case ' ':
                case '\t':
                case '\r':
                    consume();
                    continue;
                case '\n':
                    consume();
                    newline();
                    continue;
                case '}':
                    consume();
                    // The expression ends here; hand the input back to NonELLexer.
                    selector.pop();
                    // The pop only affects later calls; this brace still comes back from this
                    // lexer as EXPR_END.
                    return makeToken(EXPR_END);
                case '(':
                    return single(LPAREN);
                case ')':
                    return single(RPAREN);
                case '[':
                    return single(LBRACKET);
                case ']':
                    return single(RBRACKET);
                case ':':
                    return single(COLON);
                case ',':
                    return single(COMMA);
                case '?':
                    return single(QUESTION_MARK);
                case '+':
                    return single(PLUS);
                case '-':
                    return single(MINUS);
                case '*':
                    return single(MULT);
                case '/':
                    return single(DIV);
                case '%':
                    return single(MOD);
                case '&':
                    // A lone '&' fails inside match and surfaces as a
                    // TokenStreamRecognitionException; the same holds for '|' and '='.
                    match("&&");
                    return makeToken(AND);
                case '|':
                    match("||");
                    return makeToken(OR);
                case '=':
                    match("==");
                    return makeToken(EQ);
                case '!':
                    consume();
                    // "!=" gives NE, while "!x" gives NOT here and IDENT on the next call.
                    if (LA(1) == '=') {
                        consume();
                        return makeToken(NE);
                    }
                    return makeToken(NOT);
                case '<':
                    consume();
                    if (LA(1) == '=') {
                        consume();
                        return makeToken(LE);
                    }
                    return makeToken(LT);
                case '>':
                    consume();
                    if (LA(1) == '=') {
                        consume();
                        return makeToken(GE);
                    }
                    return makeToken(GT);
                case '\'':
                case '"':
                    return mSTRING();
                case EOF_CHAR:
                    // An expression with no closing brace ends here with an EOF token.
                    uponEOF();
                    return makeToken(Token.EOF_TYPE);
                default:
                    // A dot starts a number only before a digit, so ".5" is NUM_FLOAT while "a.b"
                    // gives DOT between two IDENTs.
                    if ((c >= '0' && c <= '9') || (c == '.' && LA(2) >= '0' && LA(2) <= '9')) {
                        return mNUMBER();
                    }
                    if (c == '.') {
                        return single(DOT);
                    }
                    if (Character.isJavaIdentifierStart(c)) {
                        // The loop stops at EOF_CHAR so a word at the end of input does not run
                        // past it.
                        while (Character.isJavaIdentifierPart(LA(1)) && LA(1) != EOF_CHAR) {
                            consume();
                        }
                        // The word is looked up in the literals table: "eq" yields LITERAL_eq,
                        // "foo" stays IDENT.
                        return textToken(testLiteralsTable(IDENT));
                    }
                    // Any other character, such as '#' or '@', has no token.
                    throw new NoViableAltForCharException(c, getFilename(), getLine(), getColumn());
                }
            }
        } catch (RecognitionException e) {
            // nextToken may only throw TokenStreamException, so character-level errors are
            // wrapped, keeping the underlying IOException when there is one.
            throw new TokenStreamRecognitionException(e);
        } catch (CharStreamException cse) {
            if (cse instanceof CharStreamIOException) {
                throw new TokenStreamIOException(((CharStreamIOException) cse).io);
            }
            throw new TokenStreamException(cse.getMessage());
        }
    }

    private Token single(int type) throws CharStreamException {
        consume();
        return makeToken(type);
    }

    private Token textToken(int type) {
        Token token = makeToken(type);
        // makeToken does not fill in the text, so the characters consumed since resetText are
        // copied in.
        token.setText(text.toString());
        return token;
    }

    /**
     * NUM_INT or NUM_FLOAT: digits, an optional fraction and an optional exponent.
     */
    private Token mNUMBER() throws RecognitionException, CharStreamException {
        // Traces: "12" is NUM_INT; "1.5", "1." and "3e10" are NUM_FLOAT, since a dot or exponent
        // alone switches the type.
        int type = NUM_INT;
        while (LA(1) >= '0' && LA(1) <= '9') {
            consume();
        }
        if (LA(1) == '.') {
            type = NUM_FLOAT;
            consume();
            while (LA(1) >= '0' && LA(1) <= '9') {
                consume();
            }
        }
        if (LA(1) == 'e' || LA(1) == 'E') {
            type = NUM_FLOAT;
            consume();
            if (LA(1) == '+' || LA(1) == '-') {
                consume();
            }
            // The exponent needs at least one digit, so "2e+" throws a mismatch here.
            matchRange('0', '9');
            while (LA(1) >= '0' && LA(1) <= '9') {
                consume();
            }
        }
        return textToken(type);
    }

    /**
     * A string in single or double quotes; \', \" and \\ stand for the quoted character. The
     * token text is the value without quotes and escapes.
     */
    private Token mSTRING() throws RecognitionException, CharStreamException {
        // The opening quote is kept, so the other kind of quote is plain inside: 'a"b' yields a"b.
        char quote = LA(1);
        consume();
        StringBuffer value = new StringBuffer();
        while (LA(1) != quote) {
            char c = LA(1);
            if (c == EOF_CHAR) {
                throw new NoViableAltForCharException(c, getFilename(), getLine(), getColumn());
            }
            // Only a backslash before a quote or backslash is an escape; "a\n" keeps both the
            // backslash and the n.
            if (c == '\\' && (LA(2) == '\'' || LA(2) == '"' || LA(2) == '\\')) {
                consume();
                c = LA(1);
            }
            if (c == '\n') {
                // Newlines inside a string still advance the line count used in error positions.
                newline();
            }
            value.append(c);
            consume();
        }
        // Consumes the closing quote; the accumulated text with quotes and backslashes is then
        // replaced by the unescaped value.
        consume();
        Token token = makeToken(STRING);
        token.setText(value.toString());
        return token;
    }
}
