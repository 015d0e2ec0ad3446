/*
 * Parses an EJB QL query from a token stream into an AST rooted at ASTQuery, by recursive descent
 * with up to three tokens of lookahead. query() reads the clauses in a fixed order: selectClause,
 * fromClause, an optional whereClause, an optional orderByClause, and then requires end of input.
 * A condition descends through OR, AND and NOT to booleanExpression, which chooses among IN, LIKE,
 * IS NULL, IS EMPTY, MEMBER OF and a plain comparison. It makes that choice with trial parses that
 * mark the stream, parse with inputState.guessing raised so that no nodes are built, and then
 * rewind. Any recognition error outside a trial parse leaves the parser as an EJBQLParseError
 * thrown by reportError.
 */
package com.obnefen.eas.cmp.ejbql;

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

import com.obnefen.eas.cmp.ejbql.ast.ASTBetweenExpression;
import com.obnefen.eas.cmp.ejbql.ast.ASTBinaryExpression;
import com.obnefen.eas.cmp.ejbql.ast.ASTBooleanValue;
import com.obnefen.eas.cmp.ejbql.ast.ASTDoubleValue;
import com.obnefen.eas.cmp.ejbql.ast.ASTExpression;
import com.obnefen.eas.cmp.ejbql.ast.ASTFunctionInvocation;
import com.obnefen.eas.cmp.ejbql.ast.ASTInExpression;
import com.obnefen.eas.cmp.ejbql.ast.ASTInputParameter;
import com.obnefen.eas.cmp.ejbql.ast.ASTIsEmptyExpression;
import com.obnefen.eas.cmp.ejbql.ast.ASTIsMemberExpression;
import com.obnefen.eas.cmp.ejbql.ast.ASTIsNullExpression;
import com.obnefen.eas.cmp.ejbql.ast.ASTLikeExpression;
import com.obnefen.eas.cmp.ejbql.ast.ASTLongValue;
import com.obnefen.eas.cmp.ejbql.ast.ASTNullValue;
import com.obnefen.eas.cmp.ejbql.ast.ASTOrderByItem;
import com.obnefen.eas.cmp.ejbql.ast.ASTPathExpression;
import com.obnefen.eas.cmp.ejbql.ast.ASTQuery;
import com.obnefen.eas.cmp.ejbql.ast.ASTSelect;
import com.obnefen.eas.cmp.ejbql.ast.ASTStringValue;
import com.obnefen.eas.cmp.ejbql.ast.ASTUnaryExpression;
import com.obnefen.eas.cmp.ejbql.ast.ASTValue;
import com.obnefen.eas.cmp.ejbql.ast.ASTVarDeclaration;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Named token types such as IDENT, COMMA and INPUT_PARAM come from EJBQLParserTokenTypes. Many
 * rules also test bare type numbers; these are indexes into _tokenNames below, so for example 15
 * is "where" and 38 is "order".
 */
public class EJBQLParser extends LLkParser       implements EJBQLParserTokenTypes
 {

/**
 * Replaces the library's default reporting, so a syntax error is thrown rather than printed. The
 * method declares no checked exception, so EJBQLParseError is unchecked and escapes the catch
 * blocks that call it. The parse therefore ends at the first error met outside a trial parse.
 */
public void reportError(RecognitionException ex) {
	throw new EJBQLParseError(ex);
}

/**
 * Fixed text handed to every NoViableAltException as its source name, since the parser reads
 * tokens and not a named file.
 */
public String getFilename() {
	return "EJBQLParser.getFilename()";
}

/**
 * The protected constructors let a subclass choose the lookahead depth k. Each constructor sets
 * tokenNames so that error messages can print token names instead of numbers.
 */
protected EJBQLParser(TokenBuffer tokenBuf, int k) {
  super(tokenBuf,k);
  tokenNames = _tokenNames;
}

/**
 * The rules test as far as LA(3), which is why each public constructor fixes k at three.
 */
public EJBQLParser(TokenBuffer tokenBuf) {
  this(tokenBuf,3);
}

protected EJBQLParser(TokenStream lexer, int k) {
  super(lexer,k);
  tokenNames = _tokenNames;
}

public EJBQLParser(TokenStream lexer) {
  this(lexer,3);
}

/**
 * Builds a parser over an input state that is already shared, with the same lookahead of three as
 * the other public constructors.
 */
public EJBQLParser(ParserSharedInputState state) {
  super(state,3);
  tokenNames = _tokenNames;
}

	public final ASTQuery  query() throws RecognitionException, TokenStreamException {
		ASTQuery result;
		
		
		// Each clause result stays null when its clause is absent. A query without WHERE or ORDER
		// BY hands null for where and orderItems to ASTQuery.
		ASTSelect        select = null;
		List declarations = null;
		ASTExpression where = null;
		List orderItems = null;
		result = null;
		
		try {      // for error handling
			select = selectClause();
			declarations = fromClause();
			{
			// After FROM, only "where" (15), "order" (38) or end of input may come next. Any other
			// token fails here, including a stray comma left over from the declaration list.
			switch ( LA(1)) {
			case 15:
			{
				where=whereClause();
				break;
			}
			case EOF:
			case 38:
			{
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			{
			// This check allows only "order" or end of input. So ORDER BY must follow WHERE, and a
			// WHERE written after ORDER BY is rejected.
			switch ( LA(1)) {
			case 38:
			{
				orderItems=orderByClause();
				break;
			}
			case EOF:
			{
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			// Outside a trial parse, guessing is zero. Every rule builds its node only in that
			// case, so a trial leaves no half-built nodes behind.
			if ( inputState.guessing==0 ) {
				result = new ASTQuery(select, declarations, where, orderItems);
			}
			// EOF is matched after result is built, so tokens left over after the last clause
			// still raise an error.
			match(Token.EOF_TYPE);
		}
		catch (RecognitionException ex) {
			// Outside a trial parse, the error goes to reportError, which throws EJBQLParseError.
			// Each rule below uses the same pattern with its own follow set.
			if (inputState.guessing==0) {
				reportError(ex);
				consume();
				consumeUntil(_tokenSet_0);
			} else {
			  // While guessing, the exception is rethrown, so the trial in booleanExpression
			  // catches it and marks that form as not matching.
			  throw ex;
			}
		}
		return result;
	}
	
	public final ASTSelect  selectClause() throws RecognitionException, TokenStreamException {
		ASTSelect result;
		
		Token  function = null;
		Token  field = null;
		// distinct can be set either by DISTINCT right after SELECT or by DISTINCT inside a
		// function's parentheses. Both set the same flag.
		result = null; boolean distinct = false; String funcName = null;
		
		try {      // for error handling
			// 12 is "select".
			match(12);
			{
			// After SELECT only IDENT (10), "object" (14) or "distinct" (13) may come. DISTINCT is
			// consumed before the form of the selection is chosen.
			switch ( LA(1)) {
			case 10:
			case 14:
			{
				break;
			}
			case 13:
			{
				match(13);
				if ( inputState.guessing==0 ) {
					distinct = true;
				}
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			{
			// An identifier followed directly by "(" is a function over a path. For example,
			// max(DISTINCT o.price) gives funcName "max", distinct true and the path o.price.
			if ((LA(1)==IDENT) && (LA(2)==LPAREN)) {
				function = LT(1);
				match(IDENT);
				if ( inputState.guessing==0 ) {
					funcName = function.getText();
				}
				match(LPAREN);
				{
				// Inside the parentheses only IDENT or DISTINCT may begin, so a literal, a nested
				// call or an expression is rejected.
				switch ( LA(1)) {
				case 10:
				{
					break;
				}
				case 13:
				{
					match(13);
					if ( inputState.guessing==0 ) {
						distinct = true;
					}
					break;
				}
				default:
				{
					throw new NoViableAltException(LT(1), getFilename());
				}
				}
				}
				ASTPathExpression pex = pathExpr();
				if ( inputState.guessing==0 ) {
					result = new ASTSelect(pex, distinct, funcName);
				}
				match(RPAREN);
			}
			else if ((LA(1)==IDENT) && (LA(2)==DOT||LA(2)==4)) {
				// Plain path selection. The second token must be a dot or "from" (4), so a bare
				// variable such as "o" directly before FROM is also taken here, as a one-element
				// path.
				ASTPathExpression pex = pathExpr();
				if ( inputState.guessing==0 ) {
					result = new ASTSelect(pex, distinct, null);
				}
			}
			else if ((LA(1)==14)) {
				// OBJECT(var) form. Exactly one identifier is allowed, and ASTSelect receives its
				// text rather than a path.
				match(14);
				match(LPAREN);
				field = LT(1);
				match(IDENT);
				match(RPAREN);
				if ( inputState.guessing==0 ) {
					result = new ASTSelect(field.getText(), distinct, null);
				}
			}
			else {
				// Reached, for example, when SELECT is followed by an identifier and then a token
				// other than "(", "." or "from".
				throw new NoViableAltException(LT(1), getFilename());
			}
			
			}
		}
		catch (RecognitionException ex) {
			if (inputState.guessing==0) {
				reportError(ex);
				consume();
				consumeUntil(_tokenSet_1);
			} else {
			  throw ex;
			}
		}
		return result;
	}
	
	public final List  fromClause() throws RecognitionException, TokenStreamException {
		List declarations;
		
		
		// Created before parsing, so the list returned is never null. During a trial parse it
		// stays empty because adds are skipped.
		declarations = new ArrayList();
		
		try {      // for error handling
			// 4 is "from". At least one declaration is required, and further declarations are
			// separated by commas.
			match(4);
			ASTVarDeclaration decl = identificationVarDecl();
			if ( inputState.guessing==0 ) {
				declarations.add(decl);
			}
			{
			_loop6:
			do {
				// The loop stops at the first token that is not a comma, and leaves the checking
				// of that token to query().
				if ((LA(1)==COMMA)) {
					match(COMMA);
					decl=identificationVarDecl();
					if ( inputState.guessing==0 ) {
						declarations.add(decl);
					}
				}
				else {
					break _loop6;
				}
				
			} while (true);
			}
		}
		catch (RecognitionException ex) {
			if (inputState.guessing==0) {
				reportError(ex);
				consume();
				consumeUntil(_tokenSet_2);
			} else {
			  throw ex;
			}
		}
		return declarations;
	}
	
	public final ASTExpression  whereClause() throws RecognitionException, TokenStreamException {
		ASTExpression expr;
		
		expr = null;
		
		try {      // for error handling
			// The condition after "where" (15) is parsed at OR level, so it can be any full
			// boolean expression.
			match(15);
			expr=conditionalExpr();
		}
		catch (RecognitionException ex) {
			if (inputState.guessing==0) {
				reportError(ex);
				consume();
				consumeUntil(_tokenSet_3);
			} else {
			  throw ex;
			}
		}
		return expr;
	}
	
	private final List  orderByClause() throws RecognitionException, TokenStreamException {
		List orderByItems;
		
		
		orderByItems = new ArrayList();
		
		try {      // for error handling
			// 38 and 39 are "order" and "by". At least one item must follow.
			match(38);
			match(39);
			ASTOrderByItem item = orderByItem();
			if ( inputState.guessing==0 ) {
				orderByItems.add(item);
			}
			{
			_loopOrder:
			do {
			// After each item only a comma or end of input is accepted, so ORDER BY always ends
			// the query.
			switch ( LA(1)) {
			// 5 is the type of COMMA, which the match below consumes.
			case 5:
			{
				match(COMMA);
				item = orderByItem();
				if ( inputState.guessing==0 ) {
					orderByItems.add(item);
				}
				break;
			}
			case EOF:
			{
				break _loopOrder;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			} while (true);
			}
		}
		catch (RecognitionException ex) {
			if (inputState.guessing==0) {
				reportError(ex);
				consume();
				consumeUntil(_tokenSet_0);
			} else {
			  throw ex;
			}
		}
		return orderByItems;
	}
	
	public final ASTVarDeclaration  identificationVarDecl() throws RecognitionException, TokenStreamException {
		ASTVarDeclaration decl;
		
		decl = null;
		
		try {      // for error handling
			// An identifier starts a range declaration such as "Order o". "in" (6) starts a
			// collection member declaration. Anything else has no alternative here.
			switch ( LA(1)) {
			case IDENT:
			{
				decl = rangeVarDecl();
				break;
			}
			case 6:
			{
				decl = collectionMemberDecl();
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
		}
		catch (RecognitionException ex) {
			if (inputState.guessing==0) {
				reportError(ex);
				consume();
				consumeUntil(_tokenSet_4);
			} else {
			  throw ex;
			}
		}
		return decl;
	}
	
	public final ASTVarDeclaration  collectionMemberDecl() throws RecognitionException, TokenStreamException {
		ASTVarDeclaration decl;
		
		Token  name = null;
		decl = null;
		
		try {      // for error handling
			// Parses IN(path) [AS] name. For example, IN(o.lineItems) AS l binds l to the path
			// o.lineItems.
			match(6);
			match(LPAREN);
			ASTPathExpression path = pathExpr();
			match(RPAREN);
			{
			// AS (9) is optional, but the alias identifier after it is required either way.
			switch ( LA(1)) {
			case 9:
			{
				match(9);
				break;
			}
			case IDENT:
			{
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			name = LT(1);
			match(IDENT);
			if ( inputState.guessing==0 ) {
				decl = new ASTVarDeclaration(name.getText(), path, ASTVarDeclaration.COLLECTION_MEMBER_DECLARATION);
			}
		}
		catch (RecognitionException ex) {
			if (inputState.guessing==0) {
				reportError(ex);
				consume();
				consumeUntil(_tokenSet_4);
			} else {
			  throw ex;
			}
		}
		return decl;
	}
	
	public final ASTVarDeclaration  rangeVarDecl() throws RecognitionException, TokenStreamException {
		ASTVarDeclaration decl;
		
		Token  ent = null;
		Token  alias = null;
		decl = null;
		
		try {      // for error handling
			// Accepts "Order AS o" or "Order o". The entity name becomes a one-element path, and o
			// becomes the variable name.
			ent = LT(1);
			match(IDENT);
			{
			switch ( LA(1)) {
			case 9:
			{
				match(9);
				break;
			}
			case IDENT:
			{
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			alias = LT(1);
			match(IDENT);
			if ( inputState.guessing==0 ) {
				// Wrapping the entity name in a path lets both kinds of declaration share
				// ASTVarDeclaration. The two kinds are told apart only by the kind constant.
				ASTPathExpression pathExpr = new ASTPathExpression();
				pathExpr.appendIdent(ent.getText());
				decl = new ASTVarDeclaration(alias.getText(), pathExpr, ASTVarDeclaration.RANGE_VAR_DECLARATION);
			}
		}
		catch (RecognitionException ex) {
			if (inputState.guessing==0) {
				reportError(ex);
				consume();
				consumeUntil(_tokenSet_4);
			} else {
			  throw ex;
			}
		}
		return decl;
	}
	
	public final ASTPathExpression  pathExpr() throws RecognitionException, TokenStreamException {
		ASTPathExpression path;
		
		Token  el = null;
		Token  id2 = null;
		// Created up front, so a non-null path is returned even during a trial parse, where no
		// identifiers are appended.
		path = new ASTPathExpression();
		
		try {      // for error handling
			el = LT(1);
			match(IDENT);
			if ( inputState.guessing==0 ) {
				path.appendIdent(el.getText());
			}
			{
			_loop16:
			do {
				// Identifiers and dots alternate. For example, o.customer.name appends o, customer
				// and name in that order. A trailing dot with no identifier after it fails at
				// match(IDENT).
				if ((LA(1)==DOT)) {
					match(DOT);
					id2 = LT(1);
					match(IDENT);
					if ( inputState.guessing==0 ) {
						path.appendIdent(id2.getText());
					}
				}
				else {
					break _loop16;
				}
				
			} while (true);
			}
		}
		catch (RecognitionException ex) {
			if (inputState.guessing==0) {
				reportError(ex);
				consume();
				consumeUntil(_tokenSet_5);
			} else {
			  throw ex;
			}
		}
		return path;
	}
	
	public final ASTExpression  conditionalExpr() throws RecognitionException, TokenStreamException {
		ASTExpression expr;
		
		ASTExpression left, right = null;
		expr = null;
		
		try {      // for error handling
			// OR has the lowest precedence. A chain folds to the left, so a OR b OR c becomes ((a
			// OR b) OR c), with operator code 7 on each node.
			left=logicalAndExpression();
			if ( inputState.guessing==0 ) {
				expr = left;
			}
			{
			_loop24:
			do {
				if ((LA(1)==16)) {
					match(16);
					right=logicalAndExpression();
					if ( inputState.guessing==0 ) {
						expr = new ASTBinaryExpression(expr, right, 7);
					}
				}
				else {
					break _loop24;
				}
				
			} while (true);
			}
		}
		catch (RecognitionException ex) {
			if (inputState.guessing==0) {
				reportError(ex);
				consume();
				consumeUntil(_tokenSet_6);
			} else {
			  throw ex;
			}
		}
		return expr;
	}
	
	private final ASTExpression  logicalAndExpression() throws RecognitionException, TokenStreamException {
		ASTExpression expr;
		
		ASTExpression left, right = null;
		expr = null;
		
		try {      // for error handling
			// AND binds tighter than OR and folds to the left with operator code 6. So a OR b AND
			// c becomes a OR (b AND c).
			left=negationExpression();
			if ( inputState.guessing==0 ) {
				expr = left;
			}
			{
			_loop27:
			do {
				if ((LA(1)==17)) {
					match(17);
					right=negationExpression();
					if ( inputState.guessing==0 ) {
						expr = new ASTBinaryExpression(expr, right, 6);
					}
				}
				else {
					break _loop27;
				}
				
			} while (true);
			}
		}
		catch (RecognitionException ex) {
			if (inputState.guessing==0) {
				reportError(ex);
				consume();
				consumeUntil(_tokenSet_7);
			} else {
			  throw ex;
			}
		}
		return expr;
	}
	
	private final ASTExpression  negationExpression() throws RecognitionException, TokenStreamException {
		ASTExpression expr;
		
		expr = null;
		
		try {      // for error handling
			// A leading "not" (18) applies to a single booleanExpression. Below that level no rule
			// accepts "not" first, so "not not x" fails while "not (not x)" parses through
			// parentheses.
			switch ( LA(1)) {
			case 18:
			{
				match(18);
				expr=booleanExpression();
				if ( inputState.guessing==0 ) {
					expr = new ASTUnaryExpression(expr, ASTUnaryExpression.NOT);
				}
				break;
			}
			// These are the tokens that can begin an operand: identifiers, parentheses, signs,
			// input parameters, number and string literals, "null" (22), "true" (44) and "false"
			// (45).
			case IDENT:
			case LPAREN:
			case MINUS:
			case PLUS:
			case 22:
			case INPUT_PARAM:
			case NUM_INT:
			case NUM_APPROX:
			case 44:
			case 45:
			case STRING_LITERAL:
			{
				expr=booleanExpression();
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
		}
		catch (RecognitionException ex) {
			if (inputState.guessing==0) {
				reportError(ex);
				consume();
				consumeUntil(_tokenSet_8);
			} else {
			  throw ex;
			}
		}
		return expr;
	}
	
	private final ASTExpression  booleanExpression() throws RecognitionException, TokenStreamException {
		ASTExpression expr;
		
		Token  paramToken = null;
		expr = null;
		// pex, element, negate and escape collect the pieces of whichever form wins. elements is
		// created only for the IN form.
		boolean negate = false; Set elements = null;
		ASTPathExpression pex = null;
		ASTValue element = null;
		String escape = null;
		
		try {      // for error handling
			// Each form is tried in turn. First comes a cheap test of up to three lookahead
			// tokens, then a trial parse of the form's prefix with guessing raised. Only if the
			// trial succeeds is the form parsed again for real, from the rewound position.
			boolean synPredMatched34 = false;
			// Matches, for example, "o.status IN (" or "o NOT IN (": an identifier, then a dot,
			// "in" (6) or "not".
			if (((LA(1)==IDENT) && (LA(2)==6||LA(2)==DOT||LA(2)==18) && (LA(3)==6||LA(3)==LPAREN||LA(3)==IDENT))) {
				int _m34 = mark();
				synPredMatched34 = true;
				// Raising guessing makes every nested rule skip its actions and rethrow errors
				// instead of reporting them.
				inputState.guessing++;
				try {
					{
					pathExpr();
					optional_not();
					match(6);
					}
				}
				catch (RecognitionException pe) {
					synPredMatched34 = false;
				}
				// Rewinding gives back the tokens the trial consumed, so the real parse, or the
				// next form's test, starts from the same token.
				rewind(_m34);
				inputState.guessing--;
			}
			if ( synPredMatched34 ) {
				if ( inputState.guessing==0 ) {
					// The elements go into a HashSet. Elements that are equal under their equals
					// method are kept only once, and the order of the list is not preserved.
					elements = new HashSet();
				}
				pex=pathExpr();
				negate=optional_not();
				match(6);
				match(LPAREN);
				{
				// An empty list, IN (), is accepted and produces an empty set.
				switch ( LA(1)) {
				case INPUT_PARAM:
				// 42 and 43 are NUM_INT and NUM_APPROX. List elements may only be input parameters
				// or number or string literals, so paths, booleans and null are rejected.
				case 42:
				case 43:
				case STRING_LITERAL:
				{
					{
					switch ( LA(1)) {
					case INPUT_PARAM:
					{
						element=inputParam();
						break;
					}
					case 42:
					case 43:
					{
						element=numericLiteral();
						break;
					}
					case STRING_LITERAL:
					{
						element=stringLiteral();
						break;
					}
					default:
					{
						throw new NoViableAltException(LT(1), getFilename());
					}
					}
					}
					if ( inputState.guessing==0 ) {
						elements.add(element);
					}
					{
					_loop38:
					do {
						if ((LA(1)==COMMA)) {
							match(COMMA);
							{
							switch ( LA(1)) {
							case INPUT_PARAM:
							{
								element=inputParam();
								break;
							}
							case 42:
							case 43:
							{
								element=numericLiteral();
								break;
							}
							case STRING_LITERAL:
							{
								element=stringLiteral();
								break;
							}
							default:
							{
								throw new NoViableAltException(LT(1), getFilename());
							}
							}
							}
							if ( inputState.guessing==0 ) {
								elements.add(element);
							}
						}
						else {
							break _loop38;
						}
						
					} while (true);
					}
					break;
				}
				case RPAREN:
				{
					break;
				}
				default:
				{
					throw new NoViableAltException(LT(1), getFilename());
				}
				}
				}
				match(RPAREN);
				if ( inputState.guessing==0 ) {
					expr = new ASTInExpression(pex, elements, negate);
				}
			}
			else {
				boolean synPredMatched41 = false;
				// LIKE form: a path, an optional not, then "like" (19). The set tested for the
				// third token is checked before the trial parse runs.
				if (((LA(1)==IDENT) && (LA(2)==DOT||LA(2)==18||LA(2)==19) && (_tokenSet_9.member(LA(3))))) {
					int _m41 = mark();
					synPredMatched41 = true;
					inputState.guessing++;
					try {
						{
						pathExpr();
						optional_not();
						match(19);
						}
					}
					catch (RecognitionException pe) {
						synPredMatched41 = false;
					}
					rewind(_m41);
					inputState.guessing--;
				}
				if ( synPredMatched41 ) {
					pex=pathExpr();
					negate=optional_not();
					match(19);
					{
					// The pattern must be an input parameter or a string literal; a path is not
					// accepted as a pattern.
					switch ( LA(1)) {
					case INPUT_PARAM:
					{
						element=inputParam();
						break;
					}
					case STRING_LITERAL:
					{
						element=stringLiteral();
						break;
					}
					default:
					{
						throw new NoViableAltException(LT(1), getFilename());
					}
					}
					}
					{
					// ESCAPE (20) is optional. Its string is decoded by string(), and escape stays
					// null when the clause is absent. The other cases are the tokens that may end
					// the condition.
					switch ( LA(1)) {
					case EOF:
					case 17:
					case 38:
					case 16:
					case RPAREN:
					{
						break;
					}
					case 20:
					{
						match(20);
						escape=string();
						break;
					}
					default:
					{
						throw new NoViableAltException(LT(1), getFilename());
					}
					}
					}
					if ( inputState.guessing==0 ) {
						expr = new ASTLikeExpression(pex, element, escape, negate);
					}
				}
				else {
					boolean synPredMatched46 = false;
					// IS [NOT] NULL accepts either a path or an input parameter on the left. 21 is
					// "is" and 22 is "null".
					if (((LA(1)==IDENT||LA(1)==INPUT_PARAM) && (LA(2)==DOT||LA(2)==21) && (LA(3)==IDENT||LA(3)==18||LA(3)==22))) {
						int _m46 = mark();
						synPredMatched46 = true;
						inputState.guessing++;
						try {
							{
							{
							switch ( LA(1)) {
							case IDENT:
							{
								pathExpr();
								break;
							}
							case INPUT_PARAM:
							{
								inputParam();
								break;
							}
							default:
							{
								throw new NoViableAltException(LT(1), getFilename());
							}
							}
							}
							match(21);
							optional_not();
							match(22);
							}
						}
						catch (RecognitionException pe) {
							synPredMatched46 = false;
						}
						rewind(_m46);
						inputState.guessing--;
					}
					if ( synPredMatched46 ) {
						{
						switch ( LA(1)) {
						case IDENT:
						{
							pex=pathExpr();
							break;
						}
						case INPUT_PARAM:
						{
							element=inputParam();
							break;
						}
						default:
						{
							throw new NoViableAltException(LT(1), getFilename());
						}
						}
						}
						match(21);
						negate=optional_not();
						match(22);
						if ( inputState.guessing==0 ) {
							// The switch above sets exactly one of pex and element, so the operand
							// tested is whichever of the two was parsed.
							expr = new ASTIsNullExpression(pex != null ? (ASTExpression)pex : (ASTExpression)element, negate);
						}
					}
					else {
						boolean synPredMatched49 = false;
						// IS [NOT] EMPTY accepts only a path. It is tried after IS NULL, so "x IS
						// NULL" is settled before this form is tried.
						if (((LA(1)==IDENT) && (LA(2)==DOT||LA(2)==21) && (LA(3)==IDENT||LA(3)==18||LA(3)==23))) {
							int _m49 = mark();
							synPredMatched49 = true;
							inputState.guessing++;
							try {
								{
								pathExpr();
								match(21);
								optional_not();
								match(23);
								}
							}
							catch (RecognitionException pe) {
								synPredMatched49 = false;
							}
							rewind(_m49);
							inputState.guessing--;
						}
						if ( synPredMatched49 ) {
							pex=pathExpr();
							match(21);
							negate=optional_not();
							match(23);
							if ( inputState.guessing==0 ) {
								expr = new ASTIsEmptyExpression(pex, negate);
							}
						}
						else {
							boolean synPredMatched52 = false;
							// MEMBER form: a path or an input parameter, an optional not, then
							// "member" (25). After that comes an optional "of" (26) and the
							// collection path.
							if (((LA(1)==IDENT||LA(1)==INPUT_PARAM) && (LA(2)==DOT||LA(2)==18||LA(2)==25) && (LA(3)==IDENT||LA(3)==25||LA(3)==26))) {
								int _m52 = mark();
								synPredMatched52 = true;
								inputState.guessing++;
								try {
									{
									{
									switch ( LA(1)) {
									case IDENT:
									{
										pathExpr();
										break;
									}
									case INPUT_PARAM:
									{
										match(INPUT_PARAM);
										break;
									}
									default:
									{
										throw new NoViableAltException(LT(1), getFilename());
									}
									}
									}
									optional_not();
									match(25);
									}
								}
								catch (RecognitionException pe) {
									synPredMatched52 = false;
								}
								rewind(_m52);
								inputState.guessing--;
							}
							if ( synPredMatched52 ) {
								{
								switch ( LA(1)) {
								case IDENT:
								{
									// expr holds the left operand here and is wrapped further
									// down. For example, "o.item MEMBER OF c.items" yields an
									// ASTIsMemberExpression of o.item and c.items, not negated.
									expr=pathExpr();
									break;
								}
								case INPUT_PARAM:
								{
									paramToken = LT(1);
									match(INPUT_PARAM);
									if ( inputState.guessing==0 ) {
										expr = new ASTInputParameter(paramToken.getText());
									}
									break;
								}
								default:
								{
									throw new NoViableAltException(LT(1), getFilename());
								}
								}
								}
								negate=optional_not();
								match(25);
								{
								switch ( LA(1)) {
								case 26:
								{
									match(26);
									break;
								}
								case IDENT:
								{
									break;
								}
								default:
								{
									throw new NoViableAltException(LT(1), getFilename());
								}
								}
								}
								pex=pathExpr();
								if ( inputState.guessing==0 ) {
									expr = new ASTIsMemberExpression(expr, pex, negate);
								}
							}
							else if ((_tokenSet_10.member(LA(1))) && (_tokenSet_11.member(LA(2))) && (_tokenSet_12.member(LA(3)))) {
								// Every other condition is a comparison or arithmetic expression.
								// The three token-set tests decide whether one can start at these
								// tokens.
								expr=equalityExpression();
							}
							else {
								// Raised when no form's prefix matches and the leading tokens
								// cannot start a comparison either.
								throw new NoViableAltException(LT(1), getFilename());
							}
							}}}}
		}
		catch (RecognitionException ex) {
			if (inputState.guessing==0) {
				reportError(ex);
				consume();
				consumeUntil(_tokenSet_8);
			} else {
			  throw ex;
			}
		}
		return expr;
	}
	
	private final boolean  optional_not() throws RecognitionException, TokenStreamException {
		boolean negated;
		
		negated = false;
		
		try {      // for error handling
			// Consumes "not" (18) and returns true. Otherwise the next token must be a keyword
			// that can follow an optional not — "in", "like", "null", "empty", "member" or
			// "between" — and nothing is consumed. So a misplaced not fails here rather than at
			// the keyword.
			switch ( LA(1)) {
			case 18:
			{
				match(18);
				// During a trial parse negated stays false even after "not" is consumed. The
				// callers run during trials ignore the result anyway.
				if ( inputState.guessing==0 ) {
					negated = true;
				}
				break;
			}
			case 6:
			case 19:
			case 22:
			case 23:
			case 25:
			case 33:
			{
				if ( inputState.guessing==0 ) {
					negated = false;
				}
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
		}
		catch (RecognitionException ex) {
			if (inputState.guessing==0) {
				reportError(ex);
				consume();
				consumeUntil(_tokenSet_13);
			} else {
			  throw ex;
			}
		}
		return negated;
	}
	
	private final ASTValue  stringLiteral() throws RecognitionException, TokenStreamException {
		ASTValue expr;
		
		expr = null;
		
		try {      // for error handling
			// Wraps the text decoded by string() in an ASTStringValue. During a trial parse the
			// rule returns null.
			String text = string();
			if ( inputState.guessing==0 ) {
				expr = new ASTStringValue(text);
			}
		}
		catch (RecognitionException ex) {
			if (inputState.guessing==0) {
				reportError(ex);
				consume();
				consumeUntil(_tokenSet_14);
			} else {
			  throw ex;
			}
		}
		return expr;
	}
	
	private final ASTValue  numericLiteral() throws RecognitionException, TokenStreamException {
		ASTValue value;
		
		Token  intToken = null;
		Token  floatToken = null;
		value = null;
		
		try {      // for error handling
			switch ( LA(1)) {
			case NUM_INT:
			{
				intToken = LT(1);
				match(NUM_INT);
				if ( inputState.guessing==0 ) {
					// Long.parseLong throws NumberFormatException for text it cannot read, such as
					// 9223372036854775808, which exceeds the long range. That exception is not a
					// RecognitionException, so this catch lets it through.
					value = new ASTLongValue(Long.parseLong(intToken.getText()));
				}
				break;
			}
			case NUM_APPROX:
			{
				floatToken = LT(1);
				match(NUM_APPROX);
				if ( inputState.guessing==0 ) {
					// Double.parseDouble yields infinity rather than an error for out-of-range
					// text such as 1e999.
					value = new ASTDoubleValue(Double.parseDouble(floatToken.getText()));
				}
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
		}
		catch (RecognitionException ex) {
			if (inputState.guessing==0) {
				reportError(ex);
				consume();
				consumeUntil(_tokenSet_15);
			} else {
			  throw ex;
			}
		}
		return value;
	}
	
	private final ASTValue  inputParam() throws RecognitionException, TokenStreamException {
		ASTValue param;
		
		Token  paramToken = null;
		param = null;
		
		try {      // for error handling
			paramToken = LT(1);
			match(INPUT_PARAM);
			if ( inputState.guessing==0 ) {
				// The parameter token's text is kept exactly as read; no parameter number is
				// extracted here.
				param = new ASTInputParameter(paramToken.getText());
			}
		}
		catch (RecognitionException ex) {
			if (inputState.guessing==0) {
				reportError(ex);
				consume();
				consumeUntil(_tokenSet_16);
			} else {
			  throw ex;
			}
		}
		return param;
	}
	
	private final String  string() throws RecognitionException, TokenStreamException {
		String text;
		
		Token  str = null;
		text = null;
		
		try {      // for error handling
			str = LT(1);
			match(STRING_LITERAL);
			if ( inputState.guessing==0 ) {
				// The token text is passed through ASTStringValue.decodeString. During a trial
				// parse text stays null.
				text = ASTStringValue.decodeString(str.getText());
			}
		}
		catch (RecognitionException ex) {
			if (inputState.guessing==0) {
				reportError(ex);
				consume();
				consumeUntil(_tokenSet_14);
			} else {
			  throw ex;
			}
		}
		return text;
	}
	
	private final ASTExpression  equalityExpression() throws RecognitionException, TokenStreamException {
		ASTExpression expr;
		
		ASTExpression left, right = null; int op = 0;
						expr = null;
		
		try {      // for error handling
			left=relationalExpression();
			if ( inputState.guessing==0 ) {
				expr = left;
			}
			{
			// With no operator, the relational result is returned unchanged. The tokens listed are
			// those that can end a condition.
			switch ( LA(1)) {
			case EOF:
			case 17:
			case 38:
			case 16:
			case RPAREN:
			{
				break;
			}
			case NOT_EQUAL:
			case EQUAL:
			{
				{
				// Only one "=" or "<>" is allowed, with codes 0 and 1. In a = b = c, the second
				// "=" is not accepted at any level above, so it fails later, in query().
				switch ( LA(1)) {
				case EQUAL:
				{
					match(EQUAL);
					if ( inputState.guessing==0 ) {
						op = 0;
					}
					break;
				}
				case NOT_EQUAL:
				{
					match(NOT_EQUAL);
					if ( inputState.guessing==0 ) {
						op = 1;
					}
					break;
				}
				default:
				{
					throw new NoViableAltException(LT(1), getFilename());
				}
				}
				}
				right=relationalExpression();
				if ( inputState.guessing==0 ) {
					expr = new ASTBinaryExpression(expr, right, op);
				}
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
		}
		catch (RecognitionException ex) {
			if (inputState.guessing==0) {
				reportError(ex);
				consume();
				consumeUntil(_tokenSet_8);
			} else {
			  throw ex;
			}
		}
		return expr;
	}
	
	private final ASTExpression  relationalExpression() throws RecognitionException, TokenStreamException {
		ASTExpression expr;
		
		ASTExpression left, right = null; boolean negate=false; int op=0;
							expr = null;
		ASTExpression between;
		
		try {      // for error handling
			left=additiveExpression();
			if ( inputState.guessing==0 ) {
				expr = left;
			}
			{
			switch ( LA(1)) {
			case EOF:
			case 17:
			case 38:
			case 16:
			case RPAREN:
			case EQUAL:
			case NOT_EQUAL:
			{
				break;
			}
			// BETWEEN, optionally negated. For example, x NOT BETWEEN 1 AND 10 gives
			// ASTBetweenExpression(x, 1, 10, true). The "and" (17) inside it is consumed here as
			// part of BETWEEN, not as a logical AND.
			case 18:
			case 33:
			{
				{
				negate=optional_not();
				match(33);
				// Both bounds are additive expressions, so x BETWEEN a + 1 AND b * 2 is accepted.
				// A comparison inside a bound needs parentheses.
				between=additiveExpression();
				match(17);
				right=additiveExpression();
				if ( inputState.guessing==0 ) {
					expr = new ASTBetweenExpression(expr, between, right, negate);
				}
				}
				break;
			}
			case GT:
			case GE:
			case LT:
			case LE:
			{
				{
				// Ordering operators map to codes 4 (>), 5 (>=), 2 (<) and 3 (<=). Only one can
				// appear, so a < b < c fails at the second "<".
				switch ( LA(1)) {
				case GT:
				{
					match(GT);
					if ( inputState.guessing==0 ) {
						op = 4;
					}
					break;
				}
				case GE:
				{
					match(GE);
					if ( inputState.guessing==0 ) {
						op = 5;
					}
					break;
				}
				case LT:
				{
					match(LT);
					if ( inputState.guessing==0 ) {
						op = 2;
					}
					break;
				}
				case LE:
				{
					match(LE);
					if ( inputState.guessing==0 ) {
						op = 3;
					}
					break;
				}
				default:
				{
					throw new NoViableAltException(LT(1), getFilename());
				}
				}
				}
				right=additiveExpression();
				if ( inputState.guessing==0 ) {
					expr = new ASTBinaryExpression(expr, right, op);
				}
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
		}
		catch (RecognitionException ex) {
			if (inputState.guessing==0) {
				reportError(ex);
				consume();
				consumeUntil(_tokenSet_17);
			} else {
			  throw ex;
			}
		}
		return expr;
	}
	
	private final ASTExpression  additiveExpression() throws RecognitionException, TokenStreamException {
		ASTExpression expr;
		
		ASTExpression left, right = null; int op = 0;
		expr = null;
		
		try {      // for error handling
			left=multiplicativeExpression();
			if ( inputState.guessing==0 ) {
				expr = left;
			}
			{
			_loop74:
			do {
				// "+" and "-" fold to the left with codes 8 and 9. For example, a - b + c becomes
				// ((a - b) + c). op is set again on each pass, before it is used.
				if ((LA(1)==MINUS||LA(1)==PLUS)) {
					{
					switch ( LA(1)) {
					case PLUS:
					{
						match(PLUS);
						if ( inputState.guessing==0 ) {
							op = 8;
						}
						break;
					}
					case MINUS:
					{
						match(MINUS);
						if ( inputState.guessing==0 ) {
							op = 9;
						}
						break;
					}
					default:
					{
						throw new NoViableAltException(LT(1), getFilename());
					}
					}
					}
					right=multiplicativeExpression();
					if ( inputState.guessing==0 ) {
						expr = new ASTBinaryExpression(expr, right, op);
					}
				}
				else {
					break _loop74;
				}
				
			} while (true);
			}
		}
		catch (RecognitionException ex) {
			if (inputState.guessing==0) {
				reportError(ex);
				consume();
				consumeUntil(_tokenSet_18);
			} else {
			  throw ex;
			}
		}
		return expr;
	}
	
	private final ASTExpression  multiplicativeExpression() throws RecognitionException, TokenStreamException {
		ASTExpression expr;
		
		ASTExpression left, right = null; int op = 0;
		expr = null;
		
		try {      // for error handling
			left=unaryExpression();
			if ( inputState.guessing==0 ) {
				expr = left;
			}
			{
			_loop77:
			do {
				// "*" and "/" fold to the left with codes 10 and 11. Because additiveExpression
				// calls this rule for each operand, a + b * c keeps b * c together.
				if ((LA(1)==DIV||LA(1)==STAR)) {
					{
					switch ( LA(1)) {
					case STAR:
					{
						match(STAR);
						if ( inputState.guessing==0 ) {
							op = 10;
						}
						break;
					}
					case DIV:
					{
						match(DIV);
						if ( inputState.guessing==0 ) {
							op = 11;
						}
						break;
					}
					default:
					{
						throw new NoViableAltException(LT(1), getFilename());
					}
					}
					}
					right=unaryExpression();
					if ( inputState.guessing==0 ) {
						expr = new ASTBinaryExpression(expr, right, op);
					}
				}
				else {
					break _loop77;
				}
				
			} while (true);
			}
		}
		catch (RecognitionException ex) {
			if (inputState.guessing==0) {
				reportError(ex);
				consume();
				consumeUntil(_tokenSet_19);
			} else {
			  throw ex;
			}
		}
		return expr;
	}
	
	private final ASTExpression  unaryExpression() throws RecognitionException, TokenStreamException {
		ASTExpression expr;
		
		expr = null;
		
		try {      // for error handling
			// A sign applies to a single primary, so "-a * b" is (-a) * b, and "--a" is rejected.
			switch ( LA(1)) {
			case PLUS:
			{
				match(PLUS);
				expr=primaryExpression();
				if ( inputState.guessing==0 ) {
					expr = new ASTUnaryExpression(expr, ASTUnaryExpression.PLUS);
				}
				break;
			}
			case MINUS:
			{
				match(MINUS);
				expr=primaryExpression();
				if ( inputState.guessing==0 ) {
					expr = new ASTUnaryExpression(expr, ASTUnaryExpression.MINUS);
				}
				break;
			}
			case IDENT:
			case LPAREN:
			// 22 is "null", and 44 and 45 are "true" and "false". primaryExpression hands these on
			// to literal().
			case 22:
			case INPUT_PARAM:
			case NUM_INT:
			case NUM_APPROX:
			case 44:
			case 45:
			case STRING_LITERAL:
			{
				expr=primaryExpression();
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
		}
		catch (RecognitionException ex) {
			if (inputState.guessing==0) {
				reportError(ex);
				consume();
				consumeUntil(_tokenSet_20);
			} else {
			  throw ex;
			}
		}
		return expr;
	}
	
	private final ASTExpression  primaryExpression() throws RecognitionException, TokenStreamException {
		ASTExpression expr;
		
		expr = null;
		
		try {      // for error handling
			// Parentheses restart at conditionalExpr, so a full condition can be nested. For
			// example, (a OR b) AND c groups the OR first.
			if ((LA(1)==LPAREN)) {
				match(LPAREN);
				expr=conditionalExpr();
				match(RPAREN);
			}
			else if ((LA(1)==IDENT) && (_tokenSet_21.member(LA(2)))) {
				// An identifier is read as a path when the token after it is in the set of tokens
				// that may follow an operand. When that token is "(", the identifier is a function
				// call.
				expr=pathExpr();
			}
			else if ((LA(1)==IDENT) && (LA(2)==LPAREN)) {
				expr=functionInvocation();
			}
			else if (LA(1)==22||LA(1)==INPUT_PARAM||LA(1)==NUM_INT||LA(1)==NUM_APPROX||LA(1)==44||LA(1)==45||LA(1)==STRING_LITERAL) {
				expr=literal();
			}
			else {
				throw new NoViableAltException(LT(1), getFilename());
			}
			
		}
		catch (RecognitionException ex) {
			if (inputState.guessing==0) {
				reportError(ex);
				consume();
				consumeUntil(_tokenSet_15);
			} else {
			  throw ex;
			}
		}
		return expr;
	}
	
	private final ASTValue  literal() throws RecognitionException, TokenStreamException {
		ASTValue value;
		
		value = null;
		
		try {      // for error handling
			// true, false and null return shared instances from ASTBooleanValue and ASTNullValue.
			// Numbers, strings and parameters get new objects.
			switch ( LA(1)) {
			case NUM_INT:
			case NUM_APPROX:
			{
				value=numericLiteral();
				break;
			}
			case STRING_LITERAL:
			{
				value=stringLiteral();
				break;
			}
			case 44:
			case 45:
			{
				value=booleanLiteral();
				break;
			}
			case INPUT_PARAM:
			{
				value=inputParam();
				break;
			}
			case 22:
			{
				value=nullLiteral();
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
		}
		catch (RecognitionException ex) {
			if (inputState.guessing==0) {
				reportError(ex);
				consume();
				consumeUntil(_tokenSet_15);
			} else {
			  throw ex;
			}
		}
		return value;
	}
	
	private final ASTFunctionInvocation  functionInvocation() throws RecognitionException, TokenStreamException {
		ASTFunctionInvocation fun;
		
		Token  name = null;
		fun = null; List args = null;
		
		try {      // for error handling
			name = LT(1);
			match(IDENT);
			match(LPAREN);
			// At least one argument is required. f() fails because argumentList starts with
			// primaryExpression, which has no alternative for ")".
			args=argumentList();
			match(RPAREN);
			if ( inputState.guessing==0 ) {
				fun = new ASTFunctionInvocation(name.getText(), args);
			}
		}
		catch (RecognitionException ex) {
			if (inputState.guessing==0) {
				reportError(ex);
				consume();
				consumeUntil(_tokenSet_15);
			} else {
			  throw ex;
			}
		}
		return fun;
	}
	
	private final List  argumentList() throws RecognitionException, TokenStreamException {
		List args;
		
		
		args = new ArrayList();
		ASTExpression expr = null;
		
		try {      // for error handling
			// Each argument is a primary expression. So f(a + 1) fails at the "+", while f((a +
			// 1)), nested calls and literals are accepted.
			expr=primaryExpression();
			if ( inputState.guessing==0 ) {
				args.add(expr);
			}
			{
			_loop68:
			do {
				if ((LA(1)==COMMA)) {
					match(COMMA);
					expr=primaryExpression();
					if ( inputState.guessing==0 ) {
						args.add(expr);
					}
				}
				else {
					break _loop68;
				}
				
			} while (true);
			}
		}
		catch (RecognitionException ex) {
			if (inputState.guessing==0) {
				reportError(ex);
				consume();
				consumeUntil(_tokenSet_22);
			} else {
			  throw ex;
			}
		}
		return args;
	}
	
	private final ASTOrderByItem  orderByItem() throws RecognitionException, TokenStreamException {
		ASTOrderByItem item;
		
		item = null;
		ASTPathExpression pex = null;
		
		try {      // for error handling
			pex = pathExpr();
			if ( inputState.guessing==0 ) {
				item = new ASTOrderByItem(pex);
			}
			{
			// ASC (40) leaves the item as it was constructed, and DESC (41) calls
			// setAscending(false). For example, o.date DESC sorts that path descending. Only a
			// comma or end of input may follow without either keyword.
			switch ( LA(1)) {
			case EOF:
			case COMMA:
			{
				break;
			}
			case 40:
			{
				match(40);
				break;
			}
			case 41:
			{
				match(41);
				// item is null during a trial parse, so this call must stay behind the guessing
				// check.
				if ( inputState.guessing==0 ) {
					item.setAscending(false);
				}
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
		}
		catch (RecognitionException ex) {
			if (inputState.guessing==0) {
				reportError(ex);
				consume();
				consumeUntil(_tokenSet_23);
			} else {
			  throw ex;
			}
		}
		return item;
	}
	
	private final ASTValue  booleanLiteral() throws RecognitionException, TokenStreamException {
		ASTValue val;
		
		val = null;
		
		try {      // for error handling
			// "true" (44) and "false" (45) map to the shared constants in ASTBooleanValue.
			switch ( LA(1)) {
			case 44:
			{
				match(44);
				if ( inputState.guessing==0 ) {
					val = ASTBooleanValue.trueValue;
				}
				break;
			}
			case 45:
			{
				match(45);
				if ( inputState.guessing==0 ) {
					val = ASTBooleanValue.falseValue;
				}
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
		}
		catch (RecognitionException ex) {
			if (inputState.guessing==0) {
				reportError(ex);
				consume();
				consumeUntil(_tokenSet_15);
			} else {
			  throw ex;
			}
		}
		return val;
	}
	
	private final ASTValue  nullLiteral() throws RecognitionException, TokenStreamException {
		ASTValue val;
		
		val = null;
		
		try {      // for error handling
			// "null" (22) maps to the single ASTNullValue.nullValue instance.
			match(22);
			if ( inputState.guessing==0 ) {
				val = ASTNullValue.nullValue;
			}
		}
		catch (RecognitionException ex) {
			if (inputState.guessing==0) {
				reportError(ex);
				consume();
				consumeUntil(_tokenSet_15);
			} else {
			  throw ex;
			}
		}
		return val;
	}
	
	
	/**
	 * Indexed by token type, so each number tested in the rules above can be looked up here; for
	 * example, type 17 is "and". Keyword entries keep their quotes. Error messages read token
	 * names from this table through tokenNames.
	 */
	public static final String[] _tokenNames = {
		"<0>",
		"EOF",
		"<2>",
		"NULL_TREE_LOOKAHEAD",
		"\"from\"",
		"COMMA",
		"\"in\"",
		"LPAREN",
		"RPAREN",
		"\"as\"",
		"IDENT",
		"DOT",
		"\"select\"",
		"\"distinct\"",
		"\"object\"",
		"\"where\"",
		"\"or\"",
		"\"and\"",
		"\"not\"",
		"\"like\"",
		"\"escape\"",
		"\"is\"",
		"\"null\"",
		"\"empty\"",
		"INPUT_PARAM",
		"\"member\"",
		"\"of\"",
		"NOT_EQUAL",
		"EQUAL",
		"GT",
		"GE",
		"LT",
		"LE",
		"\"between\"",
		"PLUS",
		"MINUS",
		"STAR",
		"DIV",
		"\"order\"",
		"\"by\"",
		"\"asc\"",
		"\"desc\"",
		"NUM_INT",
		"NUM_APPROX",
		"\"true\"",
		"\"false\"",
		"STRING_LITERAL",
		"WS",
		"QUOTED_NAME",
		"EXPONENT",
		"HEX_DIGIT",
		"IDENT_START",
		"IDENT_PART"
	};
	
	/**
	 * Each BitSet is built from the long array on the line before it. Sets 9, 10, 11, 12 and 21
	 * serve as lookahead tests in booleanExpression and primaryExpression. The other sets are used
	 * only as follow sets for consumeUntil in the catch blocks.
	 */
	private static final long[] _tokenSet_0_data_ = { 2L, 0L };
	public static final BitSet _tokenSet_0 = new BitSet(_tokenSet_0_data_);
	private static final long[] _tokenSet_1_data_ = { 16L, 0L };
	public static final BitSet _tokenSet_1 = new BitSet(_tokenSet_1_data_);
	private static final long[] _tokenSet_2_data_ = { 274877939714L, 0L };
	public static final BitSet _tokenSet_2 = new BitSet(_tokenSet_2_data_);
	private static final long[] _tokenSet_3_data_ = { 274877906946L, 0L };
	public static final BitSet _tokenSet_3 = new BitSet(_tokenSet_3_data_);
	private static final long[] _tokenSet_4_data_ = { 274877939746L, 0L };
	public static final BitSet _tokenSet_4 = new BitSet(_tokenSet_4_data_);
	private static final long[] _tokenSet_5_data_ = { 3848193114482L, 0L };
	public static final BitSet _tokenSet_5 = new BitSet(_tokenSet_5_data_);
	private static final long[] _tokenSet_6_data_ = { 274877907202L, 0L };
	public static final BitSet _tokenSet_6 = new BitSet(_tokenSet_6_data_);
	private static final long[] _tokenSet_7_data_ = { 274877972738L, 0L };
	public static final BitSet _tokenSet_7 = new BitSet(_tokenSet_7_data_);
	private static final long[] _tokenSet_8_data_ = { 274878103810L, 0L };
	public static final BitSet _tokenSet_8 = new BitSet(_tokenSet_8_data_);
	/**
	 * Read by the LIKE test in booleanExpression to check the third lookahead token before the
	 * trial parse.
	 */
	private static final long[] _tokenSet_9_data_ = { 70368761480192L, 0L };
	public static final BitSet _tokenSet_9 = new BitSet(_tokenSet_9_data_);
	/**
	 * Sets 10, 11 and 12 are checked against LA(1), LA(2) and LA(3) before booleanExpression falls
	 * back to equalityExpression.
	 */
	private static final long[] _tokenSet_10_data_ = { 136391002424448L, 0L };
	public static final BitSet _tokenSet_10 = new BitSet(_tokenSet_10_data_);
	private static final long[] _tokenSet_11_data_ = { 136889084874114L, 0L };
	public static final BitSet _tokenSet_11 = new BitSet(_tokenSet_11_data_);
	private static final long[] _tokenSet_12_data_ = { 137438876863970L, 0L };
	public static final BitSet _tokenSet_12 = new BitSet(_tokenSet_12_data_);
	private static final long[] _tokenSet_13_data_ = { 8636596288L, 0L };
	public static final BitSet _tokenSet_13 = new BitSet(_tokenSet_13_data_);
	private static final long[] _tokenSet_14_data_ = { 549623103778L, 0L };
	public static final BitSet _tokenSet_14 = new BitSet(_tokenSet_14_data_);
	private static final long[] _tokenSet_15_data_ = { 549622055202L, 0L };
	public static final BitSet _tokenSet_15 = new BitSet(_tokenSet_15_data_);
	private static final long[] _tokenSet_16_data_ = { 549625200930L, 0L };
	public static final BitSet _tokenSet_16 = new BitSet(_tokenSet_16_data_);
	private static final long[] _tokenSet_17_data_ = { 275280756994L, 0L };
	public static final BitSet _tokenSet_17 = new BitSet(_tokenSet_17_data_);
	private static final long[] _tokenSet_18_data_ = { 291924017410L, 0L };
	public static final BitSet _tokenSet_18 = new BitSet(_tokenSet_18_data_);
	private static final long[] _tokenSet_19_data_ = { 343463624962L, 0L };
	public static final BitSet _tokenSet_19 = new BitSet(_tokenSet_19_data_);
	private static final long[] _tokenSet_20_data_ = { 549622055170L, 0L };
	public static final BitSet _tokenSet_20 = new BitSet(_tokenSet_20_data_);
	/**
	 * Read by primaryExpression to decide whether an identifier stands alone as a path.
	 */
	private static final long[] _tokenSet_21_data_ = { 549622057250L, 0L };
	public static final BitSet _tokenSet_21 = new BitSet(_tokenSet_21_data_);
	private static final long[] _tokenSet_22_data_ = { 256L, 0L };
	public static final BitSet _tokenSet_22 = new BitSet(_tokenSet_22_data_);
	private static final long[] _tokenSet_23_data_ = { 34L, 0L };
	public static final BitSet _tokenSet_23 = new BitSet(_tokenSet_23_data_);
	
	}
