/*
 * Turns a message selector's characters into tokens for MessageSelectorParser. nextToken skips
 * blanks and line breaks, then picks a branch by the first character: quotes go to stringLiteral,
 * digits and a dot before a digit go to number, and identifier starts go to a loop whose text is
 * checked against the keyword table. Each branch consumes characters through CharScanner, which
 * adds them to the current text, and token copies that text into the token it returns. resetText
 * at the top of each pass keeps skipped whitespace out of the next token. Scanning errors leave
 * nextToken only as TokenStreamException or its subclass.
 */
package com.obnefen.eas.jms;

import antlr.ANTLRHashString;
import antlr.CharBuffer;
import antlr.CharScanner;
import antlr.CharStreamException;
import antlr.InputBuffer;
import antlr.LexerSharedInputState;
import antlr.NoViableAltForCharException;
import antlr.RecognitionException;
import antlr.Token;
import antlr.TokenStream;
import antlr.TokenStreamException;
import antlr.TokenStreamRecognitionException;

import java.io.Reader;
import java.util.Hashtable;

/**
 * Token scanner for MessageSelectorParser. Keywords are recognized in any case, as the JMS
 * selector syntax requires; identifiers keep their case. String literals keep their quotes
 * (StringValue.decodeString removes them). Numbers keep their radix prefix and suffix
 * (LongValue and DoubleValue read them).
 */
public class MessageSelectorLexer extends CharScanner implements MessageSelectorParserTokenTypes, TokenStream
{
    public MessageSelectorLexer(Reader in)
    {
        this(new CharBuffer(in));
    }

    public MessageSelectorLexer(InputBuffer ib)
    {
        this(new LexerSharedInputState(ib));
    }

    public MessageSelectorLexer(LexerSharedInputState state)
    {
        super(state);
        // Keyword lookup ignores case while the characters keep theirs, so "AND", "And" and "and"
        // all give LITERAL_and, but an identifier "Price" keeps its text as written.
        caseSensitiveLiterals = false;
        setCaseSensitive(true);
        literals = new Hashtable();
        literal("or", LITERAL_or);
        literal("and", LITERAL_and);
        literal("in", LITERAL_in);
        literal("like", LITERAL_like);
        literal("escape", LITERAL_escape);
        literal("is", LITERAL_is);
        literal("null", LITERAL_null);
        literal("not", LITERAL_not);
        literal("between", LITERAL_between);
        literal("true", LITERAL_true);
        literal("false", LITERAL_false);
    }

    private void literal(String text, int type)
    {
        literals.put(new ANTLRHashString(text, this), new Integer(type));
    }

    public Token nextToken() throws TokenStreamException
    {
        try
        {
            for (;;)
            {
                resetText();
                // LA(1) only peeks; a character becomes part of the token text when consume is
                // called.
                char c = LA(1);
                switch (c)
                {
                case ' ':
                case '\t':
                case '\f':
                    consume();
                    continue;
                // A "\r\n" pair is taken as one line break, so the line count goes up once and not
                // twice.
                case '\r':
                    consume();
                    if (LA(1) == '\n')
                        consume();
                    newline();
                    continue;
                case '\n':
                    consume();
                    newline();
                    continue;
                case ',':
                    return single(COMMA);
                case '(':
                    return single(LPAREN);
                case ')':
                    return single(RPAREN);
                case '=':
                    return single(EQUAL);
                case '+':
                    return single(PLUS);
                case '-':
                    return single(MINUS);
                case '*':
                    return single(STAR);
                case '/':
                    return single(DIV);
                // The '<' is consumed before peeking, so single then takes the second character
                // and the text becomes "<>" or "<="; otherwise the token is "<" alone.
                case '<':
                    consume();
                    if (LA(1) == '>')
                        return single(NOT_EQUAL);
                    if (LA(1) == '=')
                        return single(LE);
                    return token(LT);
                case '>':
                    consume();
                    if (LA(1) == '=')
                        return single(GE);
                    return token(GT);
                case '\'':
                    return stringLiteral();
                // A dot starts a token only as the head of a number such as ".5"; a lone dot is an
                // error.
                case '.':
                    if (isDigit(LA(2)))
                        return number();
                    throw new NoViableAltForCharException(c, getFilename(), getLine(), getColumn());
                default:
                    // The end of input has no case label of its own, so it is tested here and ends
                    // the stream with an EOF token.
                    if (c == EOF_CHAR)
                        return makeToken(Token.EOF_TYPE);
                    if (isDigit(c))
                        return number();
                    if (Character.isJavaIdentifierStart(c))
                    {
                        // The identifier runs until a character that cannot continue a Java
                        // identifier. testLiteralsTable then swaps IDENT for the keyword type when
                        // the text is a keyword, so "between" becomes LITERAL_between while
                        // "betweenX" stays IDENT.
                        while (Character.isJavaIdentifierPart(LA(1)) && LA(1) != EOF_CHAR)
                            consume();
                        return token(testLiteralsTable(IDENT));
                    }
                    throw new NoViableAltForCharException(c, getFilename(), getLine(), getColumn());
                }
            }
        }
        catch (RecognitionException e)
        {
            // The wrapping keeps the TokenStream contract, under which only TokenStreamException
            // and its subclasses may leave nextToken.
            throw new TokenStreamRecognitionException(e);
        }
        catch (CharStreamException e)
        {
            // A read failure of the underlying reader passes on only its message.
            throw new TokenStreamException(e.getMessage());
        }
    }

    /**
     * Consumes the current character so that it joins the token text, then builds the token.
     */
    private Token single(int type) throws CharStreamException
    {
        consume();
        return token(type);
    }

    private Token token(int type)
    {
        Token t = makeToken(type);
        t.setText(getText());
        return t;
    }

    private static boolean isDigit(char c)
    {
        return c >= '0' && c <= '9';
    }

    private static boolean isHexDigit(char c)
    {
        return isDigit(c) || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
    }

    private void digits(boolean required) throws CharStreamException, RecognitionException
    {
        // matchRange throws when the next character is not a digit. number relies on this after an
        // exponent, so "2e" or "2e+" is rejected instead of ending as a number.
        if (required)
            matchRange('0', '9');
        while (isDigit(LA(1)))
            consume();
    }

    /**
     * '...' with '' standing for one quote inside.
     */
    private Token stringLiteral() throws CharStreamException, RecognitionException
    {
        // The token text keeps both outer quotes and each doubled quote, so 'it''s' keeps all
        // seven characters. Input that ends before the closing quote throws.
        match('\'');
        for (;;)
        {
            char c = LA(1);
            if (c == EOF_CHAR)
                throw new NoViableAltForCharException(c, getFilename(), getLine(), getColumn());
            consume();
            if (c == '\'')
            {
                // A quote followed by another quote is an escaped quote and scanning goes on; a
                // quote followed by anything else closes the literal.
                if (LA(1) != '\'')
                    return token(STRING_LITERAL);
                consume();
            }
            else if (c == '\n')
            {
                newline();
            }
        }
    }

    /**
     * Java-style numbers: 57, 0x1F, 017 and 57L give NUM_INT; a fraction, an exponent or a
     * float suffix makes NUM_APPROX (7.5, .5, 2e10, 1.5E-3, 7f, 7d).
     */
    private Token number() throws CharStreamException, RecognitionException
    {
        boolean approx = false;
        // Hex needs at least one hex digit after the prefix, so "0x" alone throws. The hex branch
        // never sets approx, so the only suffix a hex number can take is L.
        if (LA(1) == '0' && (LA(2) == 'x' || LA(2) == 'X'))
        {
            consume();
            consume();
            if (!isHexDigit(LA(1)))
                throw new NoViableAltForCharException(LA(1), getFilename(), getLine(), getColumn());
            while (isHexDigit(LA(1)))
                consume();
        }
        else
        {
            // Trace for "1.5E-3": digits takes "1"; the dot and "5" are taken and approx is set;
            // then "E", "-" and the required "3" follow, giving NUM_APPROX. For ".5", reached from
            // the dot case, this first call takes nothing.
            digits(false);
            if (LA(1) == '.')
            {
                consume();
                digits(false);
                approx = true;
            }
            if (LA(1) == 'e' || LA(1) == 'E')
            {
                consume();
                if (LA(1) == '+' || LA(1) == '-')
                    consume();
                digits(true);
                approx = true;
            }
            if (LA(1) == 'f' || LA(1) == 'F' || LA(1) == 'd' || LA(1) == 'D')
            {
                consume();
                approx = true;
            }
        }
        // L is taken only by integers: "7.5L" ends at "7.5", and "L" then starts the next token as
        // an identifier.
        if (!approx && (LA(1) == 'l' || LA(1) == 'L'))
            consume();
        return token(approx ? NUM_APPROX : NUM_INT);
    }
}
