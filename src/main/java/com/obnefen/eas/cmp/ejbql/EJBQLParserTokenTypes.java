/*
 * Fixed integer codes for the token kinds of the EJB QL grammar. These cover keywords named
 * LITERAL_ plus the keyword, punctuation and operators, numeric and string literals, identifiers
 * and input parameters.
 */
package com.obnefen.eas.cmp.ejbql;

/**
 * Code that compares token types relies on these values, so each must stay distinct and none may
 * change alone.
 */
public interface EJBQLParserTokenTypes {
	int EOF = 1;
	int NULL_TREE_LOOKAHEAD = 3;
	int LITERAL_from = 4;
	int COMMA = 5;
	int LITERAL_in = 6;
	int LPAREN = 7;
	int RPAREN = 8;
	int LITERAL_as = 9;
	int IDENT = 10;
	int DOT = 11;
	int LITERAL_select = 12;
	int LITERAL_distinct = 13;
	int LITERAL_object = 14;
	int LITERAL_where = 15;
	int LITERAL_or = 16;
	int LITERAL_and = 17;
	int LITERAL_not = 18;
	int LITERAL_like = 19;
	int LITERAL_escape = 20;
	int LITERAL_is = 21;
	int LITERAL_null = 22;
	int LITERAL_empty = 23;
	int INPUT_PARAM = 24;
	int LITERAL_member = 25;
	int LITERAL_of = 26;
	int NOT_EQUAL = 27;
	int EQUAL = 28;
	int GT = 29;
	int GE = 30;
	int LT = 31;
	int LE = 32;
	int LITERAL_between = 33;
	int PLUS = 34;
	int MINUS = 35;
	int STAR = 36;
	int DIV = 37;
	int LITERAL_order = 38;
	int LITERAL_by = 39;
	int LITERAL_asc = 40;
	int LITERAL_desc = 41;
	int NUM_INT = 42;
	int NUM_APPROX = 43;
	int LITERAL_true = 44;
	int LITERAL_false = 45;
	int STRING_LITERAL = 46;
	int WS = 47;
	int QUOTED_NAME = 48;
	int EXPONENT = 49;
	int HEX_DIGIT = 50;
	int IDENT_START = 51;
	int IDENT_PART = 52;
}
