package com.obnefen.eas.jms;

import antlr.CharScanner;
import antlr.RecognitionException;
import antlr.TokenStreamException;

import java.io.StringReader;

import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;

import org.apache.log4j.Category;

/**
 * Support for the Message selector functionality of JMS.
 * This is a parser for the grammar described in the JMS API
 * specifications. Uses antlr for the dirty parsing work,
 * the result is an expression tree which may then be evaluated.
 */
public class MessageSelector
{
	static Category log = Category.getInstance(MessageSelector.class.getName());


	/*
	 * the parse tree
	 */
	Expression exp;


	/**
	 * create a new MessageSelector, parse and interpret
	 * the selector string given.
	 */
	public MessageSelector(String selector) throws JMSException
	{
		log.debug("parsing "+selector);

		StringReader in= new StringReader(selector);
		// The token class has to be set before the parser starts pulling tokens.
		MessageSelectorLexer lexer= new MessageSelectorLexer(in);
		((CharScanner) lexer).setTokenObjectClass(
		SelectorToken.class.getName());
		/*
		 * the lexer will generate tokens of our special subclass
		 * from now on.
		 */

		MessageSelectorParser parser= new MessageSelectorParser(lexer);

		try
		{
			exp= parser.selectorExpression();
		}

		// errors from the grammar
		catch(SelectorParseError err)
		{
			// Grammar errors wrap a RecognitionException, which carries the line and column.
			parserError(err.getLinkedException());
		}

		// errors from the scanner/parser
		catch(RecognitionException ex)
		{
			parserError(ex);
		}
		catch(TokenStreamException ex)
		{
			// This exception has no position, so the lexer's current line and column are reported.
			int line= ((CharScanner) lexer).getLine();
			int column= lexer.getColumn();
			InvalidSelectorException jex=
			new InvalidSelectorException("selector error line "+
			    line+" column "+column+": "+ex.getMessage());
			throw jex;
		}

		// Reached only after a successful parse, since every catch above throws.
		exp.typeCheck();

	}


	/**
	 * Always throws; it never returns normally.
	 */
	void parserError(RecognitionException ex)  throws JMSException
	{
		int line= ex.getLine();
		int column= ex.getColumn();
		InvalidSelectorException jex=
		new InvalidSelectorException("selector error line "+
			line+" column "+column+": "+ex.getMessage());
		throw jex;
	}


	/**
	 * return true if the given message
	 * matches this selector.
	 */
	public boolean matches(JMSWireMessage msg) throws JMSException
	{
		try
		{
			// Only BooleanValue.TRUE counts as a match; any other result does not.
			if(exp.eval(msg) == BooleanValue.TRUE)
			{
				return true;
			}

			return false;
		}
		catch(SelectorTypeException ex)
		{
			// A type mismatch while evaluating makes the message not match instead of failing the
			// receive.
			return false;
		}
		catch(SelectorException ex)
		{
			JMSException jex= new JMSException("selector problem");
			jex.setLinkedException(ex);
			throw jex;
		}
	}


}
