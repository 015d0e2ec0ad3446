package com.obnefen.eas.jspc.chunks;

/**
 * Is a part of the generated Servlet.
 */
public interface Chunk
{

	/**
	 * Generate the resulting code (Java source for the servlet)
	 */
	public void generate(boolean ignoreEL);



	/**
	 * Add content to the chunk.
	 * @throws UnsupportedOperationException If the chunk does not support nesting.
	 */
	public void addContent(Chunk chunk);
}
