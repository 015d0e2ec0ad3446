/*
 * Selector token that keeps its own column, 0 until setColumn is called, and reports "EOF" as the
 * text of the end-of-input token.
 */
package com.obnefen.eas.jms;

import antlr.CommonToken;
import antlr.Token;

// Selector token classes
public class SelectorToken extends CommonToken implements java.io.Serializable {
    public int getColumn() { return column; }
    public void setColumn(int c) { column = c; }
    public String getText() {
	if (getType()==Token.EOF_TYPE) return "EOF";
	return super.getText();
    }
    
    protected int column;
}
