/*
 * Unchecked error for a selector that fails to parse, keeping the parser's RecognitionException
 * for getLinkedException.
 */
package com.obnefen.eas.jms;

import antlr.RecognitionException;

public class SelectorParseError extends Error {
    SelectorParseError(RecognitionException ex) {
        super("selector parse error");
        this.ex = ex;
    }

    RecognitionException getLinkedException() { return ex; }
    RecognitionException ex;
}
