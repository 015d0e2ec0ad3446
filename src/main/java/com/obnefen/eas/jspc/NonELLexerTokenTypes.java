/*
 * Integer token-type codes for the lexer that passes through non-EL text.
 */
package com.obnefen.eas.jspc;

public interface NonELLexerTokenTypes {

    public final static int EOF = 1;
    public final static int NULL_TREE_LOOKAHEAD = 3;
    public final static int EXPR_START = 4;
    public final static int IGNORE = 5;
}
