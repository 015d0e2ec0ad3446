package com.obnefen.jaxrpc.util.xml;

/**
 * A helper which writes XML strings to an ouput stream.
 * This interface is used by the XMLWriter to write the physical 
 * XML strings to the output
 * The interface is very simple and does not handle namespaces for instance.
 *  
 */
public interface XMLWriterHelper {

	/*
	 * Constants
	 */

	public static final int LESS_THAN = '<';

	/**
	 * These are ints so writer.write(int) emits one character. They are compile-time constants, so
	 * they also work as char case labels.
	 */
	public static final int GREATER_THAN = '>';

	public static final int EQUALS = '=';

	public static final int SPACE = ' ';

	public static final int SINGLE_QUOTE = '\'';

	public static final int DOUBLE_QUOTE = '"';

	public static final int AMP = '&';

	public static final int SLASH = '/';

	public static final int BACK_SLASH = '\\';

	public static final int COLON = ':';

	/**
	 * Narrowing to char is allowed because DOUBLE_QUOTE is a constant that fits.
	 */
	public static final char DEFAULT_QUOTE_CHAR = DOUBLE_QUOTE;

	/**
	 * Creates a new element
	 * If already in an element the current element will be closed ("&gt;" will be added first)
	 * if attributes has been added to the existing element, they will be autmoatically closed
	 * @param name the name of the element
	 */
	public void startElement(String name) throws java.io.IOException;

	/**
	 * Finishes the current element, if any
	 * if there is a pending attribute it will be automatically closed
	 * (the added value, if any, is added to the attribute)
	 * writes "&gt;" to ouput
	 * @param writeNewLine determines if a newline is written after "&gt;"
	 */
	public void finishElement(boolean writeNewLine) throws java.io.IOException;

	/**
	 * If there is a open tag the tag is finished. "/&gt;" is written if the element has no content
	 * otherwise "&lt;/elementName&gt;" is written.
	 * (open attributes are added as part of the tag and explicitly closed)
	 * @param elementName the name of the element, used if a full end tag is needed
	 * @param writeNewLine determines if a newline is written after "&gt;"
	 */
	public void finishElement(String elementName, boolean writeNewLine) throws java.io.IOException;

	/**
	 * Adds an attribute to the current element. A prefix is omitted
	 * @param elementName the name of the attribute (omittin the prefix)
	 * @param value the value of the attribute
	 */
	public void addAttribute(String elementName, String value) throws java.io.IOException;

	/**
	 * Adds an attribute to the current element
	 * @param prefix the prefix to use in the attribute name
	 * @param elementName the name of the attribute (omittin the prefix)
	 * @param value the value of the attribute
	 */
	public void addAttribute(String prefix, String elementName, String value)
			throws java.io.IOException;

	/**
	 * Writes out the content directly to the writer. Taking care
	 * to close the current element (if any)
	 * @param characters the text to write
	 */
	public void writeCData(String characters) throws java.io.IOException;

	/**
	 * Writes a DOCTYPE line. The system name is escaped and quoted with the current quote
	 * character.
	 */
	public void doctype(String name, String systemName) throws java.io.IOException;

	/**
	 * Sets the quotes chars that will be used when writing attributes
	 * The chars are flagged as escaped when used in attributes, where as
	 * other quotes are not escaped (they are UTF-8 values)
	 * Use DEFAULT_QUOTE_CHAR to reset to standard behaviour ("DOUBLE_QUOTE")
	 * @param quoteChar  either SINGLE_QUOTE or DOUBLE_QUOTE is accepted
	 * @throws IllegalArgumentException if quoteChar is neither
	 */
	public void setCurrentQuoteChar(char quoteChar);

	/**
	 * Writes the stream to the file (flush the stream)
	 */
	public void flush() throws java.io.IOException;

	/**
	 * Flushes and closes the stream
	 */
	public void close() throws java.io.IOException;

}
