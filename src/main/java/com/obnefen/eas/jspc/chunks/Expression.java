/*
 * Emits a statement that prints the stored Java expression text, unchanged, to the servlet's out
 * stream.
 */
package com.obnefen.eas.jspc.chunks;

import com.obnefen.eas.jspc.FormattingPrintWriter;

/**
 * An (Java) expression of a JSP-page.
 */
public class Expression extends ChunkBase {

	String content;

	public Expression(FormattingPrintWriter out, String expression) {
		super(out);
		content = expression;
	}

	public void generate(boolean ignoreEL) {
		println("out.print(" + content + ");");
	}
}
