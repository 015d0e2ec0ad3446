/*
 * Emits a getServletInfo method that returns the stored text as a string literal, escaped so that
 * quotes and line breaks stay valid source.
 */
package com.obnefen.eas.jspc.chunks;

import com.obnefen.eas.jspc.FormattingPrintWriter;

/**
 * Adds a getServletInfo()-method to the Servlet-class.
 */
public class Info extends ChunkBase {

	String content;

	public Info(FormattingPrintWriter out, String info) {
		super(out);
		content = info;
	}

	public String getContent() {
		return content;
	}

	public void generate(boolean ignoreEL) {
		println("public String getServletInfo() {");
		incr();
		println("return \"" + escapeText(content) + "\";");
		decr();
		println("}");
	}
}
