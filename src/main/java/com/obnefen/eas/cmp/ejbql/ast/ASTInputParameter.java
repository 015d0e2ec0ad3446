/*
 * Numbered query parameter node, built either from its token text or from the number directly.
 */
package com.obnefen.eas.cmp.ejbql.ast;

import com.obnefen.eas.cmp.ejbql.ASTVisitor;
import com.obnefen.eas.cmp.ejbql.IllegalQueryException;

public class ASTInputParameter extends ASTValue {
	final int count ;

	public ASTInputParameter(String paramText) {
		// Drops the first character and parses the rest, so "?3" gives 3; non-numeric text throws
		// NumberFormatException.
		this.count = Integer.parseInt(paramText.substring(1)) ;
	}
	
	public ASTInputParameter(int count) {
		this.count = count ;
	}
	
	public int getCount() {
		return count ;
	}
	
	public String toString() {
		// Rebuilds the token form, so 3 renders as ?3.
		return new StringBuffer("?").append(this.count).toString() ;
	}

	public void acceptVisitor(ASTVisitor visitor) throws IllegalQueryException {
		visitor.visitASTInputParameter(this) ;
	}
}
