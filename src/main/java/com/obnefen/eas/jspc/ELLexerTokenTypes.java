/*
 * Integer token codes for the EL lexer, from 1 to 33 with no constant for 2.
 */
package com.obnefen.eas.jspc;

/**
 * Token types of the EL lexer.
 */
public interface ELLexerTokenTypes {
	int EOF = 1;
	int NULL_TREE_LOOKAHEAD = 3;
	/**
	 * EXPR_END is 4 here but 5 in the parser's set, so codes from the two interfaces cannot be
	 * mixed.
	 */
	int EXPR_END = 4;
	int LPAREN = 5;
	int RPAREN = 6;
	int LBRACKET = 7;
	int RBRACKET = 8;
	int COLON = 9;
	int DOT = 10;
	int COMMA = 11;
	int AND = 12;
	int OR = 13;
	int PLUS = 14;
	int MINUS = 15;
	int MULT = 16;
	int DIV = 17;
	int MOD = 18;
	int GT = 19;
	int LT = 20;
	int GE = 21;
	int LE = 22;
	int EQ = 23;
	int NE = 24;
	int NOT = 25;
	int QUESTION_MARK = 26;
	int NUM_FLOAT = 27;
	int EXPONENT = 28;
	int WS = 29;
	int STRING = 30;
	int SINGLE_QUOTE_ESC = 31;
	int DOUBLE_QUOTE_ESC = 32;
	int IDENT = 33;
}
