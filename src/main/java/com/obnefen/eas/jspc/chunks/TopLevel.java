/*
 * Root chunk of a generated page. generate runs each child chunk's generate with the same ignoreEL
 * flag, in the order addContent added them.
 */
package com.obnefen.eas.jspc.chunks;

import com.obnefen.eas.jspc.FormattingPrintWriter;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Category;

public class TopLevel extends ChunkBase {
	private static final Category log = Category.getInstance(TopLevel.class);

	public TopLevel(FormattingPrintWriter out) {
		super(out);
	}

	/**
	 * Holds Chunk instances only, because generate casts every element to Chunk.
	 */
	ArrayList content = new ArrayList();

	public void generate(boolean ignoreEL) {
		if (log.isDebugEnabled())
			log.debug("generateServlet");

		Iterator itr = content.iterator();
		while (itr.hasNext()) {
			Chunk ch = (Chunk) itr.next();
			ch.generate(ignoreEL);
		}
	}

	public void addContent(Chunk c) {
		content.add(c);
	}
}
