/*
 * Parses a message selector, read as a stream of tokens from an ANTLR lexer, into an Expression
 * tree by recursive descent with up to three tokens of lookahead. selectorExpression is the entry
 * point. It calls expression, which descends through or, and, not, the in/like/is-null/comparison
 * forms, arithmetic, unary sign and primary values. Each level builds a BinaryExpression,
 * UnaryExpression or more specific node from what the level below returned. All methods share the
 * parser's token buffer, so each consumes the tokens of its own construct and leaves the next
 * token for its caller to inspect. Every recognition error goes to reportError, which throws, so a
 * malformed selector stops the parse.
 */
package com.obnefen.eas.jms;

import antlr.LLkParser;
import antlr.NoViableAltException;
import antlr.Parser;
import antlr.ParserSharedInputState;
import antlr.RecognitionException;
import antlr.Token;
import antlr.TokenBuffer;
import antlr.TokenStream;
import antlr.TokenStreamException;
import antlr.collections.impl.BitSet;

import java.util.HashSet;
import java.util.Set;

/*
 * Parser for message selector expressions.
 */
public class MessageSelectorParser extends LLkParser implements
		MessageSelectorParserTokenTypes
{
	/**
	 * Replaces ANTLR's default reporting by wrapping the exception in SelectorParseError and
	 * throwing it. It is thrown from a method that declares no such exception, so it is unchecked,
	 * and the first syntax error anywhere propagates out to the caller of selectorExpression.
	 */
	public void reportError(RecognitionException ex)
	{
		throw new SelectorParseError(ex);
	}

	/**
	 * The LLkParser superclass keeps the lookahead depth k. Setting tokenNames lets the parser
	 * turn token type numbers into the display names in _tokenNames.
	 */
	protected MessageSelectorParser(TokenBuffer tokenBuf, int k)
	{
		super(tokenBuf, k);
		tokenNames = _tokenNames;
	}

	/**
	 * Depth 3 is needed because booleanExpression tests LA(3) to pick its branch.
	 */
	public MessageSelectorParser(TokenBuffer tokenBuf)
	{
		this(tokenBuf, 3);
	}

	protected MessageSelectorParser(TokenStream lexer, int k)
	{
		super(lexer, k);
		tokenNames = _tokenNames;
	}

	public MessageSelectorParser(TokenStream lexer)
	{
		this(lexer, 3);
	}

	/**
	 * Shares input state with another parser, still with lookahead 3.
	 */
	public MessageSelectorParser(ParserSharedInputState state)
	{
		super(state, 3);
		tokenNames = _tokenNames;
	}

	/**
	 * Parses one whole selector and returns the root of its tree. After expression returns, the
	 * next token must be end of input. So trailing text, as in "a = 1 b", fails at this match
	 * instead of being ignored.
	 */
	public final Expression selectorExpression() throws RecognitionException,
			TokenStreamException
	{
		Expression val = null;

		try
		{ // for error handling
			val = expression();
			match(Token.EOF_TYPE);
		}
		catch (RecognitionException ex)
		{
			reportError(ex);
			consume();
			consumeUntil(_tokenSet_0);
		}
		return val;
	}

	/**
	 * Handles or, the loosest operator. It parses one and-level operand, then folds further
	 * operands to the left while the next token is or, so "a or b or c" becomes ((a or b) or c),
	 * each node with op code 7. primaryExpression also calls this method recursively for
	 * parenthesised groups.
	 */
	public final Expression expression() throws RecognitionException,
			TokenStreamException
	{
		Expression val2 = null;
		Expression val = null;

		try
		{ // for error handling
			val = logicalAndExpression();
			{
				_loop4: do
				{
					if (((LA(1)) == LITERAL_or))
					{
						match(LITERAL_or);
						val2 = logicalAndExpression();
						val = new BinaryExpression(val, val2, 7);
					}
					else
					{
						break _loop4;
					}

				}
				while (true);
			}
		}
		catch (RecognitionException ex)
		{
			reportError(ex);
			consume();
			consumeUntil(_tokenSet_1);
		}
		return val;
	}

	/**
	 * Uses the same left-folding loop one level tighter, with op code 6 for and. Because or takes
	 * its operands from here, "a or b and c" groups as a or (b and c).
	 */
	private final Expression logicalAndExpression() throws RecognitionException,
			TokenStreamException
	{
		Expression val2 = null;

		Expression val = null;

		try
		{ // for error handling
			val = negationExpression();
			{
				_loop7: do
				{
					if (((LA(1)) == LITERAL_and))
					{
						match(LITERAL_and);
						val2 = negationExpression();
						val = new BinaryExpression(val, val2, 6);
					}
					else
					{
						break _loop7;
					}

				}
				while (true);
			}
		}
		catch (RecognitionException ex)
		{
			reportError(ex);
			consume();
			consumeUntil(_tokenSet_2);
		}
		return val;
	}

	/**
	 * Accepts one optional leading not and, if present, wraps the following boolean form in
	 * UnaryExpression with code 2. For example, "not x = 1" gives Unary(x = 1).
	 */
	private final Expression negationExpression()
			throws RecognitionException, TokenStreamException
	{
		Expression val = null;

		try
		{ // for error handling
			boolean negation = optional_not();
			val = booleanExpression();

			if (negation)
			{
				val = new UnaryExpression(val, 2);
			}
		}
		catch (RecognitionException ex)
		{
			reportError(ex);
			consume();
			consumeUntil(_tokenSet_3);
		}
		return val;
	}

	/**
	 * Returns true after consuming a not token. Returns false, consuming nothing, when the next
	 * token can begin what follows. Any other token is a syntax error. Used both before whole
	 * boolean forms and after an identifier ahead of in, like, null or between.
	 */
	private final boolean optional_not() throws RecognitionException,
			TokenStreamException
	{

		boolean val = false;

		try
		{ // for error handling
			switch (LA(1))
			{
				case LITERAL_not:
				{
					match(LITERAL_not);
					val = true;
					break;
				}
				// These are the tokens allowed where a not could have stood: an identifier, in,
				// like, null, between, an opening parenthesis, a sign or a literal.
				case IDENT:
				case LITERAL_in:
				case LPAREN:
				case LITERAL_like:
				case LITERAL_null:
				case LITERAL_between:
				case PLUS:
				case MINUS:
				case NUM_INT:
				case NUM_APPROX:
				case LITERAL_true:
				case LITERAL_false:
				case STRING_LITERAL:
				{
					val = false;
					break;
				}
				default:
				{
					throw new NoViableAltException(LT(1), getFilename());
				}
			}
		}
		catch (RecognitionException ex)
		{
			reportError(ex);
			consume();
			consumeUntil(_tokenSet_4);
		}
		return val;
	}

	/**
	 * Picks one of three shapes by peeking ahead: identifier [not] in (...) or [not] like,
	 * identifier is [not] null, or else a comparison or arithmetic expression via
	 * equalityExpression.
	 */
	private final Expression booleanExpression()
			throws RecognitionException, TokenStreamException
	{
		Token id0 = null;
		Token id2 = null;

		boolean negation = false;
		Set set0 = null;
		String escape = null;
		Expression val = null;
		String elem = null;
		String like = null;

		try
		{ // for error handling
			// Tests three tokens: an identifier, then in, like or not, then a token in
			// _tokenSet_5. The third token decides between this branch and the comparison branch
			// when the second token is not.
			if (((LA(1)) == IDENT)
					&& ((LA(2) == LITERAL_in || LA(2) == LITERAL_like || LA(2) == LITERAL_not))
					&& (_tokenSet_5.member(LA(3))))
			{
				// The in-list is collected into a HashSet, so duplicates collapse and order is
				// lost: ('a','b','a') yields a two-element set.
				set0 = new HashSet();
				id0 = LT(1);
				match(IDENT);
				negation = optional_not();
				switch (LA(1))
				{
					case LITERAL_in:
					{
						match(LITERAL_in);
						match(LPAREN);
						{
							switch (LA(1))
							{
								case STRING_LITERAL:
								{
									elem = string();
									set0.add(elem);
									{
										_loop12: do
										{
											if (((LA(1)) == COMMA))
											{
												match(COMMA);
												elem = string();
												set0.add(elem);
											}
											else
											{
												break _loop12;
											}

										}
										while (true);
									}
									break;
								}
								// An empty list such as "x in ()" is accepted and gives an empty
								// set.
								case RPAREN:
								{
									break;
								}
								default:
								{
									throw new NoViableAltException(LT(1),
											getFilename());
								}
							}
						}
						match(RPAREN);
						// The not flag goes straight to InExpression instead of a wrapping
						// UnaryExpression.
						val = new InExpression(id0.getText(), set0, negation);
						break;
					}
					case LITERAL_like:
					{
						match(LITERAL_like);
						like = string();
						// After the pattern, only end of input, or, and, a closing parenthesis or
						// escape may follow. escape stays null when there is no escape clause.
						switch (LA(1))
						{
							case EOF:
							case LITERAL_or:
							case LITERAL_and:
							case RPAREN:
							{
								break;
							}
							case LITERAL_escape:
							{
								match(LITERAL_escape);
								escape = string();
								break;
							}
							default:
							{
								throw new NoViableAltException(LT(1),
										getFilename());
							}
						}
						val = new LikeExpression(id0.getText(), like, escape,
								negation);
						break;
					}
					default:
					{
						throw new NoViableAltException(LT(1), getFilename());
					}
				}
			}
			else if ((LA(1) == IDENT) && (LA(2) == LITERAL_is))
			{
				// Reached when the identifier is followed by is. The form must end in null, with
				// an optional not between, so "x is not null" gives IsNullExpression("x", true).
				id2 = LT(1);
				match(IDENT);
				match(LITERAL_is);
				negation = optional_not();
				match(LITERAL_null);
				val = new IsNullExpression(id2.getText(), negation);
			}
			else if ((_tokenSet_6.member(LA(1)))
					&& (_tokenSet_7.member(LA(2)))
					&& (_tokenSet_8.member(LA(3))))
			{
				// Everything else, such as "price * 2 > 10" or "color = 'red'", enters the
				// comparison chain if the three-token test against sets 6 to 8 passes. Otherwise
				// the token is rejected.
				val = equalityExpression();
			}
			else
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
		}
		catch (RecognitionException ex)
		{
			reportError(ex);
			consume();
			consumeUntil(_tokenSet_3);
		}
		return val;
	}

	/**
	 * Consumes one string literal token and returns the value that StringValue.decodeString
	 * produces from its raw text. Used for in-list items, like patterns, escape strings and string
	 * constants.
	 */
	private final String string() throws RecognitionException,
			TokenStreamException
	{
		Token tok = null;

		String val = null;

		try
		{ // for error handling
			tok = LT(1);
			match(STRING_LITERAL);
			val = StringValue.decodeString(tok.getText());
		}
		catch (RecognitionException ex)
		{
			reportError(ex);
			consume();
			consumeUntil(_tokenSet_9);
		}
		return val;
	}

	/**
	 * Accepts at most one = or <> between two relational operands, passing op 0 for = and 1 for
	 * <>. With neither operator, the relational result is returned unchanged. Chaining fails: in
	 * "a = b = c" the second = stays in the input, no enclosing level accepts it, and
	 * selectorExpression's end-of-input match reports the error.
	 */
	private final Expression equalityExpression()
			throws RecognitionException, TokenStreamException
	{
		Expression val2 = null;
		int op = 0;

		Expression val = null;

		try
		{ // for error handling
			val = relationalExpression();
			switch (LA(1))
			{
				case EOF:
				case LITERAL_or:
				case LITERAL_and:
				case RPAREN:
				{
					break;
				}
				case EQUAL:
				case NOT_EQUAL:
				{
					{
						switch (LA(1))
						{
							case EQUAL:
							{
								match(EQUAL);
								op = 0;
								break;
							}
							case NOT_EQUAL:
							{
								match(NOT_EQUAL);
								op = 1;
								break;
							}
							default:
							{
								throw new NoViableAltException(LT(1),
										getFilename());
							}
						}
					}
					val2 = relationalExpression();
					val = new BinaryExpression(val, val2, op);
					break;
				}
				default:
				{
					throw new NoViableAltException(LT(1), getFilename());
				}
			}
		}
		catch (RecognitionException ex)
		{
			reportError(ex);
			consume();
			consumeUntil(_tokenSet_3);
		}
		return val;
	}

	/**
	 * Parses an arithmetic operand, then optionally one comparison: < as op 2, <= as 3, > as 4, >=
	 * as 5. It also handles a [not] between ... and ... range. Both apply only when the left
	 * operand's maybeNumber() is true.
	 */
	private final Expression relationalExpression()
			throws RecognitionException, TokenStreamException
	{

		boolean negation = false;
		int op = 0;
		Expression val2 = null;
		Expression val = null;

		try
		{ // for error handling
			val = additiveExpression();
			if ((_tokenSet_10.member(LA(1))) && (val.maybeNumber()))
			{
				switch (LA(1))
				{
					case LT:
					case GT:
					case GE:
					case LE:
					{
						{
							switch (LA(1))
							{
								case GT:
								{
									match(GT);
									op = 4;
									break;
								}
								case LT:
								{
									match(LT);
									op = 2;
									break;
								}
								case GE:
								{
									match(GE);
									op = 5;
									break;
								}
								case LE:
								{
									match(LE);
									op = 3;
									break;
								}
								default:
								{
									throw new NoViableAltException(LT(1),
											getFilename());
								}
							}
						}
						val2 = additiveExpression();
						val = new BinaryExpression(val, val2, op);
						break;
					}
					case LITERAL_not:
					case LITERAL_between:
					{
						negation = optional_not();
						match(LITERAL_between);
						Expression lower = additiveExpression();
						// The and inside between is consumed here, before logicalAndExpression can
						// see it. So "x between 1 and 5 and y = 2" yields Between(x, 1, 5) joined
						// by and to y = 2.
						match(LITERAL_and);
						Expression upper = additiveExpression();

						// The not flag goes to BetweenExpression directly, so "x not between 1 and
						// 5" sets negation to true.
						val = new BetweenExpression(val, lower, upper, negation);
						break;
					}
					default:
					{
						throw new NoViableAltException(LT(1), getFilename());
					}
				}
			}
			else if (!(_tokenSet_11.member(LA(1))))
			{
				// With no comparison taken, the next token must still be in _tokenSet_11, the
				// tokens this level allows after an operand. Otherwise the input is rejected.
				throw new NoViableAltException(LT(1), getFilename());
			}

		}
		catch (RecognitionException ex)
		{
			reportError(ex);
			consume();
			consumeUntil(_tokenSet_11);
		}
		return val;
	}

	/**
	 * Left-folds + (op 8) and - (op 9) over multiplicative operands, so "10 - 2 - 3" becomes ((10
	 * - 2) - 3). The loop continues only while the accumulated value reports maybeNumber().
	 * Otherwise a + or - ends this level and is left for the callers.
	 */
	private final Expression additiveExpression()
			throws RecognitionException, TokenStreamException
	{
		Expression val = null;
		int op = 0;
		Expression val2 = null;

		try
		{ // for error handling
			val = multiplicativeExpression();
			{
				_loop23: do
				{
					if (((LA(1) == PLUS || LA(1) == MINUS))
							&& (val.maybeNumber()))
					{
						{
							switch (LA(1))
							{
								case PLUS:
								{
									match(PLUS);
									op = 8;
									break;
								}
								case MINUS:
								{
									match(MINUS);
									op = 9;
									break;
								}
								default:
								{
									throw new NoViableAltException(LT(1),
											getFilename());
								}
							}
						}
						
						val2 = multiplicativeExpression();
						val = new BinaryExpression(val, val2, op);
					}
					else
					{
						break _loop23;
					}

				}
				while (true);
			}
		}
		catch (RecognitionException ex)
		{
			reportError(ex);
			consume();
			consumeUntil(_tokenSet_12);
		}
		return val;
	}

	/**
	 * Has the same shape as additiveExpression one level tighter, with * as op 10 and / as op 11,
	 * so "1 + 2 * 3" groups as 1 + (2 * 3).
	 */
	private final Expression multiplicativeExpression()
			throws RecognitionException, TokenStreamException
	{
		Expression val = null;
		int op = 0;
		Expression val2 = null;

		try
		{ // for error handling
			val = unaryExpression();
			{
				_loop26: do
				{
					if (((LA(1) == STAR || LA(1) == DIV))
							&& (val.maybeNumber()))
					{
						{
							switch (LA(1))
							{
								case STAR:
								{
									match(STAR);
									op = 10;
									break;
								}
								case DIV:
								{
									match(DIV);
									op = 11;
									break;
								}
								default:
								{
									throw new NoViableAltException(LT(1),
											getFilename());
								}
							}
						}
						
						val2 = unaryExpression();
						val = new BinaryExpression(val, val2, op);
					}
					else
					{
						break _loop26;
					}

				}
				while (true);
			}
		}
		catch (RecognitionException ex)
		{
			reportError(ex);
			consume();
			consumeUntil(_tokenSet_13);
		}
		return val;
	}

	/**
	 * Takes at most one leading sign. A + is dropped, and a - is passed to primaryExpression as
	 * negate. A second sign, as in "--1", is rejected because primaryExpression has no case for a
	 * sign.
	 */
	private final Expression unaryExpression() throws RecognitionException,
			TokenStreamException
	{
		Expression val = null;

		try
		{ // for error handling
			switch (LA(1))
			{
				case PLUS:
				{
					match(PLUS);
					val = primaryExpression(false);
					break;
				}
				case MINUS:
				{
					match(MINUS);
					val = primaryExpression(true);
					break;
				}
				case IDENT:
				case LPAREN:
				case NUM_INT:
				case NUM_APPROX:
				case LITERAL_true:
				case LITERAL_false:
				case STRING_LITERAL:
				{
					val = primaryExpression(false);
					break;
				}
				default:
				{
					throw new NoViableAltException(LT(1), getFilename());
				}
			}
		}
		catch (RecognitionException ex)
		{
			reportError(ex);
			consume();
			consumeUntil(_tokenSet_14);
		}
		return val;
	}

	/**
	 * Builds a leaf or a parenthesised group. For an identifier or group, a pending minus wraps
	 * the result in UnaryExpression with code 0. For literals, the sign goes to literal, which
	 * folds it into the constant.
	 */
	private final Expression primaryExpression(boolean negate)
			throws RecognitionException, TokenStreamException
	{
		Token id = null;
		Expression val = null;

		try
		{ // for error handling
			switch (LA(1))
			{
				case IDENT:
				{
					id = LT(1);
					match(IDENT);

					val = new IdentifierExpression(id.getText());
					if (negate)
					{
						val = new UnaryExpression(val, 0);
					}
					break;
				}
				case LPAREN:
				{
					match(LPAREN);
					// Parentheses restart at expression, so any or/and/not form may be nested, as
					// in "(a = 1 or b = 2) and c = 3".
					val = expression();
					match(RPAREN);
					if (negate)
					{
						val = new UnaryExpression(val, 0);
					}
					break;
				}
				case NUM_INT:
				case NUM_APPROX:
				case LITERAL_true:
				case LITERAL_false:
				case STRING_LITERAL:
				{
					val = literal(negate);
					break;
				}
				default:
				{
					throw new NoViableAltException(LT(1), getFilename());
				}
			}
		}
		catch (RecognitionException ex)
		{
			reportError(ex);
			consume();
			consumeUntil(_tokenSet_14);
		}

		return val;
	}

	/**
	 * Builds a constant. A numeric literal is created from its token text, with "-" prefixed when
	 * negate is set, so a negated 42 becomes LongValue("-42") and a negated 1.5 becomes
	 * DoubleValue("-1.5").
	 */
	private final Expression literal(boolean negate)
			throws RecognitionException, TokenStreamException
	{
		Token i0 = null;
		Token f0 = null;

		Expression val = null;

		try
		{ // for error handling
			switch (LA(1))
			{
				case NUM_INT:
				{
					i0 = LT(1);
					match(NUM_INT);

					val = new LongValue((negate ? "-" : "") + i0.getText());

					break;
				}
				case NUM_APPROX:
				{
					f0 = LT(1);
					match(NUM_APPROX);

					val = new DoubleValue((negate ? "-" : "") + f0.getText());

					break;
				}
				default:
				{
					// This range test relies on true, false and string literals having consecutive
					// token types 29 to 31. Together with !negate, it rejects a signed boolean or
					// string such as "-'abc'".
					if (((LA(1) >= LITERAL_true && LA(1) <= STRING_LITERAL))
							&& !negate)
					{
						switch (LA(1))
						{
							case LITERAL_true:
							{
								match(LITERAL_true);
								val = BooleanValue.TRUE;
								break;
							}
							case LITERAL_false:
							{
								match(LITERAL_false);
								val = BooleanValue.FALSE;
								break;
							}
							case STRING_LITERAL:
							{
								String st = string();
								val = new StringValue(st);
								break;
							}
							default:
							{
								throw new NoViableAltException(LT(1),
										getFilename());
							}
						}
					}
					else
					{
						throw new NoViableAltException(LT(1), getFilename());
					}
				}
			}
		}
		catch (RecognitionException ex)
		{
			reportError(ex);
			consume();
			consumeUntil(_tokenSet_14);
		}
		return val;
	}

	/**
	 * Display names indexed by token type number: entry 4 is "or", matching LITERAL_or = 4. The
	 * positions must stay aligned with MessageSelectorParserTokenTypes.
	 */
	public static final String[] _tokenNames = { "<0>", "EOF", "<2>",
			"NULL_TREE_LOOKAHEAD", "\"or\"", "\"and\"", "IDENT", "\"in\"",
			"LPAREN", "COMMA", "RPAREN", "\"like\"", "\"escape\"", "\"is\"",
			"\"null\"", "\"not\"", "NOT_EQUAL", "EQUAL", "GT", "GE", "LT",
			"LE", "\"between\"", "PLUS", "MINUS", "STAR", "DIV", "NUM_INT",
			"NUM_APPROX", "\"true\"", "\"false\"", "STRING_LITERAL", "WS",
			"EXPONENT", "HEX_DIGIT", "IDENT_START", "IDENT_PART" };

	/**
	 * Each BitSet below marks token types as bit positions. The numbered sets serve as the
	 * lookahead tests above and as the follow sets that each rule passes to consumeUntil.
	 */
	private static final long[] _tokenSet_0_data_ = { 2L, 0L };
	public static final BitSet _tokenSet_0 = new BitSet(_tokenSet_0_data_);
	private static final long[] _tokenSet_1_data_ = { 1026L, 0L };
	public static final BitSet _tokenSet_1 = new BitSet(_tokenSet_1_data_);
	private static final long[] _tokenSet_2_data_ = { 1042L, 0L };
	public static final BitSet _tokenSet_2 = new BitSet(_tokenSet_2_data_);
	private static final long[] _tokenSet_3_data_ = { 1074L, 0L };
	public static final BitSet _tokenSet_3 = new BitSet(_tokenSet_3_data_);
	private static final long[] _tokenSet_4_data_ = { 4190128576L, 0L };
	public static final BitSet _tokenSet_4 = new BitSet(_tokenSet_4_data_);
	private static final long[] _tokenSet_5_data_ = { 2147486080L, 0L };
	public static final BitSet _tokenSet_5 = new BitSet(_tokenSet_5_data_);
	private static final long[] _tokenSet_6_data_ = { 4185915712L, 0L };
	public static final BitSet _tokenSet_6 = new BitSet(_tokenSet_6_data_);
	private static final long[] _tokenSet_7_data_ = { 4294935922L, 0L };
	public static final BitSet _tokenSet_7 = new BitSet(_tokenSet_7_data_);
	private static final long[] _tokenSet_8_data_ = { 4294946290L, 0L };
	public static final BitSet _tokenSet_8 = new BitSet(_tokenSet_8_data_);
	private static final long[] _tokenSet_9_data_ = { 134190642L, 0L };
	public static final BitSet _tokenSet_9 = new BitSet(_tokenSet_9_data_);
	private static final long[] _tokenSet_10_data_ = { 8159232L, 0L };
	public static final BitSet _tokenSet_10 = new BitSet(_tokenSet_10_data_);
	private static final long[] _tokenSet_11_data_ = { 197682L, 0L };
	public static final BitSet _tokenSet_11 = new BitSet(_tokenSet_11_data_);
	private static final long[] _tokenSet_12_data_ = { 8356914L, 0L };
	public static final BitSet _tokenSet_12 = new BitSet(_tokenSet_12_data_);
	private static final long[] _tokenSet_13_data_ = { 33522738L, 0L };
	public static final BitSet _tokenSet_13 = new BitSet(_tokenSet_13_data_);
	private static final long[] _tokenSet_14_data_ = { 134186034L, 0L };
	public static final BitSet _tokenSet_14 = new BitSet(_tokenSet_14_data_);
}
