/*
 * Carries an ANTLR RecognitionException out of the parser as an unchecked Error with a fixed
 * message. EJBQLTranslator catches it and reads the line, column and message from the linked
 * exception.
 */
package com.obnefen.eas.cmp.ejbql;

import antlr.RecognitionException;

import org.apache.log4j.Category;

/**
 * Additional information is available by calling
 * <code>getLinkedException()</code> on this Error.
 *
 */
public class EJBQLParseError extends Error {

    private static final Category log = Category.getInstance(EJBQLParseError.class);

    RecognitionException ex;

    EJBQLParseError(RecognitionException ex) {
        super("EJB QL parse error");
        this.ex = ex;
    }

    RecognitionException getLinkedException() {
        return ex;
    }

}
