/*
 * Integer token codes for the EL parser, from 1 to 50 with no constant for 2. Word operators such
 * as LITERAL_and have codes separate from their symbol forms such as AND. The numbering differs
 * from the lexer's set; for example, LPAREN is 34 here but 5 there.
 */
package com.obnefen.eas.jspc;

public interface ELParserTokenTypes {
	int EOF = 1;
	int NULL_TREE_LOOKAHEAD = 3;
	/**
	 * EXPR_START has no counterpart in the lexer's set.
	 */
	int EXPR_START = 4;
	int EXPR_END = 5;
	int QUESTION_MARK = 6;
	int COLON = 7;
	int LITERAL_or = 8;
	int OR = 9;
	int LITERAL_and = 10;
	int AND = 11;
	int LITERAL_not = 12;
	int NOT = 13;
	int LITERAL_empty = 14;
	int LITERAL_ne = 15;
	int NE = 16;
	int LITERAL_eq = 17;
	int EQ = 18;
	int LITERAL_gt = 19;
	int GT = 20;
	int LITERAL_ge = 21;
	int GE = 22;
	int LITERAL_lt = 23;
	int LT = 24;
	int LITERAL_le = 25;
	int LE = 26;
	int PLUS = 27;
	int MINUS = 28;
	int MULT = 29;
	int LITERAL_div = 30;
	int DIV = 31;
	int LITERAL_mod = 32;
	int MOD = 33;
	int LPAREN = 34;
	int RPAREN = 35;
	int IDENT = 36;
	int DOT = 37;
	int LBRACKET = 38;
	int RBRACKET = 39;
	int COMMA = 40;
	int LITERAL_true = 41;
	int LITERAL_false = 42;
	int STRING = 43;
	int NUM_INT = 44;
	int NUM_FLOAT = 45;
	int LITERAL_null = 46;
	int EXPONENT = 47;
	int WS = 48;
	int SINGLE_QUOTE_ESC = 49;
	int DOUBLE_QUOTE_ESC = 50;
}
