package com.obnefen.eas.jspc.chunks;

import com.obnefen.eas.jspc.FormattingPrintWriter;

/**
 * Declare Java code inside Servlet-class, but not in the service method.
 */
public class Declaration extends ChunkBase {

	String content;

	public Declaration(FormattingPrintWriter out, String declaration) {
		super(out);
		content = declaration;
	}

	public void generate(boolean ignoreEL) {
		// Emitted verbatim at class level, outside the service method.
		println(content);
	}
}
