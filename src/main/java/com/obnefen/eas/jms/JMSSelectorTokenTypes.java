/*
 * Fixed integer codes, one per token kind of the message selector language: keywords (the LITERAL_
 * names), punctuation, comparison and arithmetic operators, literals, and whitespace and number
 * fragments. These are compile-time constants, so Java copies their values into each class that
 * uses them, and changing a value requires recompiling every such class. Each code must also stay
 * distinct.
 */
package com.obnefen.eas.jms;

public interface JMSSelectorTokenTypes {
    /**
     * Code 2 is not assigned; the values run 1, then 3 through 35 without gaps.
     */
    public static final int EOF = 1;

    public static final int NULL_TREE_LOOKAHEAD = 3;

    public static final int LITERAL_or = 4;

    public static final int LITERAL_and = 5;

    public static final int IDENT = 6;

    public static final int LITERAL_in = 7;

    public static final int LPAREN = 8;

    public static final int STRING_LITERAL = 9;

    public static final int COMMA = 10;

    public static final int RPAREN = 11;

    public static final int LITERAL_like = 12;

    public static final int LITERAL_escape = 13;

    public static final int LITERAL_is = 14;

    public static final int LITERAL_null = 15;

    public static final int LITERAL_not = 16;

    public static final int NOT_EQUAL = 17;

    public static final int EQUAL = 18;

    public static final int GT = 19;

    public static final int GE = 20;

    public static final int LT = 21;

    public static final int LE = 22;

    public static final int LITERAL_between = 23;

    public static final int PLUS = 24;

    public static final int MINUS = 25;

    public static final int STAR = 26;

    public static final int DIV = 27;

    public static final int NUM_INT = 28;

    public static final int NUM_APPROX = 29;

    public static final int LITERAL_true = 30;

    public static final int LITERAL_false = 31;

    public static final int WS = 32;

    public static final int EXPONENT = 33;

    public static final int FLOAT_SUFFIX = 34;

    public static final int HEX_DIGIT = 35;
}
