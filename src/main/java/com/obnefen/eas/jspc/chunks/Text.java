/*
 * Turns a run of template text into out.print calls. The text is first escaped, then split into
 * pieces of about MAX_TEXT_SIZE characters, each becoming one string literal.
 */
package com.obnefen.eas.jspc.chunks;

import com.obnefen.eas.jspc.FormattingPrintWriter;

public class Text extends ChunkBase {
    public static final int MAX_TEXT_SIZE = 2048;

    String content;

    public Text(FormattingPrintWriter out, String text) {
	super(out);
	content = text;
    }

    public void generate(boolean ignoreEL) {
	content = escapeText(content);
	if(content == null || content.length() <= 0)
	    return;

	for(int i = 0; i < content.length();) {
	    // For example, 5000 escaped characters give three pieces: 0–2048, 2048–4096 and 4096–5000.
	    int next = i + Math.min(content.length() - i, MAX_TEXT_SIZE);
	    // do not split a chunk right after a backslash
	    while(next < content.length() && content.charAt(next - 1) == '\\')
		next++;
	    String sub = content.substring(i, next);
	    println(new StringBuffer("out.print(\"").append(sub).append("\");").toString());
	    i = next;
	}
    }
}
